/*
 * Request body naming a category and an action code for a user.
 */
package com.cydeto.Server.Send;

public class ActionOnCategory
{
    public int Action;
    public String Category;
    public String Token;
    public String UserID;
}
