/*
 * Plain holder of one media URL with its integer width and height.
 */
package com.cydeto.instagram.objects;

public class LowResolution 
{
	public String url;
	public int width;
	public int height;
}
