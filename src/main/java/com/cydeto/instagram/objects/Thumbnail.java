/*
 * Same shape as LowResolution: a URL string with integer width and height.
 */
package com.cydeto.instagram.objects;

public class Thumbnail 
{
	public String url;
	public int width;
	public int height;
}
