/*
 * Plain holder pairing a count with an untyped list of entries.
 */
package com.cydeto.instagram.objects;

import java.util.ArrayList;

public class Comments 
{
	public int count;
	public ArrayList<Object> data;
}
