/*
 * Hosts a two-tab search screen, users then hashtags, in a ViewPager whose tab titles are
 * recoloured on each page change. A query arrives either by intent or from the action-bar
 * SearchView and goes through searchAllTabs. After a one-second delay, searchAllTabs hands the
 * query, with the stored user id and token, to every fragment the adapter holds. Picking a hashtag
 * returns it to the caller as a result, and the up button closes the screen after hiding the
 * keyboard. Activity start and stop, and each tab selection, are reported to AnalyticTracking.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.UI.fragments.ISearchFragment;
import com.cydeto.UI.fragments.SearchHashtagFragment;
import com.cydeto.UI.fragments.SearchUserFragment;
import com.cydeto.Utils.AnalyticTracking;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    PagerTabStrip tabStrip;

    /**
     * Assigned only in onCreateOptionsMenu; searchAllTabs reads it, so it stays null until the
     * menu is built.
     */
    private SearchView searchView;
    /**
     * Read once in onCreate from shared preferences, as empty strings when nothing is stored, and
     * passed to every search.
     */
    private String mCurrentUserId;
    private String mCurrentToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        final ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#25aae1"));
        bar.setBackgroundDrawable(colorDrawable);
        bar.setIcon(android.R.color.transparent);
        bar.setDisplayShowTitleEnabled(false);


        // Create the adapter that will return a fragment for each of the two
        // search tabs.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Collects the strip's children that carry a tag, in child order; the code then
                // indexes three of them, matching the previous, current and next title views a
                // PagerTabStrip holds.
                int tabsCount = tabStrip.getChildCount();
                ArrayList<TextView> tabs = new ArrayList<TextView>();
                for (int i = 0; i < tabsCount; i++) {
                    TextView tabText = (TextView) tabStrip.getChildAt(i);
                    if (tabText.getTag() != null) {
                        tabs.add(tabText);
                    }
                }
                // On the first page the first two titles take new_follow and the third
                // new_font_question; on any other page the last two take new_follow and the first
                // new_font_question.
                if (position == 0) {
                    tabs.get(0).setTextColor(SearchActivity.this.getResources().getColor(R.color.new_follow));
                    tabs.get(1).setTextColor(SearchActivity.this.getResources().getColor(R.color.new_follow));
                    tabs.get(2).setTextColor(SearchActivity.this.getResources().getColor(R.color.new_font_question));
                } else {
                    tabs.get(1).setTextColor(SearchActivity.this.getResources().getColor(R.color.new_follow));
                    tabs.get(2).setTextColor(SearchActivity.this.getResources().getColor(R.color.new_follow));
                    tabs.get(0).setTextColor(SearchActivity.this.getResources().getColor(R.color.new_font_question));
                }

                // The adapter's list is kept pointing at the shown instances by instantiateItem,
                // so the reported description belongs to the tab actually selected.
                ISearchFragment fragment = (ISearchFragment) mSectionsPagerAdapter.fragments.get(position);
                String description = fragment.getDescription();
                AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", description, null);
            }
        });
        tabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        tabStrip.setTabIndicatorColorResource(R.color.new_following);
        tabStrip.setDrawFullUnderline(true);

        mViewPager.setCurrentItem(0);

        ((TextView) tabStrip.getChildAt(1)).setTextColor(getResources().getColor(R.color.new_following));

        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // These tags are what onPageSelected filters on when it gathers the title views.
            tabStrip.getChildAt(i).setTag(i);
        }

        SharedPreferences prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        mCurrentUserId = prefs.getString("com.cydeto.UserID", "");
        mCurrentToken = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE).getString("com.cydeto.Token", "");

        // we got query
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            // Both the platform search action and the Google search action carry the query in the
            // SearchManager.QUERY extra; a VIEW intent instead carries it as the query part of its
            // data URI.
            if (Intent.ACTION_SEARCH.equals(intent.getAction()) || intent.getAction().equalsIgnoreCase("com.google.android.gms.actions.SEARCH_ACTION")) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                searchAllTabs(query);
            }

            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                String query = intent.getData().getQuery();
                searchAllTabs(query);
            }
        }
    }

    private void searchAllTabs(final String query) {
        Handler handler = new Handler();
        // The runnable uses searchView, set only when the menu is built, and the fragments the
        // pager instantiates, so both must exist when it runs one second later; the Handler posts
        // to the thread that calls this method.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                    // getItem returns the instances the pager shows (see instantiateItem), never
                    // new ones.
                    ISearchFragment searchFragment = (ISearchFragment) mSectionsPagerAdapter.getItem(i);
                    searchFragment.doSearch(query, mCurrentUserId, mCurrentToken, searchView);
                }
                // Passing false only shows the text without submitting it, so onQueryTextSubmit
                // does not fire and the search does not repeat.
                searchView.setQuery(query, false);
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    public void onInviteClick(View view) {
        Intent intent = new Intent(getApplicationContext(), InviteFacebookActivity.class);
        startActivity(intent);
    }

    public void onHashSelected(View view) {
        Intent resultIntent = new Intent();
        TextView searchedHash = (TextView) view;
        String hash = searchedHash.getText().toString();
        // Drops the first character, so a view showing "#music" returns "music"; the text must
        // hold at least one character.
        hash = hash.substring(1, hash.length());
        // The stripped tag goes back to the caller under the key named by search_extra_hash, with
        // RESULT_OK.
        resultIntent.putExtra(getString(R.string.search_extra_hash), hash);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_activity_menu, menu);

        // in case of searchview as action
        final MenuItem searchItem = menu.findItem(R.id.action_search);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.action_bar_search, null);
        searchItem.setIcon(drawable);
        // The SearchView is the menu item's action view; this activity receives its query
        // callbacks, and it starts open rather than as an icon.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(this);
        searchView.setIconified(false);
        ImageView v = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        v.setImageResource(R.drawable.action_bar_search);
        try {
            ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
            v.setImageResource(R.drawable.action_bar_search);
        } catch (Exception e) {
        }

        ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.action_bar_cancel);

        // Expanding the item opens the search field as soon as the menu is shown.
        MenuItemCompat.expandActionView(searchItem);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Any failure here, such as no view holding focus, is printed, and the screen
                // still finishes.
                try {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                            hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();

                return true;

            case R.id.action_search:
                searchView.setIconified(false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Surrounding whitespace is trimmed before searching; returning true tells the SearchView
        // the submit was handled, so it takes no default action.
        searchAllTabs(query.trim());
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling; nothing is
        // searched while typing.
        return false;
    }

    /**
     * Holds one fragment per tab in a fixed order, user search then hashtag search, so list
     * positions, page titles and tab colours line up.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Public so that onPageSelected and searchAllTabs can reach the instances by position; its
         * size is the page count.
         */
        public ArrayList<Fragment> fragments = new ArrayList<Fragment>(2);

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new SearchUserFragment());
            fragments.add(new SearchHashtagFragment());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * After a recreation the pager shows the fragments the system restored, not the ones built
         * in the constructor, so those take their places in the list.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return getString(R.string.search_tab_users);
                case 1:
                    return getString(R.string.search_tab_hash);
            }
            // Positions other than 0 and 1 get no title.
            return null;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
