/*
 * Plain holder placing one numbered icon on a frame by horizontal and vertical position.
 */
package com.cydeto.Server.SendRecieve;

public class IconLocation {
	public String FrameID;
	public int IconNumber;
	public float Horizontal;
	public float Vertical;
}
