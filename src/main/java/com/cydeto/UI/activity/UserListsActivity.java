/*
 * Shows a user's following, followers and hashtag lists as three swipeable pages, with a header
 * above them showing the selected page's title and item count. onCreate reads the user ID,
 * starting tab, three counts and profile flag from the intent extras, builds the three fragments
 * in a fixed order, and then hands that list to the pager adapter. The header is set by
 * updateDescription, which asks the page's fragment for its count, whenever a page is selected. It
 * is also set when a UserListsItemCountChanged event arrives on the bus, but only if the sender is
 * the visible fragment. Every fragment in the list must implement IListFragment because both paths
 * cast to it.
 */
package com.cydeto.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.GetUserInfoEvent;
import com.cydeto.UI.events.UserListsItemCountChanged;
import com.cydeto.UI.fragments.FollowingFollowersFragment;
import com.cydeto.UI.fragments.HashtagListFragment;
import com.cydeto.Utils.AnalyticTracking;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class UserListsActivity extends FragmentActivity  
 {

	
	SectionsPagerAdapter mSectionsPagerAdapter;

	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private String mUserId;
	/**
	 * Index 0 is following, 1 is followers and 2 is hashtags, the same order as the fragments list
	 * and getPageTitle.
	 */
	private int[] mNumItems;
	private int mStartingTab;
	private TextView tvHeader;
	private PagerTabStrip tabStrip;
	private boolean isProfile;
	
	ViewPager mViewPager;
	
	public static final String USER_ID = "USER_ID";
	public static final String STRAT_TAB = "START_TAB";
	public static final String NFOLLOWING = "NFOLLOWING";
	public static final String NFOLLOWER = "NFOLLOWER";
	public static final String TAGS = "TAGS";
	public static final String ISPROFILE = "ISPROFILE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_lists);
		EventBus.getDefault().register(this);
	
		this.mNumItems = new int[3];
		tvHeader = (TextView) findViewById(R.id.tv_tab_description);
		Bundle bundle = getIntent().getExtras(); 
		// The user ID extra is required and is read through get().toString(), so a numeric ID such
		// as 7 becomes "7".
		this.mUserId = bundle.get(USER_ID).toString();
		// getInt gives 0 for a missing key, so the first page and zero counts are the defaults.
		this.mStartingTab = bundle.getInt(STRAT_TAB);
		this.mNumItems[0] = bundle.getInt(NFOLLOWING);
		this.mNumItems[1] = bundle.getInt(NFOLLOWER);
		this.mNumItems[2] = bundle.getInt(TAGS);
		this.isProfile =  bundle.getBoolean(ISPROFILE);
		// setup the fragments
		fragments.add(FollowingFollowersFragment.newInstance(GetUserInfoEvent.UserInfoType.Following.ordinal(), this.mUserId, this.mNumItems[0], this.isProfile));
		fragments.add(FollowingFollowersFragment.newInstance(GetUserInfoEvent.UserInfoType.Followers.ordinal(), this.mUserId, this.mNumItems[1], this.isProfile));
		fragments.add(HashtagListFragment.newInstance(this.mUserId, this.mNumItems[2], this.isProfile));
	
	
		// Created after the fragments are added, because getCount returns the list's size.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		setupViewPager();
		// Called directly because selecting tab 0, which is already current, triggers no
		// onPageSelected.
		updateDescription(mStartingTab);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}
	
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
             return true;
     }

	 public void onfollowBack(View v)
	 {
		 this.onBackPressed();
	 }
	 
	 
	 public class SectionsPagerAdapter extends FragmentPagerAdapter {

	 
			public SectionsPagerAdapter(FragmentManager fm) {
				super(fm);
				
				
			}

			@Override
			public Fragment getItem(int position) {
			 // Returns the same prebuilt instance for each position.
			 return fragments.get(position);
			 
			}
			

			@Override
			public int getCount() {
				// Show 3 total pages.
				return fragments.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				Locale l = Locale.getDefault();
				
				switch (position) {
				case 0:
					return getString(R.string.following);
				case 1:
					return getString(R.string.followers);
				case 2:
					return getString(R.string.Hashtags);
				}
				// Only positions 0 to 2 have titles, and both header paths call toString on the
				// result.
				return null;
			}
		}


	 
		private void setupViewPager()
		{
			tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
			tabStrip.setTabIndicatorColorResource(R.color.new_following);
			tabStrip.setDrawFullUnderline(true);
			// Child 1 of the tab strip is the centered title of the current page.
			TextView currentTitle = (TextView) tabStrip.getChildAt(1);
			currentTitle.setTextColor(getResources().getColor(R.color.new_following));
	        // Set up the ViewPager with the sections adapter.
			 mViewPager = (ViewPager) findViewById(R.id.pager);
	        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}

				@Override
				public void onPageSelected(int position) {
					
					updateDescription(position);
				}

				
	        	
	        });
	        mViewPager.setAdapter(mSectionsPagerAdapter);
	        // A limit equal to the page count (3) keeps every page alive, so each fragment keeps
	        // its count while off screen.
	        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
	        mViewPager.setCurrentItem(this.mStartingTab);
		
		}
		
		
		private void updateDescription(int position)
		{
		 String title = mSectionsPagerAdapter.getPageTitle(position).toString();
		 title+=" [";
		 // For example, a followers page holding 12 items gives "Followers [12]".
		 title+=((IListFragment)fragments.get(position)).getItemCount();
		 title+="]";
		 tvHeader.setText(title);
		}
		
		
		public void onEvent(UserListsItemCountChanged ev) 
		{
			int currentTab = mViewPager.getCurrentItem();
			IListFragment senderFragment = (IListFragment)ev.sender;
			// Events from a fragment on another tab are ignored. The IDs are compared without
			// regard to case.
			IListFragment currenetFragment = (IListFragment)fragments.get(currentTab);
			if(senderFragment != null && currenetFragment!= null )
			{
				if(senderFragment.getID().equalsIgnoreCase(currenetFragment.getID()))
				{
				 String title = mSectionsPagerAdapter.getPageTitle(currentTab).toString();
				 title+=" [";
				 title+=ev.itemCount;
				 title+="]";
				 tvHeader.setText(title);
				}
			}
			
		}
		
		public void onHashSelected(View v)
		{
			Intent i = new Intent(this,MainActivity.class);
			// The tapped view must be a TextView; its text is passed to MainActivity as the
			// hashtag filter.
			CharSequence text = ((TextView) v).getText();
			i.putExtra("FILTER_HASH_EXTRA", text);
			startActivity(i);
			
		}
	 
		/**
		 * Implemented by each page's fragment, so the header can name the event's sender and read
		 * the page's item count.
		 */
		public static interface IListFragment
		{
			 String getID();
		     int getItemCount();
		     
		}
		
		@Override
		protected void onStop() {
			
			super.onStop();
			// Paired with the Start report in onStart.
			AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Registered in onCreate, so count events keep arriving while another screen is on top.
			EventBus.getDefault().unregister(this);
		}
}
