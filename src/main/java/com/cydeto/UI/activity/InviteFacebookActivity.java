/*
 * Shows the user's Facebook friends who are also on the service and lets the user follow them or
 * invite others. When a Facebook access token exists and the user is connected, onCreate asks the
 * server for friends, and updateViewsWithData swaps the prompt area for the list; otherwise it
 * shows a button that opens LoginFacebookActivity, and a RESULT_OK return starts the same fetch.
 * Row taps arrive as EventBus UserActionEvents that either open a profile or go through
 * followUserByIndex, which "Follow all" also calls once per row. The invite buttons open a dialog
 * of share targets, and onItemClick builds the link for each target.
 */
package com.cydeto.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.cydeto.Constant;
import com.cydeto.Models.ShareAppItem;
import com.cydeto.R;
import com.cydeto.Server.Events.UserActionEvent;
import com.cydeto.Server.Recieve.FacebookFriendsResponse;
import com.cydeto.Server.Recieve.StatusBetweenUsersResult;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Server.Send.FindFacebookFriendsRequest;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.login.LoginFacebookActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.FillUserHeader;
import com.cydeto.Utils.Tools;
import com.cydeto.adapters.ShareAppAdapter;
import com.cydeto.adapters.UserBasicInfoAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteFacebookActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String PREVIEW_IMAGE_URL = "http://cdn.decidely.example/static/wh_app_invite_250615.png";
    public static final String APP_INVITE_URL = "http://goo.gl/EXAMPLE";
    public static final String INVITE_TEXT = "Hey! Come join Decidely, you will\n" +
            "never have to make a decision\n" +
            "again!";
    /**
     * Not static and has two %s slots: the first takes the channel name and the second the user
     * ID, so "Twitter" and a user ID fill the utm_source and utm_campaign values.
     */
    public String APP_INVITE_SMART_URL = "https://www.decidely.example/AppInvite.html?utm_source=%s&utm_term=Stores&utm_medium=Invite&utm_content=Download&utm_campaign=%s";
    public static final String APP_LINK_URL = "https://fb.me/FB_APP_LINK_ID";
    /**
     * Request code for the login screen; onActivityResult matches it before loading friends.
     */
    private static final int FB_LOGIN_REQUEST = 0X001;

    //Views
    private Toolbar mToolbar;
    private TextView tv_main_message;
    private RecyclerView rv_friends;
    private Button ib_invite_main;
    private Button ib_facebook;
    private RelativeLayout rl_main_area;
    private RelativeLayout rl_header;
    private Button ib_invite_header;
    private Button ib_follow_all;
    private ProgressBar progressBar;

    /**
     * Set by followAll and cleared by a single row's follow button, so followUserByIndex knows
     * whether an unfollow is allowed.
     */
    private boolean isFollowAllPressed;

    //Data
    private ArrayList<UserBasicInfo> usersToDisplay;

    //Adapter
    private UserBasicInfoAdapter adapter;

    //Raw
    private LinearLayoutManager layoutManager;
    /**
     * Set to FRIEND at the end of onCreate; it picks the dialog's share targets and is passed to
     * every share call.
     */
    private ShareAppItem.ShareType mShareType;
    private ApplicationHolder applicationHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_facebook);


        setTitle("");

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        tv_main_message = (TextView) findViewById(R.id.tv_find_message);
        rv_friends = (RecyclerView) findViewById(R.id.rv_users);
        rl_main_area = (RelativeLayout)findViewById(R.id.rl_main_area);
        rl_header = (RelativeLayout)findViewById(R.id.rl_header);
        ib_facebook = (Button)findViewById(R.id.bt_find_fb_friends);
        ib_invite_main = (Button)findViewById(R.id.bt_invite_friends_main);
        ib_invite_header = (Button)findViewById(R.id.bt_invite_header);
        ib_follow_all = (Button)findViewById(R.id.bt_follow_all);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        applicationHolder = (ApplicationHolder)getApplicationContext();

        //Init Data
        usersToDisplay = new ArrayList<>();

        //Init Adapters
        adapter = new UserBasicInfoAdapter(usersToDisplay,this);

        //Init friends RV
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        rv_friends.setItemAnimator(new DefaultItemAnimator());
        rv_friends.setLayoutManager(layoutManager);
        // The adapter starts on an empty list; updateViewsWithData later assigns it the server's
        // list through adapter.users.
        rv_friends.setAdapter(adapter);

        rv_friends.invalidate();

        // Friends are fetched only when there is a Facebook token and the app reports the user as
        // connected; otherwise the message area and Facebook button are shown and the list and
        // header stay hidden.
        if(AccessToken.getCurrentAccessToken() == null || !(applicationHolder.isUserConnected())){
            rl_main_area.setVisibility(View.VISIBLE);
            rv_friends.setVisibility(View.INVISIBLE);
            rl_header.setVisibility(View.INVISIBLE);
            ib_facebook.setVisibility(View.VISIBLE);
        } else{
           getFriendsFromFacebook();
        }

        ib_invite_header.setOnClickListener(this);
        ib_facebook.setOnClickListener(this);
        ib_invite_main.setOnClickListener(this);
        ib_follow_all.setOnClickListener(this);

        setSupportActionBar(mToolbar);

        mToolbar.setTitle("");

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.action_bar_back);
        }

        // Needed for onEvent to receive row clicks; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        mShareType = ShareAppItem.ShareType.FRIEND;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        //Report activity start life cycle
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    /**
     * Builds the invite dialog each time it is called; picking a row goes to onItemClick, which
     * receives the ShareAppItem at that position.
     */
    public void showDialog(){

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "find friends invite dialog", null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        View view = getLayoutInflater().inflate(R.layout.share_dialog,null);

        // Init Title
        View title = getLayoutInflater().inflate(R.layout.dialog_title_style, null);
        TextView tvTitle = (TextView) title.findViewById(R.id.title);
        tvTitle.setText("Invite friends to join Decidely");
        builder.setCustomTitle(title);

        // The share targets depend on mShareType, so this must run after onCreate has set it.
        ArrayList<ShareAppItem> appsToShare = ShareAppItem.getAppsToShare(this, mShareType);
        ListView listApps = (ListView) view.findViewById(R.id.lv_share_apps);
        listApps.setAdapter(new ShareAppAdapter(this, R.layout.share_app_row,appsToShare));
        listApps.setOnItemClickListener(this);


        builder.setView(view);
        builder.show();

    }

    /**
     * Needs a current Facebook AccessToken, because its token and user ID are read directly; it is
     * called only from onCreate's connected branch and after a successful login.
     */
    private void getFriendsFromFacebook(){

        progressBar.setVisibility(View.VISIBLE);
        ib_facebook.setVisibility(View.INVISIBLE);
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "find facebook friends", null);
        FindFacebookFriendsRequest request = new FindFacebookFriendsRequest();
        request.Token = applicationHolder.getUserToken();
        request.UserID = applicationHolder.getUserID();
        request.NetworkAccessToken = AccessToken.getCurrentAccessToken().getToken();
        request.NetworkName = "Facebook";
        request.NetworkUserID = AccessToken.getCurrentAccessToken().getUserId();
        // The origin string is looked up by this class's full name and sent with the request.
        request.OriginUrL = Tools.getStringResourceOriginByName(InviteFacebookActivity.this, getClass().getName());

        ServerAPI.getInstance().cydetoService.getFacebookFriendsForUser(
                request, new Callback<FacebookFriendsResponse>() {
                    @Override
                    public void success(FacebookFriendsResponse friends, Response response) {
                        // Replaces the list reference instead of filling the old one, so the
                        // adapter must be pointed at it again in updateViewsWithData.
                        usersToDisplay = friends.Data;
                        updateViewsWithData();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure only the spinner is hidden; the Facebook button that was
                        // hidden above is not shown again.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Called by EventBus for each posted UserActionEvent. A null event is ignored, and any view ID
     * other than the two cases below does nothing.
     */
    public void onEvent(UserActionEvent userItemClickedEvent) {

        if(userItemClickedEvent != null) {
            int posInList = userItemClickedEvent.IndexInList;
            switch (userItemClickedEvent.ViewID){
                case R.id.bt_follow_action:
                    // A single click clears the follow-all mode, so followUserByIndex may send an
                    // unfollow for an already followed friend.
                    isFollowAllPressed = false;
                    followUserByIndex(posInList);
                    break;
                case R.id.iv_follow_picture:
                    navigateToUser(posInList,userItemClickedEvent.UserImageView);
                    break;
            }

        }
    }

    /**
     * Opens the tapped friend's profile with a shared-element transition on the tapped image,
     * named by transition_user_profile_pic, and passes the friend's UserID as the "UserID" extra.
     */
    private void navigateToUser(int posInList,View parent) {

        UserBasicInfo userItem = usersToDisplay.get(posInList);
        String userID = userItem.UserID;
        Intent userActivity = new Intent(this, UserActivity.class);
        userActivity.putExtra("UserID", userID);
        FillUserHeader.setUserHeader(userItem);

        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this,
                        parent,getString(R.string.transition_user_profile_pic));
        ActivityCompat.startActivity(this, userActivity, activityOptions.toBundle());

    }

    /**
     * Sends a follow or unfollow for one row and updates that row from the server reply. An index
     * outside the list throws IndexOutOfBoundsException, which is caught and ignored.
     */
    private void followUserByIndex(final int posInList) {

        try{

            UserBasicInfo item = usersToDisplay.get(posInList);
            // Example: a friend whose status is Strangers makes canFollow true, so a Follow is
            // sent whether or not follow-all is active; any other status means Unfollow on a
            // single click and nothing during follow-all.
            final Boolean isFollowingAction = canFollow(item);

            // "Follow all" only follows; it never unfollows
            if (isFollowingAction || !isFollowAllPressed) {
                PerformActionOnUserObj userObj = new PerformActionOnUserObj();
                userObj.UserID = applicationHolder.getUserID();
                userObj.Token = applicationHolder.getUserToken();
                userObj.OriginUrL = Tools.getStringResourceOriginByName(InviteFacebookActivity.this, getClass().getName());
                if (!isFollowingAction) {
                    userObj.ActionToPerform = Constant.UserAction.Unfollow.ordinal();
                } else {
                    userObj.ActionToPerform = Constant.UserAction.Follow.ordinal();
                }

                userObj.UserIDToPerformActionOn = item.UserID;

                ServerAPI.getInstance().cydetoService.performActionOnUser(
                        userObj,
                        new Callback<StatusBetweenUsersResult>() {
                            @Override
                            public void success(StatusBetweenUsersResult status, Response response) {
                                // The row is changed only when Result equals "Success", ignoring
                                // case, and then only that position is redrawn; on any other
                                // result the row keeps its old state.
                                if (status.Result.equalsIgnoreCase("Success")) {
                                    usersToDisplay.get(posInList).StatusBetweenUsers = status.StatusBetweenUsers;
                                    adapter.notifyItemChanged(posInList);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d("FOLLOW","ERROR " + error.getMessage());
                            }
                        });
            }
        } catch(IndexOutOfBoundsException e){

        }
    }

    /**
     * Switches the screen between the friend list and the "no result" message. A null or empty
     * list counts as no friends, and the analytics event records how many were found.
     */
    private void updateViewsWithData() {

        // Keeps the adapter on the same list object that followUserByIndex and navigateToUser
        // index into.
        adapter.users = usersToDisplay;
        progressBar.setVisibility(View.GONE);
        if(adapter.users != null && adapter.users.size() > 0){
            AnalyticTracking.getInstance().sendEvent("ui_action",
                    "bt_click",
                    "facebook friends found", adapter.users.size());
            rl_main_area.setVisibility(View.GONE);
            rv_friends.setVisibility(View.VISIBLE);
            rl_header.setVisibility(View.VISIBLE);
            // Reports each position as inserted, starting from 0, because the adapter previously
            // held an empty list.
            for(int i=0;i < usersToDisplay.size();i++){
                adapter.notifyItemInserted(i);
            }
        } else{
            AnalyticTracking.getInstance().sendEvent("ui_action",
                    "bt_click",
                    "facebook friends not found", null);
            // Reuses the prompt area for the empty result; the Facebook button is not shown again
            // here.
            tv_main_message.setText(R.string.find_friends_no_result);

            rv_friends.setVisibility(View.INVISIBLE);
            rl_header.setVisibility(View.INVISIBLE);
            rl_main_area.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        // Both invite buttons open the same dialog.
        switch (v.getId()){
            case R.id.bt_invite_header:
            case R.id.bt_invite_friends_main:
                showDialog();
                break;
            case R.id.bt_find_fb_friends:
                authFacebookAndGetFriends();
                break;
            case R.id.bt_follow_all:
                followAll();
                break;
        }
    }

    /**
     * Sets follow-all mode, then calls followUserByIndex once per row; rows that canFollow rejects
     * are skipped there, so no unfollow is sent. Each call makes its own server request.
     */
    private void followAll() {

        isFollowAllPressed = true;

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "follow all", null);

        for(int posInList=0;posInList < usersToDisplay.size();posInList++) {
            followUserByIndex(posInList);
        }

    }

    /**
     * True only for the Followed and Strangers statuses, compared as enum ordinals against the
     * stored int.
     */
    private boolean canFollow(UserBasicInfo item) {

        return (item.StatusBetweenUsers == Constant.RelationshipStatus.Followed.ordinal() ||
                item.StatusBetweenUsers == Constant.RelationshipStatus.Strangers.ordinal());
    }

    /*
        Start Facebook activity (Login). Friends are loaded when it returns successfully.
     */
    private void authFacebookAndGetFriends(){

        //Report to analytics
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Login Facebook find friends", null);
        //Start the login screen
        Intent registerIntent = new Intent(this, LoginFacebookActivity.class);
        // The result comes back to onActivityResult under FB_LOGIN_REQUEST.
        startActivityForResult(registerIntent, FB_LOGIN_REQUEST);

    }

    /*
    * Load Facebook friends after a successful login
    * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode){
            case FB_LOGIN_REQUEST:
                // Only RESULT_OK triggers the fetch; a cancelled login leaves the prompt screen as
                // it is.
                if(resultCode == RESULT_OK) {
                    getFriendsFromFacebook();

                }

        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        //Report activity stop life cycle
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs the registration made in onCreate so no more events reach this activity once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


        // A null item ends the handler before analytics or sharing.
        ShareAppItem item = (ShareAppItem) adapterView.getItemAtPosition(i);
        if (item == null) {
            return;
        }

        AnalyticTracking.getInstance().sendEvent("ui_action",
                "bt_click", "invite friends " + item.appType, null);

        String user = applicationHolder.getUserID();

        // Each channel gets its own link: most fill APP_INVITE_SMART_URL with a channel name and
        // the user ID, Facebook uses APP_LINK_URL and SMS uses the fixed APP_INVITE_URL. Only the
        // Facebook and Google cases pass the preview image.
        switch (item.appType) {
            case FACEBOOK: {
                String url = String.format(APP_INVITE_SMART_URL, "Facebook",user);
                // Shares the app link with an empty text and no image URI.
                item.share(this, APP_LINK_URL, PREVIEW_IMAGE_URL, null, "", mShareType);
                break;
            }
            case MESSENGER: {
                String url = String.format(APP_INVITE_SMART_URL, "FacebookMessenger",user);
                item.share(this, url, PREVIEW_IMAGE_URL, null, INVITE_TEXT, mShareType);
                break;
            }
            case GOOGLE: {
                // Converts applicationHolder.image_uri to a string, so it must be set whenever
                // this case runs; the Twitter, SMS, WhatsApp and Email cases below also need it.
                item.share(this, String.format(APP_INVITE_SMART_URL, "Google",user), PREVIEW_IMAGE_URL, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            }
            case TWITTER:
                item.share(this, String.format(APP_INVITE_SMART_URL, "Twitter",user), null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            case SMS:
                item.share(this, APP_INVITE_URL, null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            case WHATSAPP:
                item.share(this, String.format(APP_INVITE_SMART_URL, "WhatsApp",user), null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
            case EMAIL:
                item.share(this, String.format(APP_INVITE_SMART_URL, "Email",user), null, applicationHolder.image_uri.toString(), INVITE_TEXT, mShareType);
                break;
        }


    }


}
