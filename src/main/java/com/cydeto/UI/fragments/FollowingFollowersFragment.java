package com.cydeto.UI.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetUserInfoEvent;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Server.Recieve.UsersListResult;
import com.cydeto.UI.activity.InviteFacebookActivity;
import com.cydeto.UI.activity.UserListsActivity;
import com.cydeto.UI.events.UserListsItemCountChanged;
import com.cydeto.adapters.FollowAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the users a profile follows, or the users following it.
 * 
 * If the list is empty:
 * 		1- Profile of another user account: the empty state image and text is shown
 * 		2- User is owner of profile: beside alternative text, a button 
 * 		to find Facebook friends is shown.
 */
public class FollowingFollowersFragment extends Fragment implements
		UserListsActivity.IListFragment, View.OnClickListener {
	/**
	 * Bundle keys shared by newInstance and onCreate; values stored under one must be read back
	 * with the same key.
	 */
	private static final String TYPE = "TYPE";
	private static final String USER_ID = "USER_ID";
	private static final String NITEM = "NITEM";
	private static final String ISPROFILE = "ISPROFILE";
	private GetUserInfoEvent.UserInfoType mType;
	private String mUserID;
	private int mNItem;
	private boolean mIsProfile;
	private FollowAdapter mAdapter;
	/**
	 * The adapter keeps this same list object, so onEvent changes its contents in place rather
	 * than replacing it.
	 */
	private ArrayList<UserBasicInfo> users = new ArrayList<UserBasicInfo>();
	private FragmentActivity mActivity;

	private AbsListView mListView;
	private ProgressBar ivLoader;
	private ImageView iv_empty_image;
	private TextView tv_empty_text;
	private Button bt_find_fb_friends;
	private String requestId;

	/**
	 * Return a new instance of FollowingFollowersFragment. type is a GetUserInfoEvent.UserInfoType
	 * ordinal: Following or Followers.
	 */
	public static FollowingFollowersFragment newInstance(int type, String userID, int nItem, boolean isProfile) {
		FollowingFollowersFragment fragment = new FollowingFollowersFragment();
		Bundle args = new Bundle();
		args.putInt(TYPE, type);
		args.putString(USER_ID, userID);
		args.putInt(NITEM, nItem);
		args.putBoolean(ISPROFILE, isProfile);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FollowingFollowersFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the request is posted so the reply can reach onEvent.
		EventBus.getDefault().register(this);
		if (getArguments() != null) {
			mType = GetUserInfoEvent.UserInfoType.values()[getArguments().getInt(TYPE)];
			mUserID = getArguments().getString(USER_ID);
			mNItem = getArguments().getInt(NITEM);
			mIsProfile = getArguments().getBoolean(ISPROFILE);
		}
		mActivity = getActivity();
		// Adapter initialization
		mAdapter = new FollowAdapter(mActivity, R.layout.row_follow_listview, users);
		// Replies are matched to this fragment by this id, e.g. the followers of user "42" give
		// "followers_42".
		requestId = mType.name().toLowerCase() + "_" + mUserID;
		// Not PREFETCH_GET: a cached list is shown first and the server's list then replaces it,
		// so follows made since the last visit appear.
		GetUserInfoEvent event = new GetUserInfoEvent(' ', requestId, mUserID, mType);
		EventBus.getDefault().post(event);
	}

	public void onEvent(DataRecivedEvent event) {
		// Events for other requests are ignored; the match ignores case.
		if (event.requestID.equalsIgnoreCase(requestId)) {
			final UsersListResult data = (UsersListResult) event.data;
			final boolean isUpdate = event.isUpdateToData;
			if (data != null) {
				// The list is changed on the UI thread, where the ListView reads it.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isUpdate) {
							users.clear();
						}
						users.addAll(Arrays.asList(data.UsersInfo));
						mAdapter.notifyDataSetChanged();
						ivLoader.setVisibility(View.GONE);
						UserListsItemCountChanged event = new UserListsItemCountChanged(users.size(), FollowingFollowersFragment.this);
						EventBus.getDefault().post(event);
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_list, container,
				false);

		// Set the adapter
		mListView = (AbsListView) view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);

		ivLoader = (ProgressBar) view.findViewById(R.id.progressBar);
		iv_empty_image = (ImageView) view.findViewById(R.id.empty_state_image);
		tv_empty_text = (TextView) view.findViewById(R.id.empty_state_message);
		bt_find_fb_friends = (Button) view.findViewById(R.id.bt_find_fb_friends);
		bt_find_fb_friends.setOnClickListener(this);
		// As in HashtagListFragment, the empty state follows the count given to newInstance.
		if (mNItem == 0)
			setEmptyState();
		return view;
	}

	/**
	 * Hides the list and loader and shows the empty image and text. The Facebook friends button
	 * is shown only on the owner's profile.
	 */
	private void setEmptyState() {
		mListView.setVisibility(View.GONE);
		ivLoader.setVisibility(View.GONE);
		iv_empty_image.setVisibility(View.VISIBLE);
		tv_empty_text.setVisibility(View.VISIBLE);
		iv_empty_image.setImageResource(R.drawable.contacts_avatar);
		boolean isFollowing = mType == GetUserInfoEvent.UserInfoType.Following;
		if (mIsProfile) {
			bt_find_fb_friends.setVisibility(View.VISIBLE);
			tv_empty_text.setText(getString(isFollowing ? R.string.u_empty_following_text
					: R.string.u_empty_followers_text));
		} else
			tv_empty_text.setText(getString(isFollowing ? R.string.u_empty_following_user_text
					: R.string.u_empty_followers_user_text));
	}

	@Override
	public int getItemCount() {
		return users.size();
	}

	@Override
	public void onClick(View v) {
		// Only bt_find_fb_friends uses this listener.
		startActivity(new Intent(mActivity, InviteFacebookActivity.class));
	}

	@Override
	public String getID() {
		// Fixed id by which UserListsActivity can tell the lists apart, e.g. "FOLLOWING_FRAGMENT".
		return mType.name().toUpperCase() + "_FRAGMENT";
	}
}
