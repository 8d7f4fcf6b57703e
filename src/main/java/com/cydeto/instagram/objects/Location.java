/*
 * Plain holder of a place's coordinates as doubles, its name and integer id.
 */
package com.cydeto.instagram.objects;

public class Location 
{
	public double latitude;
	public double longitude;
	public String name;
	public int id;
}
