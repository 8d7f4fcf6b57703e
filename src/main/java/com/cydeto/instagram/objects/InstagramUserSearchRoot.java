/*
 * Pairs a Meta status with the list of user-search result items.
 */
package com.cydeto.instagram.objects;

import java.util.ArrayList;

public class InstagramUserSearchRoot
{
	public Meta meta;	
	public ArrayList<InstagramUserSearchItem> data;
}
