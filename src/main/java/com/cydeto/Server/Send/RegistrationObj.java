package com.cydeto.Server.Send;

import com.cydeto.Constant;

/**
 * A bean containing all the information we will need when registering a user
 */
public class RegistrationObj
{
	/**
	 * The user's bio
	 */
	public String Bio;

	/**
	 * The user's Birthday
	 */
	public String Birthday;

	/**
	 * Pure data holder: nothing here validates or fills fields, so the Network fields stay null
	 * for a plain e-mail sign-up unless the caller sets them.
	 */
	public String BusinessCode;
    /**
     * The user's City
     */
    public String City;

    /**
     * The user's Country
     */
    public String Country;

	/**
	 * The user's e-mail address
	 */
	public String EmailAddress;

	/**
	 * The user's gender
	 */
	public String Gender;
	/**
	 * Gender and Language are free Strings here, unlike PreVoteUserDetails, which sends Gender as
	 * an int.
	 */
	public String Language;

	/**
	 * The user's full name
	 */
	public String Name;

	/**
	 * In case we logged in / registered with an external network, this will hold the token we got from such network
	 */
	public String NetworkAccessToken;

	/**
	 * In case we logged in / registered with an external network, this will hold the network type
	 */
	public String NetworkName;

	/**
	 * In case we logged in / registered with an external network, this will hold the user's ID in such network
	 */
	public String NetworkUserID;

	/**
	 * The user's password
	 */
	public String Password;

	/**
	 * The user's token
	 */
	public String Token;

	/**
	 * The way the user logs in / registers
	 */
	public Constant.UserType TypeOfUser;

	/**
	 * The user's ID
	 */
	public String UserID;

	/**
	 * The user's user name
	 */
	public String UserName;

	/**
	 * The user's phone number
	 */
	public String PhoneNumber;

	/**
	 * The user's profile picture, from the social network he registers with
	 */
	public String ProfilePictureUrl;

	/**
	 * The user's website
	 */
	public String Website;
}
