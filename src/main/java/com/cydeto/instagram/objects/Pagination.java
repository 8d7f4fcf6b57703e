/*
 * Holds the next page URL, paging ids and a warning, all as plain strings.
 */
package com.cydeto.instagram.objects;

public class Pagination 
{
	public String next_url;
	public String next_max_id;
	public String next_min_id;
	public String deprecation_warning;
	public String min_tag_id;
	public String next_max_tag_id;
}
