/*
 * Request reporting a user action, with action code, comment ID and Cydeto ID.
 */
package com.cydeto.Server.Send;

public class CydetoUserActivitySend extends BasicSend
{
    public int Action;
    public String CommentID;
    public String CydetoID;
}
