/*
 * Request carrying an external network's name, user ID and access token.
 */
package com.cydeto.Server.Send;

public class FindFacebookFriendsRequest extends DefaultSend
{
    public String NetworkAccessToken;
    public String NetworkName;
    public String NetworkUserID;
}
