/*
 * Holds one post: tags, type, location, comment and like counts, image and video variants,
 * caption, author, like flag and id; users_in_photo and attribution stay untyped Objects, so their
 * contents are not mapped.
 */
package com.cydeto.instagram.objects;

import java.util.ArrayList;

public class PostData 
{
	public ArrayList<String> tags;
	
	public String type;
	public Location location;
	public Comments comments;
	public String filter;
	public String created_time;
	public String link;
	public Likes likes;
	public Images images;
	public Videos videos;
	public Caption caption;
	public boolean user_has_liked;
	public String id;
	public User user;
	public ArrayList<Object> users_in_photo;
	public Object attribution ;
}
