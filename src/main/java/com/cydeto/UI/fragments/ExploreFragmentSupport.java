/*
 * Shows one filter-and-hashtag feed of cydeto items in a pull-to-refresh staggered grid, paged
 * from the server and cached in shared preferences under the key "filter tag". onActivityCreated
 * builds the grid from the saved bundle or, failing that, from the cached JSON, and in that second
 * case starts a first fetch. getWhichits sends each request with this fragment as its callback,
 * and updateWhichits either replaces the list (refresh answers) or appends to it. A fling near the
 * end requests the next page after the last item's ID, guarded by lock_server_request. The follow
 * action toggles the category matching the tag and reports it to the server.
 */
package com.cydeto.UI.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydeto.R;
import com.cydeto.Server.Events.CustomTabEvent;
import com.cydeto.Server.Recieve.Category;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.Whichits;
import com.cydeto.Server.Send.GetWhichitsObj;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.UI.activity.SuggestActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.MenuCallback;
import com.cydeto.Utils.StandardCustomCard;
import com.cydeto.Utils.Tools;
import com.cydeto.Utils.WHPrefetchThread;
import com.cydeto.adapters.CydetoRecycleViewAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExploreFragmentSupport extends Fragment implements SwipeRefreshLayout.OnRefreshListener,Callback<Whichits>,AppBarLayout.OnOffsetChangedListener{

    /**
     * Rebuilt by each createListFromWhichits call and notified of every change by updateWhichits.
     */
    CydetoRecycleViewAdapter cydeto_adapter;
    /**
     * Items in display order: restored from the bundle or cached JSON, filled in place by
     * updateWhichits, and written out in onStop and onSaveInstanceState.
     */
    public ArrayList<Cydeto> array_cydeto ;
    /**
     * Gson needs this captured generic type to rebuild an ArrayList of Cydeto rather than of plain
     * maps.
     */
    public static final Type MAP_TYPE_WH = new TypeToken<ArrayList<Cydeto>>(){}.getType();

    /**
     * Static, so every instance shares it; both constructors and onCreateView set it to
     * ServerAPI.getInstance().
     */
    private static ServerAPI serverAPI ;

    /**
     * Bundle keys for the list, filter, tag and color in onSaveInstanceState and onCreateView.
     */
    final private static String WHLIST = "WHLIST";
    final private static String FILTER = "FILTER";
    final private static String TAG = "TAG";
    final private static String COLOR = "COLOR";

    /**
     * True while a next-page request is outstanding, so further flings don't send duplicates.
     */
    private Boolean lock_server_request = false;
    private GetWhichitsObj get_whichits_obj;

    private RecyclerView lv_explore;
    private SwipeRefreshLayout swipeLayout;
    private StaggeredGridLayoutManager layoutManager;
    private StandardCustomCard customCard;

    /**
     * findFirstVisibleItemPositions fills one slot per span and throws if the array is shorter
     * than the span count, so 10 must stay at least the grid column count.
     */
    private int[] position;
    private View view;

    /**
     * Static and shared by all instances; the most recently constructed fragment's callback
     * replaces earlier ones.
     */
    private static MenuCallback menuCallback;

    /**
     * Static; the argument constructor sets it, and onCreateView falls back to the "com.cydeto"
     * preferences when it is still null.
     */
    private static SharedPreferences shared_preferences;

    /**
     * True when the next successful non-empty answer should replace the list instead of appending
     * to it.
     */
    private boolean refresh = false;
    /**
     * Set by onRefresh before the view exists; makes onActivityCreated skip the bundle list and
     * load from the cache, then fetch.
     */
    private boolean mReload;
    private boolean isFirst = true;

    /**
     * 0 means unset, so a restored bundle value fills it only when no constructor value was given.
     */
    private int mColor = 0;

    private String title;

    /**
     * Whether the tag's category is followed; selects the follow icon and whether the next tap
     * follows or unfollows.
     */
    private boolean isSelected;

    /**
     * From the IS_CAT_FEED argument; only category feeds show the follow action.
     */
    private boolean isFeed;

    /**
     * Request parameters and the two parts of the cache key.
     */
    private String mFilter, mTag;

    /**
     * The no-argument form is what the system uses when it recreates the fragment; filter, tag and
     * color then come from the saved bundle in onCreateView.
     */
    public ExploreFragmentSupport(){
        menuCallback = (MainActivity)getActivity();
        serverAPI = ServerAPI.getInstance();
        mColor = 0;
    }

    /**
     * The tag is stored lower-cased; in that form it is compared with Category_.Description, sent
     * with requests and used in the cache key.
     */
    public ExploreFragmentSupport(String filter, String tag ,SharedPreferences prefs, int color, MenuCallback callback){
        mFilter = filter;
        if(tag != null)
            mTag = tag.toLowerCase();

        shared_preferences = prefs;
        serverAPI = ServerAPI.getInstance();
        mColor = color;
        menuCallback = callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_explore, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.new_following);

        serverAPI = ServerAPI.getInstance();

        // Bundle values fill only fields that are still null or 0, so constructor values take
        // precedence; any exception here is ignored.
        if(savedInstanceState != null){
            try {
                if(menuCallback == null)
                    menuCallback = (MainActivity) getActivity();

                if (mTag == null)
                    mTag = savedInstanceState.getString(TAG);

                if (mColor == 0)
                    mColor = savedInstanceState.getInt(COLOR);

                if (mFilter == null)
                    mFilter = savedInstanceState.getString(FILTER);
            }
            catch (Exception e){

            }
        }
        // With no arguments arg is null, the getBoolean calls throw and are caught, and both flags
        // stay false.
        Bundle arg = this.getArguments();

        try{
            isFeed = arg.getBoolean("IS_CAT_FEED",false);
            isSelected = arg.getBoolean("IS_SELECTED",false);
        }catch (Exception e){

        }

        try {
            title = arg.getString("TITLE");
            if (title != null && title.length() > 0)
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // shared_preferences is static and set only by the argument constructor. When it is null,
        // the app's "com.cydeto" preferences are loaded instead.
        try {
            Crashlytics.setString("USER_ID", shared_preferences.getString("com.cydeto.UserID", ""));
        }catch (Exception e){
            shared_preferences = getActivity().getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
            if(shared_preferences != null)
                Crashlytics.setString("USER_ID", shared_preferences.getString("com.cydeto.UserID", ""));
        }


        setHasOptionsMenu(true);
        return view;
    }

    /**
     * The follow item is shown only for category feeds, with the "on" icon when the category is
     * already selected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem action_follow = menu.findItem(R.id.action_follow);

        if(isFeed) {
            action_follow.setVisible(true);
            if(isSelected)
                action_follow.setIcon(getResources().getDrawable(R.drawable.action_bar_ok_on));
        }else
            action_follow.setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The refresh menu item does the same as a swipe.
        if(R.id.refresh == item.getItemId()){
            onRefresh();
            return super.onOptionsItemSelected(item);
        }

        if(R.id.action_follow == item.getItemId()){

            // Tapping while selected means unfollow; the icon flips at once, before the server
            // answers.
            boolean isActionToFollow = true;
            if(isSelected){
                item.setIcon(getResources().getDrawable(R.drawable.action_bar_ok));
                isActionToFollow = false;
            }
            else
                item.setIcon(getResources().getDrawable(R.drawable.action_bar_ok_on));

            // The list holds at most one category, the first whose Description equals mTag, and
            // its IsSelected is toggled locally; if none matches, an empty list is still sent.
            ArrayList<Category_>list = new ArrayList<>();
            for (Category_ c: MainActivity.categoryList) {
                if(c.Description.equals(mTag)) {
                    list.add(c);
                    c.IsSelected = !c.IsSelected;
                    break;
                }
            }

            // Flipped whatever the server answers; failure only shows a toast and does not undo
            // the local toggles.
            isSelected = !isSelected;

            serverAPI.actionOnCategories(list, shared_preferences.getString("com.cydeto.UserID", ""), shared_preferences.getString("com.cydeto.Token", ""),isActionToFollow ,shared_preferences, new Callback<Category>() {
                @Override
                public void success(Category object, Response response) {
                    try {
                        Toast.makeText(getActivity(), "Category modified", Toast.LENGTH_SHORT).show();
                        // The whole category list is saved as JSON under "categories"; exceptions,
                        // such as a detached fragment, are swallowed.
                        shared_preferences.edit().putString("categories", new Gson().toJson(MainActivity.categoryList)).commit();
                    }catch (Exception e){

                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Toast.makeText(getContext(),"Woops it seems there was an error!", Toast.LENGTH_SHORT).show();
                }
            });

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The bundle list is skipped when onRefresh asked for a reload before the view existed.
        if(savedInstanceState != null && !mReload)
            array_cydeto = (ArrayList<Cydeto>)savedInstanceState.getSerializable(WHLIST);

        mReload = false;

        if(array_cydeto != null && !array_cydeto.isEmpty()) {
            createListFromWhichits();
        }
        else {
            // Example: filter "new" and tag "art" read key "new art"; a null tag gives "new null".
            // A missing entry yields "", which Gson turns into null, replaced by an empty list.
            array_cydeto = new Gson().fromJson(shared_preferences.getString(mFilter + " " + mTag,""),MAP_TYPE_WH);
            if(array_cydeto == null)
                array_cydeto = new ArrayList<>();

            createListFromWhichits();

            swipeLayout.setRefreshing(false);

            // Cached items are shown at once while the first page is fetched to replace them.
            setRefreshing();
        }
    }

    /**
     * The null cursor asks for the first 10 items, and refresh makes their arrival replace the
     * list.
     */
    public void setRefreshing(){
        swipeLayout.setRefreshing(true);

        refresh = true;

        getWhichits(null,10);
    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            // Registers this fragment for app bar offset changes through the activity callback;
            // failures are ignored.
            menuCallback.changeAppBarListener(this);
        }catch (Exception e){

        }
        InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try{
            manager.hideSoftInputFromWindow(getView().getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        catch (Exception e){

        }

        // The action bar belongs to the activity, so the title is set again on each resume.
        if(title != null && title.length() > 0)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().sendFragmentScreen(getActivity(),mFilter);
    }
    @Override
    public void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().endFragmentScreen();
        // Writes the current list under the same key onActivityCreated reads, so the next visit
        // starts from it.
        shared_preferences.edit().putString(mFilter + " " + mTag, new Gson().toJson(array_cydeto)).commit();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private void createListFromWhichits(){
        customCard = null;

        cydeto_adapter = new CydetoRecycleViewAdapter(getActivity(),array_cydeto,customCard,0);
        lv_explore = (RecyclerView) view.findViewById(R.id.lv_explore);
        lv_explore.setHasFixedSize(true);
        // Column count comes from a resource integer, so it can differ by screen configuration.
        layoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.cydeto_grid_column_count), StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        lv_explore.setItemAnimator(new DefaultItemAnimator());
        lv_explore.setLayoutManager(layoutManager);

        lv_explore.setAdapter(cydeto_adapter);
        lv_explore.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging is checked only when a fling starts settling, not on every scroll frame.
                if(newState == RecyclerView.SCROLL_STATE_SETTLING){
                    // Runs here on the UI thread, which owns the views, the list and the lock;
                    // the page request itself is asynchronous.
                    new Runnable(){
                        @Override
                        public void run(){
                            // Example: 30 items with an adapter offset of 0 give endPosition 30;
                            // with 6 children on screen and the first span's top item at 20, 26 >=
                            // 26 fires a request whose cursor is item 29's ID. top > 0 keeps
                            // paging off while the first item is still visible.
                            int lastInScreen = lv_explore.getChildCount();
                            int endPosition = layoutManager.getItemCount() - cydeto_adapter.getOffset();
                            position = new int[10];
                            layoutManager.findFirstVisibleItemPositions(position);
                            int top = position[0];

                            if(lv_explore.getAdapter() != null && (lastInScreen+top) >= (endPosition -4) && endPosition >0 && top > 0 && !lock_server_request){ // Request the next page a few items before the end
                                // Set before the request so later fling events skip it.
                                // updateWhichits clears it only when a page with at least one
                                // cydeto arrives; a failed request clears it too.
                                lock_server_request = true;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeLayout.setRefreshing(true);
                                    }
                                });
                                // endPosition - 1 is used as an index into array_cydeto. That
                                // cydeto's ID is the cursor the server pages after.
                                getWhichits(array_cydeto.get(endPosition - 1).CydetoID ,10);
                            }
                        }
                    }.run();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        /*
        Forward scroll events to the activity's listener
         */
        RecyclerView.OnScrollListener scrollListener = ((MainActivity)getActivity()).scrollListener;
        lv_explore.addOnScrollListener(scrollListener);

    }
    /**
     * Redraws every item when a CustomTabEvent with action R.id.skip arrives.
     */
    public void onEvent(CustomTabEvent event) {
        if(event.action == R.id.skip){
            cydeto_adapter.notifyDataSetChanged();
        }
    }


    /**
     * cydetoID null asks for the first page; offset is sent as the number of items wanted, not a
     * position. Answers come back to success and failure below.
     */
    private void getWhichits(String cydetoID, int offset){
        get_whichits_obj = new GetWhichitsObj();
        get_whichits_obj.UserID = shared_preferences.getString("com.cydeto.UserID", "");
        get_whichits_obj.Filter = mFilter;
        get_whichits_obj.HashTag = mTag;
        get_whichits_obj.Token = shared_preferences.getString("com.cydeto.Token", "");
        get_whichits_obj.LastCydetoID = cydetoID;
        get_whichits_obj.NumOfWhichits = offset;
        // The origin is a string resource looked up by the activity's class name, followed by "/"
        // and the tag.
        get_whichits_obj.OriginUrL = Tools.getStringResourceOriginByName(getContext(), "com.cydeto.UI.activity.MainActivity") + "/" + mTag ;

        ServerAPI.getInstance().cydetoService.getWhichits(get_whichits_obj, this);
    }

    @Override
    public void success(Whichits whichits, Response response) {
        // A page the pager has already dropped (HomeFragment.update rebuilds them) ignores its
        // late answer.
        if (isAdded())
            updateWhichits(whichits, response);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // The spinner stops and paging may try again; the next answer appends.
        swipeLayout.setRefreshing(false);
        lock_server_request = false;
        refresh = false;
    }

    /**
     * Only answers whose Result is "Success" change the list; anything else just clears refresh at
     * the end.
     */
    private void updateWhichits(Whichits whichits, Response response){
        if(whichits != null && whichits.Result !=null && whichits.Result.equals("Success")){
            int whichits_array_length = 0;

            if(whichits.Whichits.length > 0) {
                whichits_array_length = whichits.Whichits.length;
                // The lock is released for a non-empty page (and by failure). An empty page
                // leaves paging locked.
                lock_server_request = false;

                // A refresh answer first empties the list and tells the adapter every row was
                // removed, then new items are appended like any page.
                if(refresh) {
                    refresh = false;
                    array_cydeto.clear();

                    int swipe_rows= cydeto_adapter.getItemCount();
                    cydeto_adapter.notifyItemRangeRemoved(0, swipe_rows);
                    cydeto_adapter.notifyDataSetChanged();
                }

                try {
                    // Starts a background thread that prefetches the new items through the
                    // application's Picasso instance; any failure is ignored.
                    new WHPrefetchThread(((ApplicationHolder) getActivity().getApplicationContext()).picasso, whichits.Whichits).start();
                } catch (Exception e) {
                }

                // Items are appended in server order, each insertion notified at its new last
                // index.
                for(int i =0; i< whichits_array_length; ++i) {
                    array_cydeto.add(whichits.Whichits[i]);
                    cydeto_adapter.notifyItemInserted(array_cydeto.size() - 1);
                }
                cydeto_adapter.notifyDataSetChanged();

                swipeLayout.setRefreshing(false);

            }
            else{
                // An empty page that carries suggested users opens SuggestActivity with request
                // code 26, answered to this fragment. The suggestions are handed over through its
                // static fields, which are set before the start.
                if(whichits.Whichits.length == 0 && whichits.SuggestedUsers.length > 0){ // No cydeto arrays

                    SuggestActivity.suggest_users = whichits.SuggestedUsers;
                    SuggestActivity.suggest_hashtags = whichits.SuggestedHashTags;

                    Intent suggestIntent = new Intent(getActivity(), SuggestActivity.class);
                    startActivityForResult(suggestIntent,26);
                }else{
                    swipeLayout.setRefreshing(false);
                }
            }
        }
        // Reset for every answer, so a refresh that comes back empty or unsuccessful keeps the old
        // items and later pages append to them.
        refresh = false;
    }
    @Override
    public void onRefresh() {
        // A page the pager has only just made loads itself once its view is made (onActivityCreated).
        if (view == null) {
            mReload = true;
            return;
        }
        // Marks the answer as a replacement and fetches the first page.
        refresh = true;
        getWhichits(null, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Suggestions approved: the feed is fetched again with the users and tags now followed.
        if (requestCode == 26 && resultCode == Activity.RESULT_OK)
            onRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stored so a recreated fragment can rebuild the grid without waiting for the server.
        outState.putSerializable(WHLIST, array_cydeto);
        outState.putInt(COLOR, mColor);
        outState.putString(FILTER, mFilter);

        // The tag is saved only when set; on restore a missing key leaves mTag null.
        if(mTag != null)
            outState.putString(TAG, mTag);


    }
    public String getTagSearch(){
        return mTag;
    }

    /**
     * Unlike the constructor, this stores the tag as given, without lower-casing it.
     */
    public void setHashTag(String tag){
        mTag = tag;
    }

    /**
     * An offset of 0 means the app bar is fully expanded; only then does the activity's view
     * become visible and swipe-to-refresh work.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

        try {
            menuCallback.setVisibilityView(i == 0 ? true : false);
        }
        catch (Exception e){

        }

        // Before Lollipop, swipe-to-refresh stays disabled at every offset.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            swipeLayout.setEnabled(false);
        else
            swipeLayout.setEnabled(i == 0 ? true : false);
    }

    /**
     * Changes the filter used by the next request and by the cache key written in onStop.
     */
    public void setFilter(String filter){
        mFilter = filter;
    }
}
