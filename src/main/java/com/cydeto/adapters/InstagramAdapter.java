/*
 * Shows image thumbnails as square, padded tiles in a three-column grid, loaded through the
 * application's shared Picasso. Each bind reads the grid's checked positions and picks a selected
 * or unselected background for the tile. Every tile created is kept in a set, so
 * cancelAllImageRequests can stop pending loads for all of them.
 */
package com.cydeto.adapters;

import android.annotation.SuppressLint;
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
import com.cydeto.instagram.objects.PostData;
import com.cydeto.views.SquareImageView;

import java.util.ArrayList;
import java.util.HashSet;

public class InstagramAdapter extends BaseAdapter {

    /**
     * Items are cast to PostData in urlAt, so subclasses that hold other item types override
     * urlAt.
     */
    protected final ArrayList<?> images;
    private Context context;
    public class ViewHolder {
        public ImageView grid_item_image;
        public int position;

    }

    /**
     * Holds every tile ever created, recycled or not, so cancelAllImageRequests can reach all of
     * them.
     */
    private HashSet<SquareImageView> views = new HashSet<SquareImageView>();

    private Picasso picasso;
    private int image_size;

    public InstagramAdapter(Context c, ArrayList<?> images)
    {
        this.context = c;
        this.images = images;
        this.picasso = ((ApplicationHolder)context.getApplicationContext()).picasso;
    }

    public void cancelAllImageRequests() {
        for (SquareImageView view : views) {
            picasso.cancelRequest(view);
        }
    }


    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SquareImageView imageView;

        if (convertView == null) {
            // Computed only when a new tile is made: the parent width minus 20dp, split in three.
            // For example, width 1080 at density 3 gives (1080 - 60) / 3 = 340 pixels. Recycled
            // tiles keep the last value.
            image_size = (int) ((parent.getWidth() - 20 * context.getResources().getDisplayMetrics().density)/3);
            imageView = new SquareImageView(context);
            views.add(imageView);
            imageView.setLayoutParams(new AbsListView.LayoutParams(image_size, image_size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (SquareImageView) convertView;
        }


        GridViewCompat grid = (GridViewCompat)parent;
        // The cast needs the parent to be a GridViewCompat; without checked positions every tile
        // gets the unselected background.
        SparseBooleanArray sparseBooleanArray = grid.getCheckedItemPositions();


        // Each load is resized and center-cropped to the square tile size.
        picasso.load(urlAt(position)).resize(image_size, image_size).centerCrop().into(imageView);

        if(sparseBooleanArray != null && sparseBooleanArray.get(position))
        {
            imageView.setBackgroundResource(R.drawable.icons_image_selected_give);

        }
        else
        {
            imageView.setBackgroundResource(R.drawable.icons_image_non_selected_give);
        }

        return imageView;
    }

    /**
     * The picture shown at position.
     */
    protected String urlAt(int position) {
        return ((PostData) images.get(position)).images.thumbnail.url;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is returned; callers get data through urlAt or the images list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
