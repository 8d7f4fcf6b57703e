package com.cydeto.UI.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetUserInfoEvent;
import com.cydeto.Server.Recieve.HashTagWithRelStatus;
import com.cydeto.Server.Recieve.UserHashTags;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.UI.activity.SearchActivity;
import com.cydeto.UI.activity.UserListsActivity;
import com.cydeto.UI.events.UserListsItemCountChanged;
import com.cydeto.adapters.SearchHashTagAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Shows the hashtags of a user's profile.
 * 
 * If the profile has no content at all:
 * 		1- Profile of another user account: the empty state image and text is shown
 * 		2- User is owner of profile: beside alternative text, a button 
 * 		to search for tags is shown.
 */
public class HashtagListFragment extends Fragment implements AdapterView.OnItemClickListener,
		UserListsActivity.IListFragment, View.OnClickListener {
	/**
	 * Bundle keys shared by newInstance and onCreate; values stored under one must be read back
	 * with the same key.
	 */
	private static final String USER_ID = "USER_ID";
	private static final String NITEM = "NITEM";
	private static final String ISPROFILE = "ISPROFILE";
	private static final int SEARCH = 24;
	private String mUserID;
	private int mNItem;
	private boolean mIsProfile;
	private SearchHashTagAdapter mAdapter;
	/**
	 * The adapter keeps this same list object, so onEvent changes its contents in place rather
	 * than replacing it; a new list would not be seen by the adapter.
	 */
	private ArrayList<HashTagWithRelStatus> hashTags = new ArrayList<HashTagWithRelStatus>();
	private FragmentActivity mActivity;

	private AbsListView mListView;
	private ProgressBar ivLoader;
	private ImageView iv_empty_image;
	private TextView tv_empty_text;
	private Button bt_create_wh, bt_find_friends, bt_find_fb_friends;
	private String requestId;
	private UserListsActivity.IListFragment thisFragment;

	/**
	 * Return a new instance of HashtagListFragment
	 */
	public static HashtagListFragment newInstance(String userID, int nItem, boolean isProfile) {
		HashtagListFragment fragment = new HashtagListFragment();
		Bundle args = new Bundle();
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
	public HashtagListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the Runnable in onEvent can pass the fragment itself to
		// UserListsItemCountChanged, since "this" inside the Runnable is the Runnable.
		thisFragment = this;
		// Registered before the request is posted so the reply can reach onEvent.
		EventBus.getDefault().register(this);
		if (getArguments() != null) {
			mUserID = getArguments().getString(USER_ID);
			mNItem = getArguments().getInt(NITEM);
			mIsProfile = getArguments().getBoolean(ISPROFILE);
		}
		mActivity = getActivity();
		// Adapter initialization
		mAdapter = new SearchHashTagAdapter(mActivity,
				R.layout.row_hashtag_listview, hashTags);
		// Replies are matched to this fragment by this id, e.g. user "42" gives "hashtags_42". A
		// null user id gives "hashtags_null".
		requestId = "hashtags_" + mUserID;
		GetUserInfoEvent event = new GetUserInfoEvent(GetUserInfoEvent.PREFETCH_GET, requestId, mUserID, GetUserInfoEvent.UserInfoType.HashTags);
		EventBus.getDefault().post(event);
	}

	public void onEvent(DataRecivedEvent event) {
		// Events for other requests are ignored; the match ignores case.
		if (event.requestID.equalsIgnoreCase(requestId)){
			final UserHashTags data = (UserHashTags) event.data;
			final boolean isUpdate = event.isUpdateToData;
			if (data != null) {
				// The list is changed on the UI thread, where the ListView reads it.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isUpdate) {
							hashTags.clear();
						}
						hashTags.addAll(data.HashTags);
						mAdapter.notifyDataSetChanged();
						ivLoader.setVisibility(View.GONE);
						// Reports the total number of tags held after the merge, not the size of
						// this reply.
						UserListsItemCountChanged event = new UserListsItemCountChanged(hashTags.size(), thisFragment);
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

		mListView.setOnItemClickListener(this);
		ivLoader = (ProgressBar) view.findViewById(R.id.progressBar);
		iv_empty_image = (ImageView) view.findViewById(R.id.empty_state_image);
		tv_empty_text = (TextView) view.findViewById(R.id.empty_state_message);
		bt_find_friends = (Button) view.findViewById(R.id.bt_invite_friends_main);
		bt_find_fb_friends = (Button) view.findViewById(R.id.bt_find_fb_friends);
		bt_create_wh = (Button) view.findViewById(R.id.bt_create_wh);
		bt_create_wh.setOnClickListener(this);
		// The empty state depends on the count given to newInstance, not on the loaded tags; it is
		// shown only when that count is 0.
		if (mNItem == 0)
			setEmptyState();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * The default content for this Fragment has a TextView that is shown when
	 * the list is empty. If you would like to change the text, call this method
	 * to supply the text it should use.
	 */
	public void setEmptyText(CharSequence emptyText) {
		// Requires onCreateView to have run. Has no effect unless the list's empty view is a
		// TextView.
		View emptyView = mListView.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}

	/**
	 * Set new view with set of options for a user encourage to search for tags:
	 * 1- If user is profile, we offer a button and a text 2- If not, we offer a
	 * different text
	 */
	private void setEmptyState() {
		// Hides the list and loader and shows the empty image and text. The search button is shown
		// only on the owner's profile.
		mListView.setVisibility(View.GONE);
		ivLoader.setVisibility(View.GONE);
		iv_empty_image.setVisibility(View.VISIBLE);
		tv_empty_text.setVisibility(View.VISIBLE);
		iv_empty_image.setImageDrawable(getResources().getDrawable(
				R.drawable.empty_state_tags));
		if (mIsProfile) {
			bt_create_wh.setVisibility(View.VISIBLE);
			bt_create_wh.setText("Search for tags");
			tv_empty_text.setText(getString(R.string.empty_hashtag_text));
		} else
			tv_empty_text
					.setText(getString(R.string.empty_hashtag_user_text));
	}


	@Override
	public int getItemCount() {
		// Returns 0 when no list is held; otherwise the number of loaded tags.
		if (hashTags == null)
			return 0;
		return hashTags.size();
	}

	@Override
	public void onClick(View v) {
		// Only bt_create_wh uses this listener, so any click opens the tag search.
		startActivityForResult(new Intent(mActivity, SearchActivity.class), SEARCH);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A tag chosen in the search opens its feed, as a tap on a listed tag does.
		if (requestCode == SEARCH && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent(mActivity, MainActivity.class);
			i.putExtra("FILTER_HASH_EXTRA", data.getStringExtra(getString(R.string.search_extra_hash)));
			startActivity(i);
		}
	}

	@Override
	public String getID() {
		// Fixed id by which UserListsActivity can tell this list apart.
		return "HASHTAG_FRAGMENT";
	}
}
