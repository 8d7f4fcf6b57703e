/*
 * Feeds category rows to a list or grid from either a supplied Category_ list or, when that list
 * is null or empty, the built-in CategoryUtil name and color arrays. Each row gets the uppercased
 * description and an icon found by drawable name: in normal mode the icon replaces one layer of
 * the row's LayerDrawable, in modify mode a whole drawable is chosen, with a "_chosen" variant for
 * selected categories. Every position reports its own view type, so a recycled view only returns
 * to the position it was built for, and a row's Category_ is stored under the TAG_CYDETO_ROW tag.
 */
package com.cydeto.adapters;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Utils.CategoryUtil;

import java.util.ArrayList;

/**
 * List Adapter to show categories as custom rows with a text and an icon.
 */
public class CategoryAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private int lId;
    private int lTextId;
    private int lImageId;
    private final ArrayList<Category_> mCategories;
    /**
     * When true, rows use the categories_screen_ drawables set as the whole image instead of
     * swapping a layer of the row's LayerDrawable.
     */
    private boolean isModify = false;

    /**
     * lId is the row layout, and lTextId and lImageId are the ids of its text and image views.
     */
    public CategoryAdapter(Context context, int lId, int lTextId, int lImageId, boolean isModify, ArrayList<Category_> categories) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lId = lId;
        this.lTextId = lTextId;
        this.lImageId = lImageId;
        this.mCategories = categories;
        this.isModify = isModify;

    }

    @Override
    public int getCount() {
        // The given list when it has entries, otherwise the built-in CategoryUtil.categories.
        return mCategories != null && !mCategories.isEmpty() ? mCategories.size() : CategoryUtil.categories.length;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per item, paired with getItemViewType returning the position, keeps the
        // list from handing a row built for one category to another; getView relies on this
        // because it fills views only when it inflates.
        return getCount();
    }

    @Override
    public Object getItem(int position) {
        return CategoryUtil.categories[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Category_ temp_category = null;

        // Views are filled only when a row is inflated; a recycled convertView is returned
        // unchanged, which is correct only because of the per-position view types above.
        if (convertView == null) {
            convertView = mInflater.inflate(lId, null);
            TextView categoryText = (TextView) convertView.findViewById(lTextId);
            ImageView categoryIcon = (ImageView) convertView.findViewById(lImageId);

            // Fall back to the built-in categories when no list was given
            String category;
            if (mCategories != null && !mCategories.isEmpty()) {
                category = mCategories.get(position).Description;

                temp_category = mCategories.get(position);
            } else {
                category = CategoryUtil.categories[position];

                // A Category_ is built from the parallel arrays so both icon branches below can
                // read Description and IsSelected the same way; IsSelected is left at its default
                // here.
                temp_category = new Category_();
                temp_category.Description = category;
                temp_category.Color = CategoryUtil.colors[position];
            }

            categoryText.setText(category.toUpperCase());

            if (!isModify) {
                // The drawable name comes from the lowercased description, e.g. "Music" gives
                // categories_icon_music. A missing name makes getIdentifier return 0, and the
                // layer keeps the icon it has.
                String category_name = temp_category.Description.toLowerCase();
                LayerDrawable categoryIconL = (LayerDrawable) categoryIcon.getDrawable();
                // mutate gives this row's drawable its own state, so swapping its layer does not
                // change the same drawable shown in other rows.
                categoryIconL.mutate();
                int icon = mContext.getResources().getIdentifier("categories_icon_" + category_name, "drawable", "com.cydeto");
                if (icon != 0)
                    categoryIconL.setDrawableByLayerId(R.id.icon, mContext.getResources().getDrawable(icon));
            } else {
                StringBuilder category_name_white = new StringBuilder();
                category_name_white.append("categories_screen_");
                category_name_white.append(temp_category.Description.toLowerCase());

                // Example: a selected "Music" looks up categories_screen_music_chosen, an
                // unselected one categories_screen_music.
                if (temp_category.IsSelected) {
                    category_name_white.append("_chosen");
                }
                // A missing name makes getIdentifier return 0, and the item shows no picture.
                int icon = mContext.getResources().getIdentifier(category_name_white.toString(), "drawable", "com.cydeto");
                categoryIcon.setImageDrawable(icon == 0 ? null : mContext.getResources().getDrawable(icon));
            }
        }

        // temp_category is set only on inflation, so a recycled row keeps the tag set when it was
        // built.
        if (temp_category != null) {
            convertView.setTag(R.id.TAG_CYDETO_ROW, temp_category);
        }
        return convertView;
    }
}
