/*
 * Holds a parsed places reply: results, attribution strings and next-page token.
 */
package com.cydeto.Utils.Location;

public class LocationResponse {

    public PlacesResult[] results;
    public String[] html_attributions;
    public String next_page_token;
}
