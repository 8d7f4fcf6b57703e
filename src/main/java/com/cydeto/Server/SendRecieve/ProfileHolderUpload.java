/*
 * Profile fields in upload form: unlike ProfileHolder it has no CustomerID and carries the two
 * privacy flags as int rather than Boolean.
 */
package com.cydeto.Server.SendRecieve;

public class ProfileHolderUpload {
	public String Result;
	public String Token;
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
	public int IsPrivate;
	public int VotesArePrivate;
}
