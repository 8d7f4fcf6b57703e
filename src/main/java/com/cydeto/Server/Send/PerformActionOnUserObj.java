package com.cydeto.Server.Send;

/**
 * An object that will be send to the server when handling requests concerning the actions taken on users
 */
public class PerformActionOnUserObj extends BasicSend
{
	/**
	 * The action we want to perform
	 */
	public int ActionToPerform;

    /**
     * The hash tag we want to perform this action on
     */
    public String HashTagToPerformActionOn;

	/**
	 * The ID of the user we want to perform this action on
	 */
	public String UserIDToPerformActionOn = "";


}
