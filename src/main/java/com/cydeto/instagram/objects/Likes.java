/*
 * Plain holder pairing a like count with an untyped entry list.
 */
package com.cydeto.instagram.objects;

import java.util.ArrayList;

public class Likes 
{
	public int count;
	public ArrayList<Object> data;
}
