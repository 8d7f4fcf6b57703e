/*
 * Plain holder of a caption's author, creation time, text and id.
 */
package com.cydeto.instagram.objects;

public class Caption 
{
	public From from;
	public String created_time;
	public String text;
	public String id;
}
