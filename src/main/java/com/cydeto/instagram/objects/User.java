/*
 * Plain holder of a user's profile strings: name, website, picture, bio and id.
 */
package com.cydeto.instagram.objects;

public class User 
{
	public String username;
	public String website;
	public String profile_picture;
	public String full_name;
	public String bio;
	public String id;
	
}
