package com.cydeto.Server.Send;

import android.graphics.Bitmap;

/**
 * An object that will be send to the server when handling requests concerning the current user's profile picture
 */
public class SendProfilePictureObj
{
	/**
	 * The new profile picture
	 */
	public Bitmap Picture;

	/**
	 * The Token we got upon registration
	 */
	public String Token;

	/**
	 * The current user ID
	 */
	public String UserID;
}
