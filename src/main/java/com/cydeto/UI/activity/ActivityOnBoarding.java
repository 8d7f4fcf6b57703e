/*
 * Runs a three-page onboarding pager with numbered position indicators and a Skip button that
 * becomes Done on the last page. Each page is an OnBoardingFragment built from a layout, a list of
 * strings and matching times in milliseconds. The adapter caches these fragments so page changes
 * can be forwarded to the one showing. Opening the screen marks first open as done, swipes and
 * skips are reported to analytics, and Skip or Done starts a fetch of deferred app link data
 * before the activity finishes.
 */
package com.cydeto.UI.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.applinks.AppLinkData;
import com.cydeto.R;
import com.cydeto.UI.fragments.OnBoardingFragment;
import com.cydeto.Utils.AnalyticTracking;

public class ActivityOnBoarding extends FragmentActivity {

    /**
     * Must match the three indicator views looked up in onCreate and the three cases in the
     * adapter's getItem.
     */
    private static final int NUM_PAGES = 3;

    private ViewPager mPager;

    private ScreenSlidePagerAdapter mPagerAdapter;

    private TextView[] textViewPosition;
    private RelativeLayout[] relativeLayoutPosition;

    private TextView skipTxt;

    private SharedPreferences sharedPreferences;

    /**
     * Becomes true when the last page is selected and is never reset, so the completion event
     * reports whether the user ever reached the end.
     */
    private boolean isAllScrolled;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity__on_boardong);

        mPager = (ViewPager) findViewById(R.id.pager);

        textViewPosition = new TextView[NUM_PAGES];
        textViewPosition[0] = (TextView) findViewById(R.id.oneTxt);
        textViewPosition[1] = (TextView) findViewById(R.id.twoTxt);
        textViewPosition[2] = (TextView) findViewById(R.id.threeTxt);

        relativeLayoutPosition = new RelativeLayout[NUM_PAGES];
        relativeLayoutPosition[0] = (RelativeLayout) findViewById(R.id.one);
        relativeLayoutPosition[1] = (RelativeLayout) findViewById(R.id.two);
        relativeLayoutPosition[2] = (RelativeLayout) findViewById(R.id.three);

        skipTxt = (TextView) findViewById(R.id.skipTxt);

        sharedPreferences = getSharedPreferences("com.cydeto", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Cleared as soon as the screen opens, so leaving partway still counts as having seen
        // onboarding.
        edit.putBoolean("com.cydeto.firstopen", false).apply();
        // RESULT_OK however the user leaves, not only when Skip or Done is pressed.
        setResult(RESULT_OK);
        
        AnalyticTracking.getInstance().sendEvent("ui_action", "onboarding", "start", null);
        
        skipTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Pager positions are zero-based; adding one reports page numbers 1 to 3.
            	int currentPage = mPager.getCurrentItem() + 1;
            	AnalyticTracking.getInstance().sendEvent("ui_action", "onboarding", "skip from page "+currentPage, null);
            	AnalyticTracking.getInstance().sendEvent("ui_action", "onboarding", "completed " + isAllScrolled, null);
            	
            	// The fetch runs asynchronously and finish() below does not wait for it, so the
            	// callback may run after this activity is gone. The first branch starts its
            	// activity from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
            	AppLinkData.fetchDeferredAppLinkData(getApplicationContext(),
            	        new AppLinkData.CompletionHandler() {
            	            @Override
            	            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            	                // Process app link data
            	            	Log.d("Deep link", "DONE");
            	            	// Null when there is no deferred link, in which case nothing is
            	            	// opened.
            	            	if (appLinkData == null) {
            	            		return;
            	            	}
            	            	
            	            	// Target URIs containing "Users" open UserActivity; all others
            	            	// open CydetoActivity.
            	            	if (!appLinkData.getTargetUri().toString().contains("Users")) {
            	            		Intent intent = new Intent(getApplicationContext(), CydetoActivity.class);
            	            	    intent.setData(appLinkData.getTargetUri());
            	            	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	            	    
            	            	    getApplicationContext().startActivity(intent);
            	            	}
            	            	else {
            	            		Intent intent = new Intent(getApplicationContext(), UserActivity.class);
            	            		intent.setData(appLinkData.getTargetUri());
            	            		startActivity(intent);
            	            	}
            	            }
            	        }
            	    );
            	
            	setResult(RESULT_OK);
                finish();
            }
        });
        // The page listener is added after the adapter, so it is not called for the initial page
        // and page 0's indicator is highlighted here instead.
        textViewPosition[0].setTextColor(getResources().getColor(R.color.blue));
        relativeLayoutPosition[0].setBackgroundResource(R.drawable.circle_border_blue);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Called repeatedly while a page is dragged, so one swipe can send several events;
            // position is the leftmost visible page, reported from 1.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	 AnalyticTracking.getInstance().sendEvent("ui_action", "onboarding", "swipe on page "+(position+1), null);
            }

            @Override
            public void onPageSelected(int position) {
                ActivityOnBoarding.this.onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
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

    private void onPageChanged(int pos) {
        // Position 2 is the last of the three pages.
        if (2 == pos) {
            skipTxt.setText("Done");
            isAllScrolled = true;
        } else{
            skipTxt.setText("Skip");
        }

        // Restarts the page's fragment, if the pager has instantiated it.
        mPagerAdapter.onPageChanged(pos);

        // Every indicator is reset to white before the selected one turns blue, so the previous
        // highlight needs no tracking.
        for (int i = 0 ; i < NUM_PAGES ; i++) {
            textViewPosition[i].setTextColor(Color.WHITE);
            relativeLayoutPosition[i].setBackgroundResource(R.drawable.circle_border_white);
        }

        textViewPosition[pos].setTextColor(getResources().getColor(R.color.blue));
        relativeLayoutPosition[pos].setBackgroundResource(R.drawable.circle_border_blue);
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Indexed by pager position; filled by getItem on first creation and by instantiateItem
         * whenever the pager attaches a fragment.
         */
        OnBoardingFragment[] onBoardingFragments = new OnBoardingFragment[NUM_PAGES];
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Defaults for a page with no text frames; case 2 keeps the null arrays and zero count
            // but swaps in its own layout.
            String[] strings = null;
            long[] millis = null;
            int layoutId = R.layout.fragment_on_boarding;
            int maxFrames = 0;
            switch (position) {
                case 0:
                    // Two strings paired by index with times 0 and 5400 ms.
                    maxFrames = 2;
                    strings = new String[maxFrames];
                    strings[0] = getResources().getString(R.string.onboarding_1_1);
                    strings[1] = getResources().getString(R.string.onboarding_1_2);

                    millis = new long[maxFrames];
                    millis[0] = 0;
                    millis[1] = 5400;
                    break;
                case 1:
                    // Five strings with times spaced 2000 ms apart, from 0 to 8000, and a second
                    // layout.
                    maxFrames = 5;
                    strings = new String[maxFrames];
                    strings[0] = getResources().getString(R.string.onboarding_2_1);
                    strings[1] = getResources().getString(R.string.onboarding_2_2);
                    strings[2] = getResources().getString(R.string.onboarding_2_3);
                    strings[3] = getResources().getString(R.string.onboarding_2_4);
                    strings[4] = getResources().getString(R.string.onboarding_2_5);

                    millis = new long[maxFrames];
                    millis[0] = 0;
                    millis[1] = 2000;
                    millis[2] = 4000;
                    millis[3] = 6000;
                    millis[4] = 8000;
                    layoutId = R.layout.fragment_on_boarding2;
                    break;
                case 2:
                    // No strings: both arrays stay null and maxFrames is 0, so the fragment gets
                    // only its layout.
                    maxFrames = 0;
                    layoutId = R.layout.fragment_on_boarding3;
                    break;
            }
            // Reuses a cached fragment so repeated calls for a position return the same instance.
            if (null == onBoardingFragments[position]) {
                onBoardingFragments[position] = OnBoardingFragment.create(layoutId, strings, millis, maxFrames);
            }
            return onBoardingFragments[position];
        }

        /**
         * Fragments restored after a rotation come from the saved state, not from getItem, so
         * the cache is filled here with the fragment each page shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            onBoardingFragments[position] = (OnBoardingFragment) super.instantiateItem(container, position);
            return onBoardingFragments[position];
        }

        public void onPageChanged(int pos) {
            // A pager restored after a rotation selects its page before it instantiates it.
            if (onBoardingFragments[pos] != null)
                onBoardingFragments[pos].onPageChanged(pos);
        }

        /**
         * Fixed at NUM_PAGES, which also bounds the positions passed to getItem and used to index
         * the indicator arrays.
         */
        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
