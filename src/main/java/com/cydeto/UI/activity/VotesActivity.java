package com.cydeto.UI.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetVotesEvent;
import com.cydeto.Server.Recieve.FrameWithVotes;
import com.cydeto.Server.Recieve.GetVotesResult;
import com.cydeto.Server.Recieve.Cydeto.Frame;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.UI.events.FrameVotesUpdatedEvent;
import com.cydeto.UI.events.VoteTabSwipedEvent;
import com.cydeto.UI.fragments.FrameWithVotesFragment;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the votes for the current cydeto in four filtered tabs. Results are matched by request
 * ID.
 */
public class VotesActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	ArrayList<FrameWithVotesFragment> fragments;
	
	private int currentPage;

	Cydeto currentCydeto;
	HashMap<String, Frame> idToFrameMapping;
	GetVotesResult dataFromServer;
	private PagerTabStrip tabStrip;
	
	private class tabDescription
	{
		public int stringId;
		public String type;
		
		public tabDescription(int stringId, String type)
		{
			this.stringId = stringId;
			this.type = type;
		}
	}
	
	private String mRequestID;

	ArrayList<tabDescription> tabsArrayList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		
		setContentView(R.layout.activity_votes);
		// The cydeto comes from app-wide data and must be set before this activity starts. Its
		// Frames are needed for the mapping below.
		currentCydeto = ((ApplicationHolder) getApplicationContext()).appData.currentCydeto;
		idToFrameMapping = new HashMap<String, Frame>();
		
		// Server results carry only a FrameID. This map joins them back to full Frame objects. A
		// duplicate FrameID keeps the last frame.
		for (Frame f : currentCydeto.Frames) {
			idToFrameMapping.put(f.FrameID, f);
		}

		tabsArrayList = new ArrayList<VotesActivity.tabDescription>();
		
		// The list order is the tab order. Each type string is both the fragment's filter key and
		// the analytics label.
		tabsArrayList.add(new tabDescription(R.string.votes_tab_all, "ALL"));
		tabsArrayList.add(new tabDescription(R.string.votes_tab_friends, "FRIENDS"));
		tabsArrayList.add(new tabDescription(R.string.votes_tab_boys, "BOYS"));
		tabsArrayList.add(new tabDescription(R.string.votes_tab_girls, "GIRLS"));
		
		GetVotesEvent ev = new GetVotesEvent();
		
		// The ID is derived from the cydeto, e.g. CydetoID "42" gives "VOTES_42". Responses with
		// any other ID are ignored.
		mRequestID = "VOTES_" + currentCydeto.CydetoID;
		ev.requestID = mRequestID;
        ev.cydetoID = currentCydeto.CydetoID;
		EventBus.getDefault().post(ev);
		
		// setup the fragments
		fragments = new ArrayList<FrameWithVotesFragment>();
		for (int i = 0; i < tabsArrayList.size(); i++) {
			fragments.add(FrameWithVotesFragment.newInstance(tabsArrayList.get(i).type, this));
		}

		// Create the adapter that will return a fragment for each tab.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// All four tabs stay alive, so each fragment keeps its data between swipes.
		mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// Example label: "Votes BOYS".
				String action = "Votes " + tabsArrayList.get(position).type;
				AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", action, null );
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			
				
				// Posted on every scroll callback, so several times during a single swipe.
				EventBus.getDefault().post(new VoteTabSwipedEvent());
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		tabStrip.setTabIndicatorColorResource(R.color.new_following);
		tabStrip.setDrawFullUnderline(true);
		TextView mLastVsTv = (TextView) tabStrip.getChildAt(1);
		mLastVsTv.setTextColor(getResources().getColor(R.color.new_following));
		
		stratPreVoteIfNeeded();
		
		

}
	
	
	
	private void stratPreVoteIfNeeded()
	{
		SharedPreferences prefs = getSharedPreferences("com.cydeto", MODE_PRIVATE);
		UserHolder user = UserHolder.GetUserFromPref(prefs);
		//check if the user needs to be validated or filled with basic info
		if ((user.BirthDay.length() < 2 || user.Gender == -1 || user.Gender == 3) && (user.TypeOfUser == 0)) {
			Intent intent = new Intent(this, PreVoteActivity.class);
			startActivityForResult(intent, 10);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		getMenuInflater().inflate(R.menu.votes, menu);
			return true;
	}
	


	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
			case 10:
				// The activity stays registered until onDestroy, so the answer to the new request
				// arrives. Any result other than OK closes the activity.
				if(resultCode == RESULT_OK )
				{
					GetVotesEvent ev = new GetVotesEvent();
					mRequestID = "VOTES_" + currentCydeto.CydetoID;
					ev.requestID = mRequestID;
			        ev.cydetoID = currentCydeto.CydetoID;
					EventBus.getDefault().post(ev);
				}
				else
				{
					this.finish();
				}
			break;
		}
		
		
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);

		}

		@Override
		public int getCount() {
			// Show 4 total pages.
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
		
			// The title's index matches the fragments list, since both were built from
			// tabsArrayList.
			return getString(tabsArrayList.get(position).stringId);

		}
	}
	
	public void overflowClose(View v)
	{
		this.finish();
	}
	
	
	
	/**
	 * Stops the visible tab's refresh indicator for every DataRecivedEvent, even before the
	 * request ID is checked.
	 */
	public void onEventMainThread (DataRecivedEvent ev) {

	((FrameWithVotesFragment) mSectionsPagerAdapter.getItem(currentPage)).stopRefresh();

		if (ev.requestID.equalsIgnoreCase(mRequestID)) {

			dataFromServer = (GetVotesResult) ev.data;

		if(dataFromServer !=null)
			for(String key : dataFromServer.VotesFilters.keySet() )
			{
				ArrayList<FrameWithVotes> mapToArray =  dataFromServer.VotesFilters.get(key);
				for(FrameWithVotes fwv : mapToArray)
				{
					// Frame stays null when the FrameID is not in the current cydeto.
					fwv.frame = idToFrameMapping.get(fwv.FrameID);
				}
				
				EventBus.getDefault().post(new FrameVotesUpdatedEvent(key,mapToArray));
				
			}
		}
	}
	
	
	public void onBackButton(View view) {
		onBackPressed();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered from onCreate to here, so answers also arrive after another screen was in
		// front.
		EventBus.getDefault().unregister(this);
	}
	
	public void onInviteClick(View v)
	{
		Intent intent = new Intent(getApplicationContext(), InviteFacebookActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh() 
	{
		
		// Pull-to-refresh resends the same request. The ID is unchanged for the same cydeto, so
		// the response still matches.
		GetVotesEvent ev = new GetVotesEvent();
		mRequestID = "VOTES_" + currentCydeto.CydetoID;
		ev.requestID = mRequestID;
        ev.cydetoID = currentCydeto.CydetoID;
		EventBus.getDefault().post(ev);
	}
}
