package com.cydeto.Server.Send;

public class DeleteComment extends DefaultSend
{
    /**
     * Sent along with the inherited CydetoID, Token and UserID.
     */
    public String CommentID;
}
