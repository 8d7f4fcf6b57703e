package com.cydeto.Server.Send;

/**
 * An object that will be send to the server when handling requests concerning Whichits
 */
public class GetWhichitsObj extends BasicSend
{
	/**
	 * The filter to apply to this request
	 */
	public String Filter;

	/**
	 * The hashtag to filter by
	 */
	public String HashTag;

	/**
	 * The ID of the last Cydeto already loaded
	 */
	public String LastCydetoID;

	/**
	 * The number of Whichits to return
	 */
	public int NumOfWhichits;


}
