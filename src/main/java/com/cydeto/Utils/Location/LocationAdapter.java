/*
 * Binds an array of PlacesResult entries to list rows, one row per array element, showing each
 * place's name, an address line and an icon. getView reuses recycled rows through a ViewHolder
 * kept in the row's tag, so the three child views are looked up only when a row is first inflated.
 * Icons load through the application-wide Picasso instance taken from ApplicationHolder, with a
 * bundled drawable as placeholder and fallback.
 */
package com.cydeto.Utils.Location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.cydeto.R;
import com.cydeto.Utils.ApplicationHolder;

public class LocationAdapter extends ArrayAdapter<PlacesResult> {

    Context context;
    int layoutResourceId;
    PlacesResult[] places_result = null;
    Picasso picasso;

    public LocationAdapter(Context context, int layoutId, PlacesResult[] places_result) {
        super(context, layoutId, places_result);

        this.layoutResourceId = layoutId;
        this.context = context;
        this.places_result = places_result;

        // The application context must be an ApplicationHolder, or this cast throws
        // ClassCastException.
        this.picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ViewHolder holder;

        // A null convertView means no row is free to recycle, so one is inflated and its views
        // cached in a new holder; otherwise the cached holder is reused.
        if (row == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with false gives the row the parent's layout params without attaching
            // it; the list attaches the returned row itself.
            row = inflater.inflate(layoutResourceId, parent, false);

            holder.locationName = (TextView) row.findViewById(R.id.tv_location_name);
            holder.locationArea = (TextView) row.findViewById(R.id.tv_location_street);
            holder.locationIcon = (ImageView) row.findViewById(R.id.iv_location_icon);

            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        final PlacesResult result = places_result[position];

        holder.locationName.setText(result.name);

        // vicinity is preferred, and formatted_address fills the line for results that lack it.
        if (result.vicinity != null) {
            holder.locationArea.setText(result.vicinity);
        } else {
            holder.locationArea.setText(result.formatted_address);
        }

        // A null or empty icon URL sets the fallback drawable directly, so a recycled row never
        // keeps the previous place's icon.
        if (result.icon != null && result.icon.length() > 0) {
            picasso.load(result.icon)
                    .placeholder(R.drawable.add_location)
                    .into(holder.locationIcon);
        } else {
            holder.locationIcon.setImageResource(R.drawable.add_location);
        }

        return row;
    }

    /**
     * Holds one row's child views and is stored as that row's tag.
     */
    private static class ViewHolder {

        TextView locationName;
        TextView locationArea;
        ImageView locationIcon;
    }
}
