/*
 * Plain holder of one user-search result's profile fields, all kept as strings.
 */
package com.cydeto.instagram.objects;

public class InstagramUserSearchItem {
	public String website;
	public String bio;
	public String profile_picture;
	public String full_name;
	public String id;
	public String username;
}
