/*
 * Runs a user search against the server and shows the matches in a list. onCreate records the ids
 * of the "no user found" views, onCreateView binds the list and progress bar, and doSearch sends
 * the keyword through a Retrofit callback that fills a FollowAdapter. The no-result views are
 * looked up in the hosting activity rather than in this fragment's layout, so the activity must
 * contain them. When the server finds nobody, suggested users are listed instead and the no-result
 * views are shown.
 */
package com.cydeto.UI.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.UserSearchResponse;
import com.cydeto.Server.Send.SearchRequest;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.Tools;
import com.cydeto.adapters.FollowAdapter;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchUserFragment extends Fragment implements ISearchFragment
{
    private Activity mActivity;

    private ListView userListView;
    private FollowAdapter userListAdapter;

    /**
     * Built on the first doSearch and kept for the fragment's life; later calls change only
     * keyWord, so the token and user id from the first call stay in use.
     */
    private SearchRequest userSearchRequest;

    /**
     * Ids of views that belong to the hosting activity, which setVisibilityForNotFoundViews shows
     * or hides together.
     */
    private ArrayList<Integer> idsForNotFoundViews;

    private ProgressBar ivLoader;

    public SearchUserFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();

        idsForNotFoundViews = new ArrayList<Integer>();
        idsForNotFoundViews.add(R.id.tv_search_user_suggested);
        idsForNotFoundViews.add(R.id.tv_no_user_found_search);
        idsForNotFoundViews.add(R.id.row_no_user_found_invite_search);
        idsForNotFoundViews.add(R.id.v_search_hash_seperator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_search_user, container, false);

        userListView = (ListView) view.findViewById(R.id.searchUserListView);
        ivLoader = (ProgressBar) view.findViewById(R.id.progressBar);

        return view;
    }

    @Override
    public void doSearch(String keyWord, String userID, String Token, final SearchView searchView)
    {
        // First search only: fills in the credentials and the origin string derived from the
        // hosting activity's class name.
        if (userSearchRequest == null)
        {
            userSearchRequest = new SearchRequest();
            userSearchRequest.Token  = Token;
            userSearchRequest.UserID = userID;
            userSearchRequest.OriginUrL = Tools.getStringResourceOriginByName(getActivity(), getActivity().getClass().getName());
        }

        getActivity().findViewById(R.id.tv_before_user_search).setVisibility(View.GONE);
        ivLoader.setVisibility(View.VISIBLE);
        ivLoader.setVisibility(View.VISIBLE);
        // Hides the no-result views left over from an earlier empty search before the new request
        // goes out.
        setVisibilityForNotFoundViews(View.GONE);

        userSearchRequest.keyWord = keyWord;

        // A null searchView leaves the keyboard as it is.
        if (searchView != null)
        {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.getApplicationContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

        ServerAPI.getInstance().cydetoService.searchUser(userSearchRequest, new Callback<UserSearchResponse>()
        {
            @Override
            public void success(UserSearchResponse usserSearchResponse, Response response)
            {
                // Only a response whose Result equals the Success key changes the list.
                if (usserSearchResponse != null && usserSearchResponse.Result == Constant.ResultStatus.Success.getKey())
                {
                    ivLoader.setVisibility(View.GONE);

                    // The reply can arrive after the fragment has left its activity; getActivity
                    // is then null and no adapter can be built, so the reply is dropped.
                    if (getActivity() == null)
                    {
                        return;
                    }
                    // Example: a search that finds 0 users but gets 3 suggestions lists those 3
                    // and makes the four no-result views visible.
                    if (usserSearchResponse.FoundedUsers.size() == 0)
                    {
                        userListAdapter = new FollowAdapter(getActivity(), R.layout.row_follow_listview, usserSearchResponse.SuggestedUsers);
                        setVisibilityForNotFoundViews(View.VISIBLE);
                    }
                    else
                    {
                        userListAdapter = new FollowAdapter(getActivity(), R.layout.row_follow_listview, usserSearchResponse.FoundedUsers);
                    }
                    // A new adapter replaces the previous one on every successful search, so old
                    // results never mix with new ones.
                    userListView.setAdapter(userListAdapter);
                    userListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                ivLoader.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.server_error_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Applies one visibility to every stored id, looked up through mActivity; a view missing from
     * the activity layout makes findViewById return null and this call throw.
     */
    private void setVisibilityForNotFoundViews(int visibility)
    {
        int size = idsForNotFoundViews.size();
        for (int i = 0; i < size; i++)
        {
            mActivity.findViewById(idsForNotFoundViews.get(i)).setVisibility(visibility);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Starts the analytics screen under this name; onStop ends it, so the two calls pair up
        // each time the fragment becomes visible.
        AnalyticTracking.getInstance().sendFragmentScreen(getActivity(), "Search For User Fragment");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AnalyticTracking.getInstance().endFragmentScreen();
    }

    @Override
    public String getDescription()
    {
        return "Search Users";
    }
}
