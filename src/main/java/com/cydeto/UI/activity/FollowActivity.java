/*
 * Shows a list of users, followers or following, for a given user. onCreate reads the token and
 * user ID from the shared "com.cydeto" preferences, and the list type and target user from the
 * intent. It then starts threadGetFollowList, which runs the blocking server call on a new thread
 * and stores the reply in the shared field status. FollowRunnable is posted to a main-thread
 * Handler to read status, and either fills the list through handleFollows, retries, or shows an
 * error. Back navigation finishes the screen with a right-push animation.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Server.Recieve.UsersListResult;
import com.cydeto.Server.Send.GetUsersListByType;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.DialogLoader;
import com.cydeto.adapters.FollowAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class FollowActivity extends Activity {
	private ArrayList<UserBasicInfo> follow_array_list = new ArrayList<UserBasicInfo>();
	private GetUsersListByType get_users_list_by_type;
	private ListView lv_follow_list;
	/**
	 * Written by the background thread and read by FollowRunnable on the main thread after the
	 * handler post.
	 */
	private UsersListResult status;
	private FollowAdapter follow_adapter;
	private SharedPreferences shared_preferences;
	private DialogLoader dialog_loader;
	private TextView tv_follow_header;
	/**
	 * Counts failed attempts for the whole life of the activity. It is only ever incremented.
	 */
	private int retries;

	/**
	 * Created during construction on the main thread, so everything posted to it runs on the UI
	 * thread, where the views can be touched.
	 */
	final Handler myHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);

		shared_preferences = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);

		dialog_loader = new DialogLoader(this);
		getViewsByIds();
		getFollowList();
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getFollowList() {
		Bundle bundle = getIntent().getExtras();

		get_users_list_by_type = new GetUsersListByType();

		// A missing token or user ID is sent as "" instead of null.
		get_users_list_by_type.Token = shared_preferences.getString("com.cydeto.Token", "");
		get_users_list_by_type.UserID = shared_preferences.getString("com.cydeto.UserID", "");
		// The caller must supply "Follow type" as an int that matches an ordinal of
		// Constant.UsersListType, and "UserID" as the user to list.
		get_users_list_by_type.TypeOfList = bundle.getInt("Follow type");
		get_users_list_by_type.UserIDToPerformActionOn = bundle.getString("UserID");

		threadGetFollowList(get_users_list_by_type);
	}

	private void handleFollows(UserBasicInfo[] usersInfo) {
		// Replaces the list on each success, so the header count is always the size of this reply.
		follow_array_list = new ArrayList<UserBasicInfo>(Arrays.asList(usersInfo));
		String followMessageHeader = "";
			// The header text is chosen by comparing the type with enum ordinals. Any other value
			// leaves only the count, such as " [5]".
			if (get_users_list_by_type.TypeOfList == Constant.UsersListType.Followers.ordinal())
				followMessageHeader = getString(R.string.followers);
			else if (get_users_list_by_type.TypeOfList == Constant.UsersListType.Following.ordinal())
				followMessageHeader = getString(R.string.following);

		// With 12 users the header ends in " [12]" after the followers or following string.
		tv_follow_header.setText(followMessageHeader + " [" + follow_array_list.size() + "]");
		follow_adapter = new FollowAdapter(this, R.layout.row_follow_listview, follow_array_list);
		lv_follow_list.setAdapter(follow_adapter);
		follow_adapter.notifyDataSetChanged();
	}

	private void getViewsByIds() {
		lv_follow_list = (ListView) findViewById(R.id.lv_follow_list);
		tv_follow_header = (TextView) findViewById(R.id.tv_follow_header);
	}

	public void onfollowBack(View v) {
		finish();
		// The animation override comes after finish so the closing screen leaves with the
		// right-push animation. onBackPressed does the same thing for the system back key.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void threadGetFollowList(final GetUsersListByType obj) {
		// The loader is shown on the calling main thread before the request starts, and
		// FollowRunnable hides it on every path.
		dialog_loader.showLoader();
		Thread thread = new Thread() {
			@Override
			public void run() {
				ServerAPI server_api = ServerAPI.getInstance();
				// This call blocks, which is why it runs on its own thread and not on the UI
				// thread.
				status = server_api.getUsersListByType(obj);
				// The result is handed back through the main-thread handler, since handleFollows
				// changes views.
				myHandler.post(new FollowRunnable());
			};
		};
		thread.start();
	}

	class FollowRunnable implements Runnable {
		@Override
		public void run() {
			// Retry the request while no result has come back, a second later and three tries in
			// all, unless the screen is closing
			if (null != status && null != status.Result) {
				// Only "Success" fills the list. Any other result hides the loader, tells the user
				// and sends no new request.
				if (status.Result.equals("Success")) {
					handleFollows(status.UsersInfo);
					dialog_loader.hideLoader();
				} else {
					dialog_loader.hideLoader();
					Toast.makeText(FollowActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
				}
			} else if (++retries < 3) {
				// Each try shows its own loader.
				dialog_loader.hideLoader();
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							threadGetFollowList(get_users_list_by_type);
					}
				}, 1000);
			} else {
				dialog_loader.hideLoader();
				Toast.makeText(FollowActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
}
