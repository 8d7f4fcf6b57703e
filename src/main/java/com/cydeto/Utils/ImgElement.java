/*
 * Holds an image's base URL, URL and alt text as public fields.
 */
package com.cydeto.Utils;

public class ImgElement {
    public String baseUrl;
    public String url;
    public String alt;
}
