/*
 * Shows one user's profile: a header with picture, cover, counts and bio, a paged list of that
 * user's sent or received posts, and follow, unfollow and report actions. onCreate decides whether
 * the screen is the signed-in user's own profile and takes a user id from the intent, or a user
 * name from a deep-link path, sending an unconnected user to login first. It then either paints
 * the static user_header and starts the profile and list requests, or fetches the profile first
 * through getDataIntoViews. Every server call runs on a plain background thread and hands its
 * answer back to the main thread through runOnUiThread or myHandler, to SendRunnable,
 * FollowRunnable or CydetoRunnable, which update the shared fields profile, status and the two
 * post lists. Scrolling to the end asks for the next page, guarded by lock_server_request; on the
 * own profile onStop writes the profile to shared preferences and getUserWhichits reads it back as
 * a cache on the next open.
 */
package com.cydeto.UI.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeto.Constant;
import com.cydeto.Models.ShareAppItem;
import com.cydeto.R;
import com.cydeto.Server.Events.BaseEvent;
import com.cydeto.Server.Events.GetUserInfoEvent;
import com.cydeto.Server.Recieve.Notification;
import com.cydeto.Server.Recieve.ProfileRecieved;
import com.cydeto.Server.Recieve.StatusBetweenUsersResult;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.WhichitsForUser;
import com.cydeto.Server.Send.GetProfileObj;
import com.cydeto.Server.Send.GetWhichitsListForUser;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.login.LoginActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.ShareUtil;
import com.cydeto.Utils.UrlToView;
import com.cydeto.Utils.UserUtility;
import com.cydeto.Utils.WhBaseActivity2;
import com.cydeto.adapters.ProfileSentAdapterRecycler;
import com.cydeto.adapters.ShareAppAdapter;
import com.cydeto.service.NotificationDataManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity is itself the listener for pull-to-refresh, app bar offset changes and all header
 * clicks, so each of those ends up in onRefresh, onOffsetChanged or onClick below.
 */
public class UserActivity extends WhBaseActivity2 implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener, View.OnClickListener{

	/**
	 * Which tab is shown and which list the next page request asks for; onCreate switches it to
	 * RECEIVED_LIST for the own profile, and onClick switches it between tabs.
	 */
	private int sent_or_received = ServerAPI.SENT_LIST;

	private ImageButton ib_sent_button;
	private ImageButton ib_received_button;
	private SwipeRefreshLayout l_swipe_layout;
	private Context mContext;
	private ImageView iv_user_image;
	private TextView tv_user_bio, tv_user_name, tv_user_location;
	private ImageButton tv_profile_website, ib_settings, ib_phone;
	private TextView tv_profile_following, tv_profile_followers,
	tv_profile_cydeto_num, tv_profile_hashtag_num;
	private ImageView iv_cover;
	private CollapsingToolbarLayout l_collapse_layout;
	private Toolbar toolBar;
	private LinearLayout l_header_rs;
	private SharedPreferences shared_preferences;
	private RecyclerView lv_user_whichits;
	/**
	 * onCreate sets it false and onRefresh sets it true; once true, getUserWhichits stops painting
	 * the cached own profile from preferences.
	 */
	private boolean isRefresh =false;

	/**
	 * user_id comes from the "UserID" intent extra, or from the server profile in setDataOnViews;
	 * userName is set only from a deep-link path.
	 */
	private String user_id, userName;

	private LinearLayoutManager mLayoutManager;
	/**
	 * Scroll metrics written by the scroll listener in handleClicksAndSwipes to detect the end of
	 * the list.
	 */
	private int visibleItemCount;
	private int totalItemCount;
	private int pastVisiblesItems;
	/**
	 * Set when the end of the list triggers a page request and cleared when a non-empty page
	 * arrives or on any tap handled in onClick; an empty page leaves it set, so scrolling asks no
	 * more until such a tap.
	 */
	private boolean lock_server_request;
	/** Tries of the page request in flight; each new request starts again from none. */
	private int list_retries;

	/**
	 * The last page request; retry sends this same object again, so a retry keeps the same paging
	 * cursor.
	 */
	private GetWhichitsListForUser get_whichits_list_user;
	/**
	 * Kept so SendRunnable can send the same profile request again.
	 */
	private GetProfileObj get_profile_obj;
	/**
	 * Kept so FollowRunnable can send the same action again.
	 */
	private PerformActionOnUserObj perform_action_on_user;

	/**
	 * The adapter shows one of these two lists at a time, switched with setList in onClick;
	 * CydetoRunnable fills whichever list a page was asked for.
	 */
	private ArrayList<Cydeto> received_arraylist;
	private ArrayList<Cydeto> sent_arraylist;

	private ImageView iv_empty_image;
	private TextView tv_empty_text;
	private Button bt_find_friends;
	private Button bt_find_fb_friends;
	private Button bt_create_wh;
	private ImageButton bt_user_follow;


	private ServerAPI server = ServerAPI.getInstance();
	/**
	 * The answer to the last follow, unfollow or report request, written on the worker thread and
	 * read in FollowRunnable on the main thread.
	 */
	private StatusBetweenUsersResult status;
	private ApplicationHolder application;
	private AppBarLayout l_appbar_layout;
	/**
	 * Ordinal of Constant.UserAction that the next sendFollowStatus sends; setFollowButtonStatus
	 * and the menu items change it.
	 */
	private int user_action = Constant.UserAction.Follow.ordinal();
	private ProfileSentAdapterRecycler profile_adapter;
	/**
	 * True while the login screen opened for a deep link is up; onCreate then sends no request
	 * until onActivityResult.
	 */
	private boolean needLogin = false;
	private boolean isProfile;

	/**
	 * Created with the activity on the main thread, so every Runnable posted to it runs on the
	 * main thread and may touch views.
	 */
	final Handler myHandler = new Handler();
	private UserHolder holder;
	/**
	 * Saved from onCreateOptionsMenu so setMenu can toggle items; while it is null setMenu does
	 * nothing.
	 */
	private Menu menu;
	/**
	 * Values for the START_TAB extra that displayUserLists passes to UserListsActivity.
	 */
	private static final int FOLLOWING = 0;
	private static final int FOLLOWER = 1;
	private static final int HASHATAG = 2;

	/**
	 * The loaded profile, null until a server answer or the own-profile cache fills it; written
	 * from worker threads.
	 */
	private ProfileRecieved profile;
	/**
	 * This is static: the opening screen fills it through FillUserHeader, so it holds the last user
	 * about to be shown, whoever that was. It is read as a fallback when profile is null.
	 */
	public static ProfileRecieved user_header = new ProfileRecieved();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before getViewsID looks up its views.
		setContentView(R.layout.activity_new_user);
		mContext = this;
		isRefresh = false;
		application = (ApplicationHolder)getApplicationContext();
		shared_preferences = this.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);

		// Absent for a deep link, which carries a user name in its path instead.
		user_id = getIntent().getStringExtra("UserID");
		// The signed-in user, read from the same preferences the requests take their credentials
		// from.
		holder = UserHolder.GetUserFromPref(shared_preferences);
		// When true, the user_header painting is skipped and the profile is fetched from the
		// server first.
		boolean start_from_notification = getIntent().getBooleanExtra("START_NOTIFICATION", false);


		// Own profile when the signed-in id or name matches, ignoring case; equalsIgnoreCase with
		// a null argument gives false.
		isProfile = (holder.UserID.equalsIgnoreCase(user_id) || holder.UserName.equalsIgnoreCase(userName));
		//Check if got user Name - for deep link when no user id is there
		if(user_id == null){
			// From here on user_id is never null, so the requests below always carry some id.
			user_id = "";
			if(getIntent().getData()!=null && getIntent().getData().getPath()!=null){
				String uri = getIntent().getData().toString();
				if(!StringUtils.isEmpty(uri)){
					try{
						String[] uri_arr = uri.split("/");
						// Falls back to the second path part when no users segment is found
						int name_index = 1;
						// Example: "a/users/@bob" splits into "a", "users", "@bob"; "users" is at
						// index 1, so name_index becomes 2 and userName becomes "bob". "users" is
						// matched in any case, "usertoshow" exactly.
						for (int i = 0; i < uri_arr.length; i++) {
							if(uri_arr[i].toLowerCase().equals("users") || uri_arr[i].equals("usertoshow")){
								name_index = i+1;
								break;
							}
						}
						// If the users segment is the last part, the index runs past the array;
						// the catch below swallows that and userName stays null.
						userName = uri_arr[name_index].replace("@", "");

						//Need to open login activity on current activity result, without sending requests. 
						if(!UserHolder.GetUserFromPref(shared_preferences).IsUserConnected){
							Intent loginIntent = new Intent(this, LoginActivity.class);
							// Request code 10; onActivityResult closes the screen unless login
							// returns RESULT_OK, and otherwise fetches the profile.
							startActivityForResult(loginIntent, 10);
							needLogin = true;
						}
						else{
							// A connected user from a deep link takes the fetch-first path, so the
							// profile is looked up by the name just parsed.
							start_from_notification = true;
						}	
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		// Runs after isProfile is known, because getViewsID hides the settings button on other
		// users' profiles.
		getViewsID();
		if (isProfile) {
			user_id = application.getUserID();
			l_header_rs.setVisibility(View.VISIBLE);
			bt_user_follow.setVisibility(View.INVISIBLE);
			ib_received_button.setImageResource(R.drawable.recieved_tap);
			ib_sent_button.setImageResource(R.drawable.send);
			// The own profile opens on the received tab, with the tab images set to match.
			sent_or_received = ServerAPI.RECEIVED_LIST;
		}
		sent_arraylist = new ArrayList<Cydeto>(Arrays.asList(new Cydeto[0]));
		received_arraylist = new ArrayList<Cydeto>(Arrays.asList(new Cydeto[0]));
		// The adapter starts on the list that matches sent_or_received, which later page requests
		// fill.
		profile_adapter = new ProfileSentAdapterRecycler(this, R.layout.row_profile_sent_listview, isProfile? received_arraylist : sent_arraylist, null);
		lv_user_whichits.setAdapter(profile_adapter);
		try{
			// Clears any pending Following notification for this user; a NullPointerException here
			// closes the screen.
			NotificationDataManager.getInstance(this).cancelNotification(Notification.getIdFromParams(user_id, Constant.NotificationType.Following));
		}
		catch(NullPointerException e){
			e.printStackTrace();
			finish();
		}
		// Normal path: paint the header the opening screen filled, then fetch the profile and the
		// first page and wire the clicks. Otherwise the profile is fetched first and
		// getDataIntoViews wires the clicks when it arrives; with needLogin nothing starts until
		// onActivityResult.
		if(!start_from_notification && !needLogin){
			setDataOnViews(user_header);
			getUserWhichits();
			getWhichitsList();
			handleClicksAndSwipes();
		}
		else{
			if(!needLogin){
				getDataIntoViews();
			}
		}

	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled login, closes the screen.
		if(resultCode != RESULT_OK){
			finish();
		}
		else{
			getDataIntoViews();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(UserActivity.this, AnalyticTracking.ActivityStat.Stop);

		if(!isProfile){
			return;
		}
		try{
			shared_preferences.edit().putString("com.cydeto.user.FullName", profile.FullName).commit();
			shared_preferences.edit().putString("com.cydeto.user.UserName", profile.UserName).commit();
			shared_preferences.edit().putString("com.cydeto.user.ProfilePictureUrl", profile.ProfilePictureUrl).commit();
			shared_preferences.edit().putString("com.cydeto.user.SmallProfilePictureUrl", profile.SmallProfilePictureUrl).commit();
			shared_preferences.edit().putString("com.cydeto.user.ProfileCoverUrl", profile.AndroidCoverPhotoUrl).commit();
			shared_preferences.edit().putString("com.cydeto.user.Bio", profile.Bio).commit();
			shared_preferences.edit().putString("com.cydeto.user.Website", profile.Website).commit();
			shared_preferences.edit().putInt("com.cydeto.user.NumOfFollowers", profile.NumOfFollowers).commit();
			shared_preferences.edit().putInt("com.cydeto.user.NumOfFollowing", profile.NumOfFollowing).commit();
			shared_preferences.edit().putString("com.cydeto.user.Location", profile.Location).commit();
			shared_preferences.edit().putInt("com.cydeto.user.NumOfSent", profile.NumOfSent).commit();
			shared_preferences.edit().putInt("com.cydeto.user.NumOfReceived", profile.NumOfReceived).commit();
			shared_preferences.edit().putInt("com.cydeto.user.NumOfHashTags", profile.NumOfHashTags).commit();
			shared_preferences.edit().putString("com.cydeto.user.BirthDay", profile.Birthday).commit();
			shared_preferences.edit().putString("com.cydeto.user.GenderStr", profile.Gender).commit();
		}catch(Exception e){
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Returning false keeps the options menu hidden on the own profile.
		if(isProfile){
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(UserActivity.this, AnalyticTracking.ActivityStat.Start);
	}

	/**
	 * Posts a hashtag-list prefetch request on the default EventBus, keyed "hashtags_" plus the
	 * user id; it is the only event queued, and setDataOnViews posts it on every paint.
	 */
	public static void prefetchUserLists(final String userID){
		ArrayList<GetUserInfoEvent> events = new ArrayList<GetUserInfoEvent>();
		final GetUserInfoEvent hashtagsEvent = new GetUserInfoEvent(BaseEvent.PREFETCH_PUT, "hashtags_" + userID, userID,
				GetUserInfoEvent.UserInfoType.HashTags);
		events.add(hashtagsEvent);
		for (final GetUserInfoEvent event : events) {
			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Builds the action request from the stored credentials, empty when missing, the shown user_id
	 * and the current user_action.
	 */
	private void sendFollowStatus(){
		perform_action_on_user = new PerformActionOnUserObj();
		perform_action_on_user.UserID = (shared_preferences.getString("com.cydeto.UserID", ""));
		perform_action_on_user.Token = (shared_preferences.getString("com.cydeto.Token", ""));
		perform_action_on_user.UserIDToPerformActionOn = user_id;
		perform_action_on_user.ActionToPerform = user_action;

		threadSendFollowRequest(perform_action_on_user);
	}

	/**
	 * The server call and the following-list update both run on the worker thread; a null answer
	 * only shows a toast, any other answer goes to FollowRunnable on the main thread.
	 */
	private void threadSendFollowRequest(final PerformActionOnUserObj obj){
		new Thread(){
			public void run(){
				//send follow request
				status = ServerAPI.getInstance().performActionOnUser(obj);
				//update list follower / following
				UserUtility.getInstance(application).updateFollowingList();
				if (status == null) {
					try{
						UserActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mContext, mContext.
										getString(R.string.server_error_connection),
										Toast.LENGTH_LONG).show();
							}
						});
					}
					catch(Exception e){
						e.printStackTrace();
					}
					return;
				}

				myHandler.post(new FollowRunnable());

			}
		}.start();
	}

	/**
	 * This reads counts from the loaded profile or, until it arrives, from the header the opening
	 * screen filled.
	 */
	private void displayUserLists(final int start_display){
		final ProfileRecieved shown = profile != null ? profile : user_header;
		// Example: tapping the followers count passes START_TAB 1 (FOLLOWER) together with the
		// follower and following counts and the hashtag count.
		final Intent followers_following_intent = new Intent(this, UserListsActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putString("USER_ID", user_id);
		bundle.putInt("START_TAB", start_display);

		bundle.putInt("NFOLLOWING", shown.NumOfFollowing);
		bundle.putInt("NFOLLOWER", shown.NumOfFollowers);
		bundle.putInt("TAGS",shown.NumOfHashTags);

		bundle.putBoolean("ISPROFILE", isProfile);
		followers_following_intent.putExtras(bundle);
		startActivity(followers_following_intent);
		// Slide-in animation for the lists screen.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_new_user, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		// Unfollow from the menu sends right away, without a confirmation.
		if (id == R.id.action_unfollow) {
			user_action = Constant.UserAction.Unfollow.ordinal();
			sendFollowStatus();
			return true;
		}
		else if(id == R.id.action_report){
			// Report asks for confirmation first; user_action becomes Report only when the user
			// agrees.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Are you sure you want to report this user?");
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					user_action  = Constant.UserAction.Report.ordinal();
					sendFollowStatus();
					dialog.dismiss();
				}
			});
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = alert.create();
			dialog.show();
			return true;
		}
		else if(id == R.id.refresh){
			// Refresh then falls through to the superclass, whose result is returned.
			onRefresh();
		}

		return super.onOptionsItemSelected(item);
	}

	private void getViewsID(){
		toolBar = (Toolbar) findViewById(R.id.toolbar);
		toolBar.setNavigationContentDescription("up");
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		l_collapse_layout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		l_appbar_layout = (AppBarLayout) findViewById(R.id.app_bar_layout);
		// The minimum height is raised only on API 21 exactly.
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
			l_collapse_layout.setMinimumHeight(300);	
		}

		l_swipe_layout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
		l_swipe_layout.setOnRefreshListener(this);

		l_header_rs = (LinearLayout) findViewById(R.id.ll_profile_sent_recieved);
		// Pull-to-refresh starts disabled; onOffsetChanged enables it only when the app bar is
		// fully expanded.
		l_swipe_layout.setEnabled(false);

		iv_empty_image = (ImageView) findViewById(R.id.empty_state_image);
		tv_empty_text =(TextView) findViewById(R.id.empty_state_message);

		bt_find_friends = (Button) findViewById(R.id.bt_invite_friends_main);
		bt_find_fb_friends = (Button) findViewById(R.id.bt_find_fb_friends);
		bt_create_wh = (Button) findViewById(R.id.bt_create_wh);
		ib_settings = (ImageButton) findViewById(R.id.ib_refresh);

		// The edit-profile button shows only on the own profile.
		if(!isProfile) ib_settings.setVisibility(View.GONE);

		ib_sent_button = (ImageButton) findViewById(R.id.bt_header_sent);
		ib_received_button = (ImageButton) findViewById(R.id.bt_header_recieved);

		lv_user_whichits = (RecyclerView) findViewById(R.id.lv_user_whichits);
		mLayoutManager = new LinearLayoutManager(this);
		lv_user_whichits.setLayoutManager(mLayoutManager);

		bt_user_follow = (ImageButton) findViewById(R.id.bt_user_follow);
		iv_user_image = (ImageView) findViewById(R.id.iv_profile_pic);
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		tv_profile_following = (TextView) findViewById(R.id.tv_profile_following);
		tv_profile_followers = (TextView) findViewById(R.id.tv_profile_followers);
		tv_user_bio = (TextView) findViewById(R.id.tv_profile_bio);
		tv_user_location = (TextView) findViewById(R.id.tv_profile_location);
		tv_user_name = (TextView) findViewById(R.id.tv_profile_name);
		tv_profile_website = (ImageButton) findViewById(R.id.tv_profile_website);
		ib_phone = (ImageButton) findViewById(R.id.tv_profile_phone);
		tv_profile_cydeto_num = (TextView) findViewById(R.id.tv_profile_cydeto_num);
		tv_profile_hashtag_num = (TextView) findViewById(R.id.tv_profile_hashtag_num);

	}

	/**
	 * Picks the empty-state views from the counts in the given profile for the current tab; a null
	 * profile only shows a toast. With a non-zero count it hides the empty views but leaves the
	 * list's visibility alone; onClick is what shows the list again.
	 */
	private void setEmptyState(final ProfileRecieved result, final int image){

		Log.d("EmptyState", "Empty");

		if(result == null){
			Toast.makeText(this, getApplicationContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}

		// Example: on the received tab with NumOfReceived 0 the list is hidden and the invite
		// buttons appear instead.
		if(sent_or_received == ServerAPI.RECEIVED_LIST && result.NumOfReceived == 0){



			lv_user_whichits.setVisibility(View.GONE);
			l_swipe_layout.setRefreshing(false);

			iv_empty_image.setImageDrawable(getResources().getDrawable(R.drawable.empty_state_received_whichits));
			iv_empty_image.setVisibility(View.VISIBLE);
			tv_empty_text.setText(getString(R.string.empty_received_text));
			tv_empty_text.setVisibility(View.VISIBLE);
			bt_find_fb_friends.setVisibility(View.VISIBLE);
			bt_find_friends.setVisibility(View.VISIBLE);
			bt_create_wh.setVisibility(View.GONE);


		}
		else if(sent_or_received == ServerAPI.SENT_LIST && result.NumOfSent == 0){

			lv_user_whichits.setVisibility(View.GONE);
			l_swipe_layout.setRefreshing(false);

			iv_empty_image.setImageDrawable(getResources().getDrawable(R.drawable.empty_state_sent_whichits));
			iv_empty_image.setVisibility(View.VISIBLE);

			if(isProfile){
				tv_empty_text.setText(getString(R.string.empty_sent_text));
				tv_empty_text.setVisibility(View.VISIBLE);			
				bt_find_fb_friends.setVisibility(View.GONE);
				bt_find_friends.setVisibility(View.GONE);
				// onClick compares the button text with this exact string to choose InputActivity
				// over SearchActivity, so both places must change together.
				bt_create_wh.setText("Create your first Cydeto");
				bt_create_wh.setVisibility(View.VISIBLE);
			}
			else{
				tv_empty_text.setText(getString(R.string.empty_sent_user_text));
				tv_empty_text.setVisibility(View.VISIBLE);
				bt_find_fb_friends.setVisibility(View.GONE);
				bt_find_friends.setVisibility(View.GONE);
				bt_create_wh.setVisibility(View.GONE);
			}

		}
		else{
			iv_empty_image.setVisibility(View.GONE);
			tv_empty_text.setVisibility(View.GONE);
			bt_find_fb_friends.setVisibility(View.GONE);
			bt_find_friends.setVisibility(View.GONE);
			bt_create_wh.setVisibility(View.GONE);
		}
	}

	/**
	 * Paints the header from a profile; a null profile only shows a toast. For another user's
	 * profile it also takes the server's UserID, so later requests use the id even when the screen
	 * was reached by name.
	 */
	private void setDataOnViews(final ProfileRecieved result){
		if(result == null){
			Toast.makeText(UserActivity.this, getApplicationContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}

		//Save the users ID from server, in case user got here by search.
		if(!isProfile){
			user_id = result.UserID;
		}

		//Download user's hashtag list:
		prefetchUserLists(result.UserID);

		UrlToView urlToView = new UrlToView(this);
		// A null or empty URL shows the default avatar.
		if(result.SmallProfilePictureUrl != null && result.SmallProfilePictureUrl.length() > 0){
			urlToView.setImageOnImageView(result.SmallProfilePictureUrl, iv_user_image, false);
		}
		else{
			iv_user_image.setImageResource(R.drawable.user_avatar);
		}

		//Set cover
		if(result.AndroidCoverPhotoUrl != null && result.AndroidCoverPhotoUrl.length() > 0){
			application.picasso.load(result.AndroidCoverPhotoUrl).into(iv_cover);
		}
		else{
			iv_cover.setImageResource(R.drawable.cover_android);
		}



		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Count and label sit on two lines, for example 12 gives "12", a newline, then the
		// following label.
		tv_profile_following.setText(result.NumOfFollowing+"\n"+ getString(R.string.following));
		tv_profile_followers.setText(result.NumOfFollowers+"\n"+ getString(R.string.followers));

		if(result.Bio != null && !result.Bio.isEmpty()){
			tv_user_bio.setText(result.Bio);
			tv_user_bio.setVisibility(View.VISIBLE);
		}
		else{
			tv_user_bio.setVisibility(View.GONE);
		}

		// make links, e-mails, phone numbers and addresses in the bio clickable
		Linkify.addLinks(tv_user_bio, Linkify.ALL);
		tv_user_bio.setLinkTextColor(Color.parseColor("#FFFFFF"));

		if(result.Website != null && !result.Website.isEmpty()){
			tv_profile_website.setVisibility(View.VISIBLE);
		}
		else{
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			tv_profile_website.setVisibility(View.INVISIBLE);
		}
		
		if(result.PhoneNumber != null && !result.PhoneNumber.isEmpty()){
			ib_phone.setVisibility(View.VISIBLE);
		}
		
		

		tv_user_name.setText(result.FullName);
		// On API 16 the collapsing title is not set; the name still shows in tv_user_name.
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN){
			l_collapse_layout.setTitle(result.FullName);
		}
		tv_user_location.setText(result.Location);

		tv_profile_cydeto_num.setText(result.NumOfSent+"\n"+"whichits");
		tv_profile_hashtag_num.setText(result.NumOfHashTags+"\n"+"#");

		// The relationship status decides the follow button image, the next user_action and the
		// menu items.
		setFollowButtonStatus(result.StatusBetweenUsers);

	}

	/**
	 * Unfollow shows for a followed user and Report for everyone else; both are swapped together.
	 */
	private void setMenu(final boolean isSelected){
		if(menu!=null){
			menu.findItem(R.id.action_unfollow).setVisible(isSelected);
			menu.findItem(R.id.action_report).setVisible(!isSelected);
		}
	}
	/**
	 * Following maps to Unfollow and Private to Follow; Blocked maps to UnBlock with no image
	 * change, and Requested only stops clicks. Friends changes the image and keeps the action,
	 * because onClick opens InputActivity for friends instead of sending. The button is enabled
	 * again at the end, undoing the disable onClick applies while a request is out.
	 */
	private void setFollowButtonStatus(final int status){
		// A user who follows this one (Followed) can be followed back, as a stranger can.
		if(status == Constant.RelationshipStatus.Strangers.ordinal() || status == Constant.RelationshipStatus.Followed.ordinal()){
			bt_user_follow.setImageResource(R.drawable.user_screen_follow_button_selector);
			user_action = Constant.UserAction.Follow.ordinal();
			setMenu(false);
		}
		else if(status == Constant.RelationshipStatus.Following.ordinal()){
			bt_user_follow.setImageResource(R.drawable.user_following_button_selector);
			user_action = Constant.UserAction.Unfollow.ordinal();
			setMenu(true);
		}
		else if(status == Constant.RelationshipStatus.Blocked.ordinal()){
			user_action = Constant.UserAction.UnBlock.ordinal();
		}
		else if(status == Constant.RelationshipStatus.Requested.ordinal()){
			bt_user_follow.setClickable(false);
		}
		else if(status == Constant.RelationshipStatus.Friends.ordinal()){
			bt_user_follow.setImageResource(R.drawable.user_friends_button_selector);
			setMenu(true);
		}
		else if(status == Constant.RelationshipStatus.Error.ordinal()){
		}
		else if(status == Constant.RelationshipStatus.MySelf.ordinal()){

		}
		else if (status == Constant.RelationshipStatus.Private.ordinal()){
			user_action = Constant.UserAction.Follow.ordinal();
		}
		bt_user_follow.setEnabled(true);
	}


	/**
	 * This request carries both the id and the name, so a deep link that only has a name can still
	 * be resolved. profile is assigned on the worker thread and read on the UI thread.
	 */
	private void getDataIntoViews() {
		final GetProfileObj getUserData = new GetProfileObj();
		getUserData.UserID = (shared_preferences.getString("com.cydeto.UserID", ""));
		getUserData.Token = (shared_preferences.getString("com.cydeto.Token", ""));
		getUserData.UserIDToPerformActionOn = user_id;
		getUserData.UserNameToPerformActionOn = userName;

		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				profile = ServerAPI.getInstance().getUserProfile(getUserData);
				UserActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// On success the header is painted, the first page is requested and the
						// clicks are wired, so on this path the buttons respond only after the
						// profile arrives.
						if(profile == null){
							Toast.makeText(mContext, mContext.getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
							return;
						}
						setDataOnViews(profile);
						getWhichitsList();
						handleClicksAndSwipes();
					}
				});
			}
		});
		thread.start();

	}

	private void setRecievedList(final Cydeto[] recieved_array){
		final ArrayList<Cydeto> temp_list = new ArrayList<Cydeto>(Arrays.asList(recieved_array));
	}

	/**
	 * For the own profile, before any refresh, the profile saved by onStop is painted at once;
	 * missing keys give empty strings and zero counts. A fresh profile is then always requested by
	 * id alone.
	 */
	private void getUserWhichits() {
		
		if(isProfile && !isRefresh){
			//Get Cached user from shared prefs to avoid loading:
			profile = new ProfileRecieved();
			
			profile.FullName = shared_preferences.getString("com.cydeto.user.FullName",""); 
			profile.UserName = shared_preferences.getString("com.cydeto.user.UserName",""); 
			profile.SmallProfilePictureUrl = shared_preferences.getString("com.cydeto.user.SmallProfilePictureUrl",""); 
			profile.ProfilePictureUrl = shared_preferences.getString("com.cydeto.user.ProfilePictureUrl",""); 
			profile.AndroidCoverPhotoUrl = shared_preferences.getString("com.cydeto.user.ProfileCoverUrl",""); 
			profile.Website = shared_preferences.getString("com.cydeto.user.Website",""); 
			profile.Bio = shared_preferences.getString("com.cydeto.user.Bio",""); 
			profile.NumOfFollowers = shared_preferences.getInt("com.cydeto.user.NumOfFollowers",0); 
			profile.NumOfFollowing = shared_preferences.getInt("com.cydeto.user.NumOfFollowing",0); 
			profile.Location = shared_preferences.getString("com.cydeto.user.Location",""); 
			profile.NumOfHashTags = shared_preferences.getInt("com.cydeto.user.NumOfHashTags",0); 
			profile.NumOfSent = shared_preferences.getInt("com.cydeto.user.NumOfSent",0); 
			profile.NumOfReceived = shared_preferences.getInt("com.cydeto.user.NumOfReceived",0); 
			setDataOnViews(profile);
		}

		get_profile_obj = new GetProfileObj();
		get_profile_obj.UserID = (shared_preferences.getString("com.cydeto.UserID", ""));
		get_profile_obj.Token = (shared_preferences.getString("com.cydeto.Token", ""));
		get_profile_obj.UserIDToPerformActionOn = user_id;
		threadGetProfile(get_profile_obj);

	}

	private void getWhichitsList(){

		// The spinner runs until CydetoRunnable gets a page, an empty page, or gives up.
		l_swipe_layout.setRefreshing(true);

		get_whichits_list_user = new GetWhichitsListForUser();
		// Each new page request gets three tries of its own in retry.
		list_retries = 0;

		get_whichits_list_user.UserID = shared_preferences.getString("com.cydeto.UserID", "");
		get_whichits_list_user.Token = shared_preferences.getString("com.cydeto.Token", "");
		// The last loaded item's id is the paging cursor. With an empty list no LastCydetoID is
		// set, so the server sends the first page.
		if(profile_adapter.getItemCount() > 0){
			get_whichits_list_user.LastCydetoID = profile_adapter.getItem(profile_adapter.getItemCount() - 1).CydetoID;
		}
		get_whichits_list_user.UserIDToPerformActionOn = user_id;
		// The list type also goes to the worker, so the answer lands in the list it was asked for
		// even if the tab changes meanwhile.
		get_whichits_list_user.TypeOfList = sent_or_received;

		threadAddNewWhichits(get_whichits_list_user, get_whichits_list_user.TypeOfList);

	}

	/**
	 * A null profile shows a toast and stops; otherwise SendRunnable runs on the main thread.
	 */
	private void threadGetProfile(final GetProfileObj obj){
		new Thread(){
			public void run(){
				profile = ServerAPI.getInstance().getUserProfile(obj);

				if (profile == null) {
					try{
						UserActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mContext, mContext.
										getString(R.string.server_error_connection),
										Toast.LENGTH_LONG).show();
							}
						});

					}
					catch(Exception e){
						e.printStackTrace();
					}
					return;
				}

				myHandler.post(new SendRunnable());
			}
		}.start();
	}

	/**
	 * On a "Success" result it updates the empty state and repaints the header; any other result
	 * changes nothing. If profile is null by the time it runs, the same request is sent again.
	 */
	class SendRunnable implements Runnable{
		public void run() {
			if (profile != null) {
				if(profile.Result.equals("Success")){

					setEmptyState(profile, 0);
					setDataOnViews(profile);
					if(profile.Sent != null)
						setRecievedList(profile.Sent);
				}
			}
			else{
				threadGetProfile(get_profile_obj);
			}
		}
	}

	class FollowRunnable implements Runnable{
		public void run() {
			// Only an answer without a result sends the same follow request again. A follow made
			// before the profile came in updates the header shown until then.
			if (status == null || status.Result == null) {
				threadSendFollowRequest(perform_action_on_user);
			}
			else if(status.Result.equals("Success")){
				(profile != null ? profile : user_header).StatusBetweenUsers = status.StatusBetweenUsers;
				int report_code = Constant.UserAction.Report.ordinal();
				if(user_action == report_code){
					Toast.makeText(UserActivity.this, getString(R.string.report_sent), Toast.LENGTH_LONG).show();
				}
				// Repaints the button for the new relationship and enables it again.
				setFollowButtonStatus(status.StatusBetweenUsers);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The app bar reports each offset change to onOffsetChanged.
		l_appbar_layout.addOnOffsetChangedListener(this);
	}

	@Override
	public void onRefresh() {
		isRefresh = true;
		// The shown list starts again from its first page, so new posts come first.
		(sent_or_received == ServerAPI.SENT_LIST ? sent_arraylist : received_arraylist).clear();
		profile_adapter.notifyDataSetChanged();
		// With isRefresh now true the cache is skipped and the profile comes from the server; the
		// cleared list means the page request has no cursor and gets the first page.
		getUserWhichits();
		getWhichitsList();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Screens that change the own profile set refresh_profile; it is fetched again on return,
		// so onStop then saves the new values rather than the old ones.
		if(isProfile && application.refresh_profile){
			application.refresh_profile = false;
			onRefresh();
		}
	}

	@Override
	public void onOffsetChanged(final AppBarLayout appBarLayout, final int i) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			//Disable Swiping for all device less than Lollipop
			l_swipe_layout.setEnabled(false);
			return;
		}
		
		//Enable the swipe refresh layout only when the collapsing toolbar is fully expanded - when i == 0
		l_swipe_layout.setEnabled((i==0)? true : false);

	}

	/**
	 * Every button sends its click to onClick, and a scroll listener asks for the next page when
	 * the end of the list is reached.
	 */
	private void handleClicksAndSwipes(){

		toolBar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});

		ib_sent_button.setOnClickListener(this);

		ib_received_button.setOnClickListener(this);

		ib_settings.setOnClickListener(this);
		bt_create_wh.setOnClickListener(this);
		bt_find_fb_friends.setOnClickListener(this);
		bt_find_friends.setOnClickListener(this);
		tv_profile_website.setOnClickListener(this);
		iv_user_image.setOnClickListener(this);

		bt_user_follow.setOnClickListener(this);
		tv_profile_following.setOnClickListener(this);
		tv_profile_followers.setOnClickListener(this);
		tv_profile_hashtag_num.setOnClickListener(this);


		lv_user_whichits.setClickable(true);


		lv_user_whichits.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				visibleItemCount = mLayoutManager.getChildCount();
				totalItemCount = mLayoutManager.getItemCount();
				pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

				// Example: with 10 items, first visible position 6 and 4 children on screen, 6 + 4
				// = 10 reaches the total and a page is requested.
				if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
				{
					Log.v("...", "Last Item Wow !");
					//Do pagination.. i.e. fetch new data

					if(lock_server_request==false){

						lock_server_request = true;

						getWhichitsList();
					}				
				}
			}
		});
	}

	@Override
	public void onClick(final View view) {
		// The loaded profile; until it arrives, the header the opening screen filled.
		final ProfileRecieved shown = profile != null ? profile : user_header;
		// Any tap here unlocks paging and shows the list, which setEmptyState may hide again
		// below.
		lock_server_request =false;
		lv_user_whichits.setVisibility(View.VISIBLE);
		switch(view.getId())
		{
		case R.id.bt_header_sent:

			// Switching to sent shows its list and requests a first page only when that list is
			// still empty.
			if(sent_or_received != ServerAPI.SENT_LIST){

				sent_or_received = ServerAPI.SENT_LIST;
				profile_adapter.setList(sent_arraylist);

				ib_sent_button.setImageResource(R.drawable.send_tap);
				ib_received_button.setImageResource(R.drawable.recieved);	

				if(sent_arraylist.size()<=0){
					getWhichitsList();
				}
			}
			// Passes profile, not shown, so before the profile arrives this only shows a network
			// toast.
			setEmptyState(profile, 0);
			break;

		case R.id.bt_header_recieved:

			if(sent_or_received != ServerAPI.RECEIVED_LIST){

				sent_or_received = ServerAPI.RECEIVED_LIST;
				profile_adapter.setList(received_arraylist);

				ib_received_button.setImageResource(R.drawable.recieved_tap);
				ib_sent_button.setImageResource(R.drawable.send);
			}
			setEmptyState(profile, 0);
			break;

		case R.id.ib_refresh:
			Intent edit_profile = new Intent(this, ProfileEditActivity.class);
			startActivity(edit_profile);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		case R.id.bt_find_fb_friends:
			startActivity(new Intent(this, InviteFacebookActivity.class));
			break;

		case R.id.bt_invite_friends_main:
			showDialog();
			break;

		case R.id.bt_create_wh:
			Intent intent = null;
			if(bt_create_wh.getText().equals("Create your first Cydeto")){
				intent = new Intent(this, InputActivity.class);
			}
			else{
				intent = new Intent(this, SearchActivity.class);
			}

			startActivity(intent);
			break;

		case R.id.bt_user_follow:
			// For friends the button opens InputActivity; otherwise it sends the current
			// user_action and stays disabled until setFollowButtonStatus enables it again.
			if((profile == null && user_header.StatusBetweenUsers == Constant.RelationshipStatus.Friends.ordinal() ) || 
					(profile != null && profile.StatusBetweenUsers == Constant.RelationshipStatus.Friends.ordinal())){
				startActivity(new Intent(this, InputActivity.class));
				overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
			}
			else{
				sendFollowStatus();
				bt_user_follow.setEnabled(false);
			}
			break;

		case R.id.tv_profile_website:
			if(shown.Website == null) return;
			if(!shown.Website.startsWith("http://") && !shown.Website.startsWith("https://"))
				shown.Website = "http://" + shown.Website;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shown.Website)));
			break;

		case R.id.tv_profile_following:
			displayUserLists(FOLLOWING);
			break;

		case R.id.tv_profile_followers:
			displayUserLists(FOLLOWER);
			break;
		case R.id.tv_profile_hashtag_num:
			displayUserLists(HASHATAG);
			break;
		case R.id.iv_profile_pic:
			if(shown.SmallProfilePictureUrl != null){
				final Dialog d = new Dialog(this);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.dialog_user_picture);
				d.show();
				final ImageView dialog_image = (ImageView) d.findViewById(R.id.dialog_iv_user_picture);
				final UrlToView helper = new UrlToView(this);
				// Loads the small picture and then the full one into the same dialog view.
				helper.setImageOnImageView(shown.SmallProfilePictureUrl, dialog_image, true);
				helper.setImageOnImageView(shown.ProfilePictureUrl, dialog_image, true);

			}
		}
	}

	/**
	 * Logs an analytics event, then shows a dialog listing the apps that can share a friend
	 * invite; ShareUtil handles a tap on an app.
	 */
	public void showDialog() {
		//Report to google analytics
		AnalyticTracking.getInstance().sendEvent("ui_action", 
				"bt_click", "find friends invite dialog", null);

		ArrayList<ShareAppItem> apps = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		final View myView = getLayoutInflater().inflate(R.layout.share_dialog, null);
		View title_view = getLayoutInflater().inflate(R.layout.dialog_title_style, null);
		final TextView title = (TextView) title_view.findViewById(R.id.title);
		title.setText("Invite friends to join Cydeto");
		builder.setCustomTitle(title_view);
		apps = ShareAppItem.getAppsToShare(this, ShareAppItem.ShareType.FRIEND);
		final ListView lvAppIcon = (ListView) myView.findViewById(R.id.lv_share_apps);
		ShareAppAdapter adapter = new ShareAppAdapter(this, R.layout.share_app_row, apps);
		lvAppIcon.setAdapter(adapter);
		lvAppIcon.setOnItemClickListener(new ShareUtil(this, application, ShareAppItem.ShareType.FRIEND));
		builder.setView(myView);
		builder.show();
	}

	private void threadAddNewWhichits(final GetWhichitsListForUser get_whichits_list, final int type){
		new Thread(){
			public void run(){

				// Asks the runtime for a collection before the request; a null answer is handed on
				// like any other.
				System.gc();
				WhichitsForUser whichits_recieved = server.getWhichitsListForUser(get_whichits_list);
				// A null response (no answer) goes to CydetoRunnable too, which retries.
				myHandler.post(new CydetoRunnable(whichits_recieved,type));
			}
		}.start();
	}

	/**
	 * Carries one page answer together with the list type it was requested for.
	 */
	class CydetoRunnable implements Runnable{

		private WhichitsForUser whichits_recieved;
		private int type;

		public CydetoRunnable(final WhichitsForUser whichits, final int type_of_list){
			type = type_of_list;
			whichits_recieved = whichits;
		}
		public void run(){
			if (whichits_recieved == null || whichits_recieved.Result == null) {
				//Retry get whichits 
				retry();
			}
			else{
				if(whichits_recieved.Result.equals("Success")){
					// The page goes to the list it was asked for, whichever tab shows now.
					final ArrayList<Cydeto> list = type == ServerAPI.SENT_LIST ? sent_arraylist : received_arraylist;
					if(whichits_recieved.WhichitsForUser != null && whichits_recieved.WhichitsForUser.length>0){
						// Each post is appended to the target list with an insert notice, then the
						// whole adapter is refreshed once.
						for(int i=0, len=whichits_recieved.WhichitsForUser.length; i<len; i++) {
							list.add(whichits_recieved.WhichitsForUser[i]);
							profile_adapter.notifyItemInserted(list.size() - 1);
						}

						// Only a non-empty page unlocks paging; an empty page means everything has
						// been loaded, so the lock stays set.
						profile_adapter.notifyDataSetChanged();
						lock_server_request = false;
						l_swipe_layout.setRefreshing(false);
					}
					else{
						//All user posts were loaded.
						l_swipe_layout.setRefreshing(false);
					}
				}
				//error on server, retry get whichits
				else{
					retry();
				}
			}
		}

		/**
		 * Asks again a second later, three tries in all; then the spinner stops and the user is
		 * told.
		 */
		private void retry(){
			// Pre-increment: the first failure makes it 1 and the second 2, both retried; the
			// third makes it 3 and stops, so at most three requests go out.
			if(++list_retries < 3){
				myHandler.postDelayed(new Runnable(){
					public void run(){
						// The same stored request object is sent again, with its cursor unchanged.
						threadAddNewWhichits(get_whichits_list_user, type);
					}
				}, 1000);
			}
			else{
				l_swipe_layout.setRefreshing(false);
				Toast.makeText(UserActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}
		}
	}

}
