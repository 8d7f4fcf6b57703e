package com.cydeto.adapters;

import android.content.Context;

import com.cydeto.Utils.ImgElement;

import java.util.ArrayList;

/**
 * Grid of the images found on a web page, shown and selected as WebAdapter shows search results.
 */
public class WebScraperAdapter extends WebAdapter {

    public WebScraperAdapter(Context c, ArrayList<ImgElement> images) {
        super(c, images);
    }

    @Override
    protected String urlAt(int position) {
        return ((ImgElement) getItem(position)).url;
    }
}
