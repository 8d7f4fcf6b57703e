/*
 * Fills rows of an app chooser, each with an icon and a name taken from a ShareAppItem. A Holder
 * built once per inflated row is kept in the view's tag and reused when the row is recycled.
 */
package com.cydeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeto.Models.ShareAppItem;
import com.cydeto.R;

import java.util.List;

public class ShareAppAdapter extends ArrayAdapter<ShareAppItem> {
    private final int layoutID;

    public ShareAppAdapter(Context context, int resource, List<ShareAppItem> objects) {
        super(context, resource, objects);
        this.layoutID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutID, null);
                // The tag is set only on first inflation, so later calls can cast getTag() to
                // Holder without a check.
                convertView.setTag(new Holder(convertView));
        }
        ShareAppItem item = getItem(position);
        Holder holder = (Holder) convertView.getTag();
        holder.setData(item);
        return convertView;
    }

    /**
     * These overrides only delegate to ArrayAdapter and change no behaviour.
     */
    @Override
    public ShareAppItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    static class Holder {
        private ImageView ivAppIcon;
        private TextView tvAppText;

        public Holder(View convertView) {
            ivAppIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            tvAppText = (TextView) convertView.findViewById(R.id.tv_app_name);
        }

        public void setData(ShareAppItem item) {
            ivAppIcon.setImageResource(item.drawableID);
            tvAppText.setText(item.appName);
        }
    }
}
