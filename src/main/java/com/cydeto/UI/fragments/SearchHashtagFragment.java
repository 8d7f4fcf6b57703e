/*
 * Searches hashtags by keyword through the server API and lists the results; when nothing matches,
 * it lists the server's suggested tags under not-found and suggested labels. doSearch builds the
 * request on its first call, hides the keyboard and shows a loader, and the asynchronous reply
 * goes to updateScreenAfterDataRecived. That method replaces the list adapter and then records an
 * app-indexing URI for the shown tags. onCreateView must have run before doSearch, since it looks
 * up the views both steps use. Screen analytics start in onStart and end in onStop.
 */
package com.cydeto.UI.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.HashTagSearchResult;
import com.cydeto.Server.Recieve.HashTagWithRelStatus;
import com.cydeto.Server.Send.SearchRequest;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.Tools;
import com.cydeto.adapters.SearchHashTagAdapter;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A {@link Fragment} that searches for hashtags and shows the found or
 * suggested tags.
 */
public class SearchHashtagFragment extends Fragment implements ISearchFragment {

	/**
	 * Created on the first search and reused, so only keyWord changes afterwards; the token and
	 * user ID passed to later searches are not applied.
	 */
	private SearchRequest userSearchRequest;
	/**
	 * Adapter to show search result lists
	 */
	private SearchHashTagAdapter hashTagAdapter;
	/**
	 * The fragment's ListView.
	 */
	private ListView hashTagListView;
	private Activity mActivity;
	private TextView suggestedHashTextView;
	private TextView notFoundTextView;
	private ProgressBar ivLoader;
	private TextView tvBeforeSearch;
	private View seperator;

	private Uri appUri;
	private GoogleApiClient mClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().sendFragmentScreen(getActivity(), "Search For Hashtag Fragment");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mClient != null)
			mClient.disconnect();
		AnalyticTracking.getInstance().endFragmentScreen();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_search_hashtag, container,
				false);
		hashTagListView = (ListView) view.findViewById(R.id.searchHashListView);
		suggestedHashTextView = (TextView) view.findViewById(R.id.tv_search_hash_suggested);
		notFoundTextView = (TextView) view.findViewById(R.id.tv_search_hash_not_found);
		seperator = view.findViewById(R.id.v_search_hash_seperator);
		ivLoader = (ProgressBar) view.findViewById(R.id.progressBar);
		tvBeforeSearch = (TextView) view.findViewById(R.id.tv_before_hash_search);
		return view;
	}

	@Override
	public void doSearch(String keyWord, String userID, String Token, SearchView searchView) {
		if (userSearchRequest == null) {
			userSearchRequest = new SearchRequest();
			userSearchRequest.Token = Token;
			userSearchRequest.UserID = userID;
			userSearchRequest.OriginUrL = Tools.getStringResourceOriginByName(getActivity(),
			getActivity().getClass().getName());
		}
		tvBeforeSearch.setVisibility(View.GONE);
		ivLoader.setVisibility(View.VISIBLE);
		userSearchRequest.keyWord = keyWord;
		if (searchView != null)
			try {
				// The keyboard is hidden through the search view's window token; any exception is
				// printed so that the search still goes out.
				InputMethodManager inputManager = (InputMethodManager) mActivity
						.getApplicationContext().getSystemService(
								mActivity.getApplicationContext().INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						searchView.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

		// Retrofit delivers both callbacks on the main thread, so the views can be changed
		// directly.
		ServerAPI.getInstance().cydetoService.searchHashTag(userSearchRequest, new Callback<HashTagSearchResult>() {
			@Override
			public void success(HashTagSearchResult searchHashTag, Response response) {
				updateScreenAfterDataRecived(searchHashTag);
			}

			@Override
			public void failure(RetrofitError error) {
				// On failure only the loader is hidden and a toast shown; the previous list stays
				// on screen.
				ivLoader.setVisibility(View.GONE);
				Toast.makeText(mActivity, R.string.server_error_connection, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public String getDescription() {
		return "Search Tags";
	}

	private void updateScreenAfterDataRecived(HashTagSearchResult hashTagSearchReuslt) {
		//TODO Implements others result status
		if (hashTagSearchReuslt == null)
			return;
		// Only a success status changes the screen; a null result or any other status returns with
		// the loader still visible.
		if (hashTagSearchReuslt.Result == Constant.ResultStatus.Success.getKey()) {
			int res = View.GONE;
			ArrayList<HashTagWithRelStatus> hashTags;
			// Found tags are shown with the labels and separator hidden (res stays GONE); an empty
			// or null found list switches to suggestions and makes them visible.
			if (hashTagSearchReuslt.FoundHashTags != null &&  hashTagSearchReuslt.FoundHashTags.size() > 0)
				hashTags = hashTagSearchReuslt.FoundHashTags;
			else { // Suggest hashTag
				res = View.VISIBLE;
				// Each suggested string becomes a row with StatusBetweenUserAndHashTag 0, e.g.
				// suggestions [food, foodie] give two rows with those descriptions.
				int size = hashTagSearchReuslt.SuggestedHashTags.size();
				hashTags = new ArrayList<>();
				for (int i = 0; i < size; i++) {
					HashTagWithRelStatus tag =  new HashTagWithRelStatus();
					tag.Description = hashTagSearchReuslt.SuggestedHashTags.get(i);
					tag.StatusBetweenUserAndHashTag = 0;
					hashTags.add(tag);
				}
			}

			// A new adapter replaces the old one on every result, so rows from a previous search
			// never mix with the new ones.
			hashTagAdapter = new SearchHashTagAdapter(
					getActivity(), R.layout.row_hashtag_listview, hashTags);
			hashTagListView.setAdapter(hashTagAdapter);
			hashTagAdapter.notifyDataSetChanged();
			suggestedHashTextView.setVisibility(res);
			notFoundTextView.setVisibility(res);
			seperator.setVisibility(res);
			ivLoader.setVisibility(View.GONE);
			// Update Google App Indexing
			updateAppIndexingForTags(hashTags);
		}
	}
	/**
	 * Builds the app-indexing URIs and titles for the given hashTags
	 */
	private void updateAppIndexingForTags(ArrayList<HashTagWithRelStatus> hashTags) {

		int size = hashTags.size();
		for (int i = 0; i < size; i++) {
			HashTagWithRelStatus tag = hashTags.get(i);
			// appUri is overwritten on each pass and ends as the URI of the last tag, lowercased,
			// e.g. a last tag Food gives a path ending in hashtagtoexplore/food; an empty list
			// leaves it unchanged.
			appUri = Uri.parse("android-app://com.cydeto/cydeto/hashtagtoexplore/"
					+ tag.Description.toLowerCase());

			Uri appUrl = Uri.parse("https://www.app.example/app.html#!/tags/" + tag.Description.toLowerCase() + "/");
			String viewTitle = "Whichits for tag : " + tag.Description;
		}
	}
}// Tag Search Fragment
