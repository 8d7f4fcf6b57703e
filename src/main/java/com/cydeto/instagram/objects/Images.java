/*
 * Groups the low-resolution, thumbnail and standard-resolution entries of one post's images.
 */
package com.cydeto.instagram.objects;

public class Images 
{
	public LowResolution low_resolution;
	public Thumbnail thumbnail;
	public StandardResolution standard_resolution;
}
