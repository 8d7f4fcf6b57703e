package com.cydeto.Server.Send;

public class GetWhichitsListForUser
{
    /**
     * Paging cursor, as in GetWhichitsObj: the ID of the last Cydeto already loaded.
     */
    public String LastCydetoID;
    public String Token;
    public int TypeOfList;
    public String UserID;
    public String UserIDToPerformActionOn;
}
