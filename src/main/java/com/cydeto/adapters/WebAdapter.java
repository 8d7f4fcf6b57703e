package com.cydeto.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rokoder.android.lib.support.v4.widget.GridViewCompat;
import com.squareup.picasso.Picasso;
import com.cydeto.R;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.CydetoAzureSearchImageResult;
import com.cydeto.views.SquareImageView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Grid of web search results: each cell shows the result's thumbnail, with the selected
 * background when the grid has it checked. WebScraperAdapter shows a web page's images the same
 * way.
 */
public class WebAdapter extends BaseAdapter {

    private final ArrayList<?> images;
    private final Context context;
    private final Picasso picasso;
    private final HashSet<SquareImageView> views = new HashSet<SquareImageView>();
    private int image_size;

    public WebAdapter(Context c, ArrayList<?> images) {
        this.context = c;
        this.images = images;
        this.picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;
    }

    /**
     * Stops the thumbnail loads, so they do not compete with the full-size downloads for cropping.
     */
    public void cancelAllImageRequests() {
        for (SquareImageView view : views) {
            picasso.cancelRequest(view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SquareImageView imageView;
        if (convertView == null) {
            // Three columns: parent width minus 20dp, split in three.
            image_size = (int) ((parent.getWidth() - 20 * context.getResources().getDisplayMetrics().density) / 3);
            imageView = new SquareImageView(context);
            views.add(imageView);
            imageView.setLayoutParams(new AbsListView.LayoutParams(image_size, image_size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (SquareImageView) convertView;
        }

        picasso.load(urlAt(position)).resize(image_size, image_size).centerCrop().into(imageView);

        SparseBooleanArray checked = ((GridViewCompat) parent).getCheckedItemPositions();
        if (checked != null && checked.get(position)) {
            imageView.setBackgroundResource(R.drawable.icons_image_selected_give);
        } else {
            imageView.setBackgroundResource(R.drawable.icons_image_non_selected_give);
        }
        return imageView;
    }

    /**
     * The picture shown at position.
     */
    protected String urlAt(int position) {
        return ((CydetoAzureSearchImageResult) images.get(position)).inneResult.getThumbnail().getMediaUrl();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
