package com.cydeto.adapters;

import android.content.Context;

import com.cydeto.Utils.CydetoAzureSearchImageResult;

import java.util.ArrayList;

/**
 * Grid of web search results, shown and selected as InstagramAdapter shows Instagram's pictures.
 * WebScraperAdapter shows a web page's images the same way.
 */
public class WebAdapter extends InstagramAdapter {

    public WebAdapter(Context c, ArrayList<?> images) {
        super(c, images);
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    protected String urlAt(int position) {
        return ((CydetoAzureSearchImageResult) images.get(position)).inneResult.getThumbnail().getMediaUrl();
    }
}
