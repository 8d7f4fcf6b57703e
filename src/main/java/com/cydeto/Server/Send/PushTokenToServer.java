/*
 * Push token registration request; OSName is sent as 0 unless set.
 */
package com.cydeto.Server.Send;

public class PushTokenToServer
{
    public int OSName=0;
    public String PushToken;
    public String Token;
    public String UserID;
}
