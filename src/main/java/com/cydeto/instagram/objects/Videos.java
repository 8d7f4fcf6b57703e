/*
 * Groups low- and standard-resolution video entries, reusing the image size classes.
 */
package com.cydeto.instagram.objects;

public class Videos 
{
	public LowResolution low_resolution;
	public StandardResolution standard_resolution;
}
