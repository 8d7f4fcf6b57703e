package com.cydeto.Server.Send;

/**
 * An object that will be send to the server when handling Votes
 */
public class VoteObj
{
	/**
	 * The FrameID the user voted for
	 */
	public String FrameID;

	/**
	 * The user's Token we got upon registration
	 */
	public String Token;

	/**
	 * The current user ID
	 */
	public String UserID;

	/**
	 * The CydetoID the user voted in
	 */
	public String CydetoID;
}
