package com.cydeto.Server.Send;

/**
 * An object that will be send to the server when handling requests concerning the current user profile
 */
public class LoginObj
{
    /**
     * The current user e-mail address
     */
    public String EmailAddress;
    /**
     * The current user password
     */
    public String Password;

    /**
     * The Token we got upon registration
     */
    public String Token;

    /**
     * The current user ID
     */
    public String UserID;

}
