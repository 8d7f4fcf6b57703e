/*
 * Request for a user's hashtags; the target user ID defaults to an empty string, not null.
 */
package com.cydeto.Server.Send;

public class GetUserHashTags extends BasicSend
{
    public String UserIDToPerformActionOn="";
}
