/*
 * Shows two lists, suggested users and suggested hashtags, built from the static arrays
 * suggest_users and suggest_hashtags. Those arrays must be assigned before the activity starts,
 * since onCreate reads them once. onCreate finds the two ListViews first, then builds an adapter
 * for each list. Approve returns RESULT_OK to the caller, while back, by button or key, sets
 * MainActivity.return_with_result_explore and finishes with a slide-right animation.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.cydeto.R;
import com.cydeto.Server.Recieve.HashTagWithRelStatus;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Utils.WhBaseActivity;
import com.cydeto.adapters.FollowAdapter;
import com.cydeto.adapters.SearchHashTagAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Class SuggestActivity.<br>
 * Handles the screen of suggested users
 * and hashtags.
 * 
 */
public class SuggestActivity extends WhBaseActivity {

	/** The suggest_users_adapter. */
	private FollowAdapter suggest_users_adapter;

	/** The suggest_hashtags_adapter. */
	private SearchHashTagAdapter suggest_hashtags_adapter;

	/** The lv_suggest_users. */
	private ListView lv_suggest_users;

	/** The lv_suggest_hashtag. */
	private ListView lv_suggest_hashtag;

	final Handler myHandler = new Handler();

	/**
	 * Read only in onCreate. A null array makes Arrays.asList throw, and that exception is caught,
	 * so the user list is left without an adapter.
	 */
	public static UserBasicInfo[] suggest_users;
	
	/**
	 * Must be non-null when the activity is created, because the loop in handleSuggestHashtags
	 * reads its length outside any try.
	 */
	public static String[] suggest_hashtags;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);

		// Must run before both handlers, which set adapters on the ListView fields assigned here.
		getViewsByIds();

		handleSuggestUsers(suggest_users);

		handleSuggestHashtags(suggest_hashtags);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	public void onInvite(View v) {

		startActivity(new Intent(this, InviteFacebookActivity.class));

	}

	public void onAprove(View v) {
		// The empty Intent carries no data, so the caller only sees RESULT_OK. The back paths
		// never call setResult, so they report the default canceled result.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	public void onBack(View v) {
		MainActivity.return_with_result_explore = true;
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so this finish is what closes the screen.
		MainActivity.return_with_result_explore = true;
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void onHashSelected(View v)
	{
		
	}
	
	
	private void handleSuggestUsers(UserBasicInfo[] users) {
		try {
			// Arrays.asList alone gives a fixed-size list backed by the static array, so it is
			// copied into a resizable ArrayList for the adapter.
			ArrayList<UserBasicInfo> array_list_users = new ArrayList<UserBasicInfo>(Arrays.asList(users));
			suggest_users_adapter = new FollowAdapter(this, R.layout.row_follow_listview,
					array_list_users);
			lv_suggest_users.setAdapter(suggest_users_adapter);
			suggest_users_adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleSuggestHashtags(String[] hashtags) {

		ArrayList<HashTagWithRelStatus> array_hashtag = new ArrayList<HashTagWithRelStatus>();

		for (int i = 0; i < hashtags.length; i++) {
			// Each hashtag string becomes one row object with status 0, so two tags give two rows.
			HashTagWithRelStatus hash_obj = new HashTagWithRelStatus();
			hash_obj.Description = hashtags[i];
			hash_obj.StatusBetweenUserAndHashTag = 0;
			array_hashtag.add(hash_obj);
		}

		suggest_hashtags_adapter = new SearchHashTagAdapter(this,
				R.layout.row_hashtag_listview, array_hashtag);
		lv_suggest_hashtag.setClickable(false);
		lv_suggest_hashtag.setAdapter(suggest_hashtags_adapter);
		suggest_hashtags_adapter.notifyDataSetChanged();
	}

	/**
	 * Gets the view by ids.
	 * 
	 * @return void
	 */
	private void getViewsByIds() {
		lv_suggest_users = (ListView) findViewById(R.id.lv_suggest_users);
		lv_suggest_hashtag = (ListView) findViewById(R.id.lv_suggest_hashtag);
	}

}
