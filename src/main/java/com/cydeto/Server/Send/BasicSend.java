/*
 * Base request fields: registration token, user ID and origin URL.
 */
package com.cydeto.Server.Send;

public class BasicSend
{
    public String Token;
    public String UserID;
    public String OriginUrL;
}
