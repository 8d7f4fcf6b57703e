/*
 * Plain holder of a user's full name, id, username and picture link.
 */
package com.cydeto.instagram.objects;

public class From 
{
	public String full_name;
	public String id;
	public String username;
	public String profile_picture;
}
