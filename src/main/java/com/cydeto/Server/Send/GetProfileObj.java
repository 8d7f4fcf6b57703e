package com.cydeto.Server.Send;

/**
 * An object that will be send to the server when handling requests concerning the current user profile
 */
public class GetProfileObj
{
	/**
	 * The token we got upon registration
	 */
	public String Token;

	/**
	 * The current user ID
	 */
	public String UserID;

	/**
	 * A parameter to fill in case we want to fetch the profile of another user
	 */
	public String UserIDToPerformActionOn;
    /**
     * Sent together with UserIDToPerformActionOn; either stays null unless the caller sets it.
     */
    public String UserNameToPerformActionOn;
}
