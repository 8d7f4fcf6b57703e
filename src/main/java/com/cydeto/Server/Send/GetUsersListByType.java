/*
 * Request for a list of users, chosen by a list type code and a target user.
 */
package com.cydeto.Server.Send;

public class GetUsersListByType
{
    public String Token;
    public String UserID;
    public int TypeOfList;
    public String UserIDToPerformActionOn;
}
