/*
 * Top-level wrapper pairing a Meta status, a list of PostData and pagination.
 */
package com.cydeto.instagram.objects;

import java.util.ArrayList;

public class RootObject
{
	public Meta meta;
	public ArrayList<PostData> data;
	public Pagination pagination;
}
