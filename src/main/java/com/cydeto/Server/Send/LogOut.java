/*
 * Log-out request with OS code, push token, token and user ID.
 */
package com.cydeto.Server.Send;

public class LogOut
{
    public int OSName;
    public String PushToken;
    public String Token;
    public String UserID;
}
