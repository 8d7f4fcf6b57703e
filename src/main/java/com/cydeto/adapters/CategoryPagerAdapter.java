/*
 * Supplies one ExploreFragmentSupport page per category for a ViewPager, preceded by a highlights
 * page and, for connected users, a favorites page. The connected flag read from shared preferences
 * sets offset, the number of leading fixed pages, and each later position maps to mCategories
 * index position minus offset. setDataset swaps the category list, rereads the flag and marks a
 * refresh, and because getItemPosition returns POSITION_NONE the pager rebuilds every page after
 * notifyDataSetChanged. instantiateItem then adjusts each fragment's filter or hashtag and decides
 * whether it reloads.
 */
package com.cydeto.adapters;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.UI.fragments.ExploreFragmentSupport;
import com.cydeto.UI.fragments.HomeFragment;
import com.cydeto.Utils.MenuCallback;

import java.util.ArrayList;

public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Category_> mCategories;
    private SharedPreferences shared_preference;
    private MenuCallback menuCallback;
    /**
     * Set by setDataset; instantiateItem reloads pages while it is set and position minus offset
     * lies inside the list, and clears it otherwise.
     */
    private boolean refresh;
    private FragmentManager fm;

    private boolean isConnected;
    /**
     * Number of fixed pages before the categories: 1 for highlights only, 2 when favorites
     * follows.
     */
    private int offset;

    public CategoryPagerAdapter(FragmentManager fm, ArrayList<Category_> categories, SharedPreferences shared_preference, MenuCallback menuCallback) {
        super(fm);
        this.mCategories=categories;

        this.shared_preference = shared_preference;
        this.menuCallback = menuCallback;
        refresh = false;

        this.fm=fm;

        try {
            // Any failure reading the flag, such as a null preferences object, counts as not
            // connected.
            isConnected = this.shared_preference.getBoolean("com.cydeto.connected", false);
        } catch (Exception e) {
            isConnected = false;
        }

        // Connected users get an extra "Favorites" page after the highlights
        if (isConnected)
            offset = 2;
        else
            offset = 1;

    }

    @Override
    public Fragment getItem(int pos) {
        String filter = "";
        String category = "";
        int color = 0;

        // Example with a connected user (offset 2): position 0 is highlights, 1 is favorites, and
        // 3 shows mCategories index 1 with that category's Color string parsed.
        if (pos == 0) {
            filter = "Category";
            category="highlights";
            color = R.color.new_follow;
        }
        else {
            if (pos == 1 && isConnected) {
                filter = "Favorites";
                category = null;
                color = R.color.new_follow;
            }
            else {
                filter = "Category";
                category = mCategories.get(pos-offset).Description;
                // Color.parseColor throws IllegalArgumentException when a category's Color is not
                // a valid color string.
                color = Color.parseColor(mCategories.get(pos-offset).Color);
            }
        }
        return new ExploreFragmentSupport(filter, category, shared_preference, color, menuCallback);
    }

    @Override
    public int getCount() {
        // Example: five categories and a connected user give 7 pages.
        return mCategories.size()+offset;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a fragment already held for this position or one made by getItem,
        // so its filter and hashtag are corrected below.
        Object obj = super.instantiateItem(container, position);
        ExploreFragmentSupport category = (ExploreFragmentSupport)obj;

        // On the favorites page, a non-null tag search switches the fragment to the Favorites
        // filter with an empty hashtag and reloads it, skipping the checks below.
        if (isConnected && position == 1 && category.getTagSearch()!=null) {
            category.setFilter("Favorites");
            category.setHashTag("");
            category.onRefresh();
            return obj;
        }

        // Positions above 1 are treated as categories: when the fragment's hashtag differs from
        // the description now at that index, as after setDataset changes the list, it is replaced.
        if (position>1 && !category.getTagSearch().equals(mCategories.get(position-offset).Description))
            category.setHashTag(mCategories.get(position-offset).Description);


        if (refresh && position-offset<mCategories.size())
            category.onRefresh();
        else
            refresh = false;

        // HomeFragment.noRefresh is a static flag that suppresses this reload; when it is false
        // and the refresh branch above also ran, the page reloads twice.
        if (!HomeFragment.noRefresh)
            category.onRefresh();

        return obj;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // Titles follow the same position mapping as getItem: fixed titles for the leading pages,
        // then the uppercased category description.
        return pos == 0 ? "HIGHLIGHTS" : pos == 1 && isConnected ? "FAVOURITES" : mCategories.get(pos - offset).Description.toUpperCase();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        try {
            // The fragment is also removed in its own transaction; any exception, such as
            // committing after state was saved, is ignored.
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }catch (Exception e){}
    }

    public void setDataset(ArrayList<Category_> set_of_categories){
        this.mCategories = set_of_categories;

        try {
            this.isConnected = shared_preference.getBoolean("com.cydeto.connected", false);
        } catch (Exception e) {
            this.isConnected = false;
        }

        this.refresh = true;

        // offset is recomputed before notifyDataSetChanged so getCount and every position mapping
        // use the new connected state.
        this.offset = isConnected? 2 : 1;

        notifyDataSetChanged();

        // Builds a fragment for each index from 0 to size minus 1; the returned fragments are not
        // kept.
        for (int i=0; i<this.mCategories.size(); i++)
            getItem(i);
    }

    /**
     * Fixed pages (pos below offset) share the color #25aae1; example with offset 2: pos 1 gets
     * that color and pos 2 the Color of mCategories index 0.
     */
    public int getColor(int pos) {
        int result=0;

        if (pos <= offset-1)
            result = Color.parseColor("#25aae1");
        else
            result = Color.parseColor(mCategories.get(pos-offset).Color);

        return result;
    }

    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE for every object makes notifyDataSetChanged drop and recreate each page
        // instead of keeping existing fragments.
        return PagerAdapter.POSITION_NONE;
    }
}
