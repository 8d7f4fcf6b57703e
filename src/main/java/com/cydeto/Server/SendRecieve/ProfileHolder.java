/*
 * Plain field holder for a user's profile plus result and token; the privacy flags are nullable
 * Boolean, so absent values stay null.
 */
package com.cydeto.Server.SendRecieve;

public class ProfileHolder {
	public String Result;
	public String Token;
	public String CustomerID;
	public String UserID;
	public String UserName;
	public String FullName;
	public String BirthDay;
	public String Bio;
	public String Gender;
	public String PhoneNumber;
	public String EmailAddress;
	public String Country;
	public String Website;
	public Boolean IsPrivate;
	public Boolean VotesArePrivate;
}
