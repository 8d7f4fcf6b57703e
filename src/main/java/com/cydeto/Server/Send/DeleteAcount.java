/*
 * Request body for deleting an account, with reason, token and user ID.
 */
package com.cydeto.Server.Send;

public class DeleteAcount
{
    public String Reason;
    public String Token;
    public String UserID;
}
