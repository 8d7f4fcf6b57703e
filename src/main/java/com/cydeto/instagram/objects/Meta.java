/*
 * Holds only the integer status code carried by the response wrappers.
 */
package com.cydeto.instagram.objects;

public class Meta 
{
	public int code;
}
