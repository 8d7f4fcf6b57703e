/*
 * Shows one cydeto as a card: its frames, the creator header, the vote and comment counters,
 * follow and share controls, and a horizontal panel of related whichits. The constructor reads the
 * user ID and token from the application holder and prepares a vote request. It then inflates and
 * looks up the views, wires the clicks and binds the data, in that order; refreshData later
 * rebinds the same views to another cydeto. A vote reported through VotedOnFrame updates the
 * counts on the card before the vote is sent to the server. Related whichits come back to this
 * object's success, where relatedFor filters them before the panel is animated in. Sharing saves a
 * PNG snapshot of the card on a background thread while the app-picker dialog is open, and the
 * image-based share targets wait on that thread before using the file.
 */
package com.cydeto.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;
import com.cydeto.Constant;
import com.cydeto.Models.ShareAppItem;
import com.cydeto.R;
import com.cydeto.Server.Events.GetCouponsForCydetoEvent;
import com.cydeto.Server.Events.VoteEvent;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Recieve.StatusBetweenUsersResult;
import com.cydeto.Server.Recieve.Cydeto.Frame;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.Whichits;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.Send.ViewRelatedRequest;
import com.cydeto.Server.Send.VoteObj;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.CommentsActivity;
import com.cydeto.UI.activity.EngageCardActivity;
import com.cydeto.UI.activity.IconActivity;
import com.cydeto.UI.activity.UserActivity;
import com.cydeto.UI.activity.VotesActivity;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.login.LoginActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.CircleTransform;
import com.cydeto.Utils.FillUserHeader;
import com.cydeto.Utils.HandleImagePathName;
import com.cydeto.Utils.LinkHelper;
import com.cydeto.Utils.Tools;
import com.cydeto.adapters.RelatedCydetoRecycleViewAdapter;
import com.cydeto.adapters.ShareAppAdapter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Card for one cydeto. It holds up to four frame slots, the creator header, the vote and comment
 * counters, the share dialog and the panel of related whichits. It also receives the
 * related-whichits response and clicks on related items.
 */
public class CydetoView extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener,ICydetoView,Callback<Whichits>,RelatedCydetoRecycleViewAdapter.ItemClickListner{

    private final String originUrL;
    /**
     * Shows TotalVoters. Its text color and left drawable switch between the not-voted and voted
     * styles to mark whether the viewer has voted on the current cydeto.
     */
    public TextView tv_votes;
    private TextView tv_question;
    private TextView tv_comments;
    private TextView tv_creator_name;
    private TextView tv_location;
    private ImageView iv_creator;
    private ImageView iv_follow;
    private ImageView iv_share;
    private ImageView iv_private;
    /**
     * Container of the related panel. It becomes visible in animateReleatedShow and is set to GONE
     * when the close animation ends or when refreshData moves the card to a different cydeto.
     */
    private RelativeLayout rl_relatedCydeto;
    /**
     * Horizontal list of related whichits. Every related response gives it a new adapter.
     */
    private RecyclerView rv_relatedCydeto;
    private ImageButton ib_close_related;

    private Context context;



    private RelatedCydetoRecycleViewAdapter relatedCydetoAdapter;

    /**
     * Holds exactly four frame slots in layout order, so slot i shows cydeto.Frames[i].
     */
    private List<CydetoFrameView> framesViews;
    /**
     * Read for "com.cydeto.connected", which decides whether follow, votes list, icons, profile
     * and coupon taps go ahead or open the login screen.
     */
    private SharedPreferences shared_preferences;
    private Cydeto cydeto;
    /**
     * Holds the viewer's token and user ID and the current cydeto ID, with FrameID filled in per
     * vote. The related and view-related requests also copy their token and user ID from it.
     */
    private VoteObj voteRequest;
    /**
     * Frame count of the current cydeto. It bounds the loop in VotedOnFrame and is reset by
     * refreshData.
     */
    private int numberOfFrames;

    /**
     * Inner rl_main_cydeto layout. This is what the share snapshot renders, so anything in
     * mainCydetoView outside it does not appear in the shared image.
     */
    private RelativeLayout cydetoView;
    /**
     * Root inflated from cydeto_view_layout and added as the only child of this FrameLayout.
     */
    private RelativeLayout mainCydetoView;
    /**
     * Played on the votes counter after each vote.
     */
    private Animation enlargeAnimation;
    private Picasso picasso;
    private SharedPreferences prefs;
    /**
     * File URI of the saved snapshot, written by imageThread. Share targets that use it join that
     * thread first.
     */
    private Uri picUri;
    /**
     * Rebuilt from the frames on every bind.
     */
    private ArrayList<Frame> framesForGallery;
    /**
     * Set to WH in the constructor and passed both to the app list and to the share calls.
     */
    private ShareAppItem.ShareType mShareType;
    /**
     * Copy of the latest related response, backing the related adapter.
     */
    private ArrayList<Cydeto> relatedWhichits;
    // The cydeto whose related whichits were asked for last.
    private String relatedFor;
    /**
     * Captured once in the constructor and compared with the creator's ID to decide canVote, so a
     * later change of the logged-in user does not reach this view.
     */
    private final String userID;
    /**
     * Left compound drawable of the votes label before the viewer votes, with votedResource used
     * afterwards. Both are loaded once and reused on every bind and vote.
     */
    private final Drawable noVotedResource;
    private final Drawable votedResource;

    private final ApplicationHolder applicationHolder;
    private final ServerAPI serverAPI;

    /**
     * The latest snapshot thread. Each share click starts a new one and replaces this reference.
     */
    private Thread imageThread;
    AnalyticTracking analyticTracking;


    /**
     * The context must be an Activity, since setupViews and the navigation methods cast it, and
     * cydeto.Frames must be set because its length is read here.
     */
    public CydetoView(Context context,Cydeto cydeto){
        super(context);
        // Built from the hosting activity's class name plus the cydeto ID, and sent with the
        // related and activity requests.
        originUrL = Tools.getStringResourceOriginByName(context, context.getClass().getName())
                + '/' + cydeto.CydetoID;
        noVotedResource = ResourcesCompat
                .getDrawable(context.getResources(), R.drawable.custom_cydeto_statistics_tap, null);
        votedResource = ResourcesCompat.
                getDrawable(context.getResources(), R.drawable.custom_cydeto_statistics_voted_tap, null);
        // The cast requires the application object to be an ApplicationHolder.
        applicationHolder = (ApplicationHolder)context.getApplicationContext();
        picasso = applicationHolder.picasso;
        userID = applicationHolder.getUserID();

        this.context = context;
        // Both preference handles open the same "com.cydeto" file.
        shared_preferences = context.getSharedPreferences("com.cydeto",Context.MODE_PRIVATE);
        this.cydeto = cydeto;
        voteRequest = new VoteObj();
        // Token and user ID come from the application holder here, while the activity reports in
        // onClick read them from the preferences.
        voteRequest.Token = applicationHolder.getUserToken();
        voteRequest.UserID = applicationHolder.getUserID();
        voteRequest.CydetoID = cydeto.CydetoID;
        numberOfFrames = cydeto.Frames.length;
        prefs = context.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        mShareType = ShareAppItem.ShareType.WH;
        serverAPI = ServerAPI.getInstance();
        analyticTracking = AnalyticTracking.getInstance();

        // The related request is sent before the views exist. Its result is handled in success,
        // which uses rv_relatedCydeto and so relies on arriving after setupViews has run.
        if(cydeto.displayMoreWhichits) {
            getRelatedWhichits();
        }

        // setupViews must run first, because setupClicks and bindDataToViews use the views it
        // looks up. mainCydetoView is attached only once it has been filled.
        setupViews();
        setupClicks();
        bindDataToViews();
        addView(mainCydetoView);
    }
    /**
     * Lists the share apps for mShareType in a dialog. This view is the list's item listener, so a
     * tapped row arrives in onItemClick.
     */
    public void showDialog() {
        analyticTracking.sendEvent("ui_action","bt_click","share cydeto dialog",null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Share with :");
        builder.setCancelable(true);



        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View shareAppsView  = inflater.inflate(R.layout.share_dialog, null);

        View titleView = inflater.inflate(R.layout.dialog_title_style, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.title);
        titleText.setText("Share with your friends");
        // The custom title view takes the place of the plain title set above.
        builder.setCustomTitle(titleView);
        ArrayList<ShareAppItem> apps = ShareAppItem.getAppsToShare(context,mShareType);
        ListView lv_share_apps = (ListView) shareAppsView.findViewById(R.id.lv_share_apps);
        lv_share_apps.setAdapter(new ShareAppAdapter(context, R.layout.share_app_row, apps));


        // Row taps go to onItemClick, which does the actual sharing.
        lv_share_apps.setOnItemClickListener(this);

        builder.setView(shareAppsView);
        builder.show();


    }

    /**
     * Throws ClassCastException when the context is not an Activity, because the inflater is taken
     * from the Activity.
     */
    private void setupViews(){
        mainCydetoView = (RelativeLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.cydeto_view_layout, null);
        cydetoView = (RelativeLayout) mainCydetoView.findViewById(R.id.rl_main_cydeto);
        iv_creator = (ImageView) mainCydetoView.findViewById(R.id.iv_creator_pic);
        tv_creator_name = (TextView) mainCydetoView.findViewById(R.id.tv_cydeto_user_name);
        tv_question = (TextView) mainCydetoView.findViewById(R.id.tv_question);
        tv_comments = (TextView) mainCydetoView.findViewById(R.id.tv_bottom_comments);
        tv_votes = (TextView) mainCydetoView.findViewById(R.id.tv_bottom_votes);
        iv_private = (ImageView) mainCydetoView.findViewById(R.id.iv_private_cydeto);
        iv_follow = (ImageView) mainCydetoView.findViewById(R.id.iv_follow_user);
        iv_share = (ImageView) mainCydetoView.findViewById(R.id.iv_bottom_share);
        tv_location = (TextView) mainCydetoView.findViewById(R.id.tv_location);
        rl_relatedCydeto = (RelativeLayout) mainCydetoView.findViewById(R.id.rl_related_cydeto);
        rv_relatedCydeto = (RecyclerView) mainCydetoView.findViewById(R.id.rv_related_whichits);
        // Horizontal, not reversed; success later casts the layout manager back to
        // LinearLayoutManager.
        rv_relatedCydeto.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ib_close_related = (ImageButton) mainCydetoView.findViewById(R.id.ib_close_related);
        // The order of these adds fixes which slot shows which frame index.
        framesViews = new ArrayList<>();
        framesViews.add((CydetoFrameView) mainCydetoView.findViewById(R.id.iv_frame_1));
        framesViews.add((CydetoFrameView) mainCydetoView.findViewById(R.id.iv_frame_2));
        framesViews.add((CydetoFrameView) mainCydetoView.findViewById(R.id.iv_frame_3));
        framesViews.add((CydetoFrameView) mainCydetoView.findViewById(R.id.iv_frame_4));
        enlargeAnimation = AnimationUtils.loadAnimation(context, R.anim.enlarge_anim);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Dispatches by view ID. The IDs handled here are the ones setupClicks registers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_follow_user:
                // The follow report is sent before followUser runs, so it goes out even when the
                // viewer is not connected and gets the login screen instead.
                serverAPI.sendCydetoUserActivity(prefs.getString("com.cydeto.UserID", ""), prefs.getString("com.cydeto.Token", ""), ServerAPI.Actions.FOLLOW_FROM_CYDETO.getVal(), cydeto.CydetoID,originUrL);
                followUser();
                break;
            // Both share buttons start a new snapshot thread and show the dialog at once, without
            // waiting, so the file may still be written while the user picks an app.
            case R.id.iv_bottom_share:
            case R.id.rl_share:
                imageThread = new Thread() {
                    public void run() {
                        File image = HandleImagePathName.saveIamge(getBitmapFromView(cydetoView), 0, "cydeto_" + cydeto.CydetoID + ".png", true);

                        // picUri is only set once the save call returns; readers rely on joining
                        // imageThread.
                        picUri = Uri.fromFile(image);
                    }
                };
                imageThread.start();

                showDialog();

                break;
            case R.id.iv_creator_pic:
            case R.id.tv_cydeto_user_name:
                analyticTracking.sendEvent("ui_action","explore_cydeto","view creator profile",null);
                // Sent before the login and self-profile checks in onUserImageClick, so it is
                // reported even when no profile opens.
                serverAPI.sendCydetoUserActivity(prefs.getString("com.cydeto.UserID", ""), prefs.getString("com.cydeto.Token", ""), ServerAPI.Actions.VIEW_USER_PROFILE_FROM_CYDETO.getVal(), cydeto.CydetoID,originUrL);
                onUserImageClick();
                break;

            case R.id.tv_bottom_comments:
                gotoComments();
                break;

            case R.id.tv_bottom_votes:
                gotoVotes();
                break;
            case R.id.tv_bottom_icons:
                goToIcons();
                break;
            case R.id.ib_close_related:
                closeRelated();
                break;
            default:
                break;
        }
    }

    /**
     * Reports where the close happened, then plays the close animation, which hides the panel when
     * it ends.
     */
    private void closeRelated() {
        // displayMoreWhichits marks the cydeto page; otherwise the view is on the feed.
        String source = cydeto.displayMoreWhichits?"Cydeto Page":"Feed";
        analyticTracking.sendEvent("ui_action","explore_cydeto","Close Related Cydeto " +source,null);
        animateReleatedClose();
    }

    /**
     * Connected viewers get a follow or unfollow request; anyone else is sent to the login screen.
     */
    private void followUser() {

        if(shared_preferences.getBoolean("com.cydeto.connected",false)){
            PerformActionOnUserObj performActionOnUserObj = new PerformActionOnUserObj();
            performActionOnUserObj.UserID = applicationHolder.getUserID();
            performActionOnUserObj.Token = applicationHolder.getUserToken();
            performActionOnUserObj.UserIDToPerformActionOn = cydeto.Creator.UserID;
            // With a stored status of Strangers or Followed the request is Follow, and the icon
            // switches to the following image at once, before the server answers. Any other status
            // sends Unfollow.
            if(cydeto.Creator.StatusBetweenUsers ==
                            Constant.RelationshipStatus.Strangers.ordinal()
                        || cydeto.Creator.StatusBetweenUsers == Constant.RelationshipStatus.Followed.ordinal()) {
                performActionOnUserObj.ActionToPerform = Constant.UserAction.Follow.ordinal();
                iv_follow.setImageResource(R.drawable.following_on_explore);
                analyticTracking.sendEvent("ui_action","explore_cydeto","follow user Button",null);

            }else {
                performActionOnUserObj.ActionToPerform = Constant.UserAction.Unfollow.ordinal();
                iv_follow.setImageResource(R.drawable.cydeto_user_follow);
                analyticTracking.sendEvent("ui_action","explore_cydeto","unfollow user Button",null);

            }


            serverAPI.cydetoService.performActionOnUser(performActionOnUserObj,new Callback<StatusBetweenUsersResult>() {
                        @Override
                        public void success(StatusBetweenUsersResult statusBetweenUsersResult, Response response) {
                            // The server's status replaces the local one, so the next tap chooses
                            // its action from it.
                            cydeto.Creator.StatusBetweenUsers = statusBetweenUsersResult.StatusBetweenUsers;

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the icon goes back to the follow image in both branches.
                            // The stored status is left unchanged, so the next tap sends the same
                            // action again.
                            iv_follow.setImageResource(R.drawable.cydeto_user_follow);
                        }
                    });
        }


        else {
            Intent loginActivity = new Intent(context,LoginActivity.class);
            context.startActivity(loginActivity);
        }
    }

    /**
     * Not gated by login, unlike votes and icons.
     */
    private void gotoComments(){
        // The cydeto and this view are handed over through static fields and appData, not through
        // intent extras.
        CydetoActivity.cydeto = cydeto;
        CydetoActivity.cydeto_view = this;
        applicationHolder.appData.currentCydeto = this.cydeto;
        Intent gotoComments = new Intent(context,CommentsActivity.class);
        context.startActivity(gotoComments);
        ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        analyticTracking.sendEvent("ui_action","explore_cydeto","Comment Button",null);

    }
    /**
     * The static field and appData are set before the login check, so they hold this cydeto even
     * when the login screen opens instead.
     */
    private void goToIcons(){
        CydetoActivity.cydeto = cydeto;
        applicationHolder.appData.currentCydeto = this.cydeto;
        if(shared_preferences.getBoolean("com.cydeto.connected",false)){

            Intent gotoComments = new Intent(context,IconActivity.class);
            context.startActivity(gotoComments);
            ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            analyticTracking.sendEvent("ui_action","explore_cydeto","icons Button",null);

        }

        else{
            // Unlike the other login redirects, this one is started for a result with request code
            // 22, so the hosting activity's onActivityResult receives the outcome.
            Intent loginActivity = new Intent(context,LoginActivity.class);
            ((Activity)context).startActivityForResult(loginActivity,22);
        }
    }

    /**
     * appData.currentCydeto is set only on the connected path, just before VotesActivity starts.
     */
    private void gotoVotes(){
        if(shared_preferences.getBoolean("com.cydeto.connected",false)) {
            analyticTracking.sendEvent("ui_action","explore_cydeto","Votes Button",null);

            applicationHolder.appData.currentCydeto = this.cydeto;
            Intent gotoVotes = new Intent(context,VotesActivity.class);

            context.startActivity(gotoVotes);
        }
        else {
            Intent loginActivity = new Intent(context,LoginActivity.class);
            context.startActivity(loginActivity);
        }
    }
    /**
     * Does nothing for a connected viewer who taps their own picture or name.
     */
    private void onUserImageClick(){
        if(shared_preferences.getBoolean("com.cydeto.connected",false)){
            if(!shared_preferences.getString("com.cydeto.UserID", "").equals(cydeto.Creator.UserID)){
                Intent profileActivity = new Intent(context, UserActivity.class);
                profileActivity.putExtra("UserID",cydeto.Creator.UserID);
                String transitionName = context.getString(R.string.transition_user_profile_pic);
                new FillUserHeader(cydeto.Creator);
                // Shares iv_creator with the profile screen as a scene transition element, keyed
                // by the transition_user_profile_pic string.
                ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, iv_creator, transitionName);
                ActivityCompat.startActivity((Activity)context, profileActivity, transitionActivityOptions.toBundle());
                ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
        else {
            Intent loginActivity = new Intent(context,LoginActivity.class);
            context.startActivity(loginActivity);
        }
    }
    /**
     * Builds an ACTION_SEND intent carrying the snapshot PNG and a text with the share link, and
     * opens it through Tools.customChooserIntentNoFb from a background thread.
     */
    private void shareOn(){
        analyticTracking.sendEvent("ui_action","bt_click","Cydeto Share",null);

        Thread shareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cydeto_url = getResources().getString(R.string.cydeto_url);
                    // The link is the cydeto_url resource plus the cydeto ID and a fixed query
                    // whose campaign value is the stored user name.
                    cydeto.ShortUrl =  cydeto_url + cydeto.CydetoID + "?utm_source=CydetoApp&utm_term=WebApp&utm_medium=ShareOn&utm_content=CydetoPost&utm_campaign=" + prefs.getString("com.cydeto.user.UserName","");

                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.putExtra(android.content.Intent.EXTRA_STREAM,picUri);

                    share.putExtra(Intent.EXTRA_SUBJECT , cydeto.Creator.FullName + " " + context.getString(R.string.shareon_header));
                    share.setType("image/png");
                    share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareon_message) + "\n\n" + cydeto.ShortUrl);
                    context.startActivity(Tools.customChooserIntentNoFb(share, "Share using",context));
                }
                catch (Exception e){

                }
            }
        });

        shareThread.start();




    }


    @SuppressWarnings("deprecation")
    private void setupClicks(){
        // All of these route to onClick(View).
        iv_creator.setOnClickListener(this);
        tv_creator_name.setOnClickListener(this);
        tv_comments.setOnClickListener(this);
        tv_votes.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_follow.setOnClickListener(this);
        ib_close_related.setOnClickListener(this);
        // The icons and share buttons are looked up here only to register the listener; no field
        // keeps them.
        mainCydetoView.findViewById(R.id.tv_bottom_icons).setOnClickListener(this);
        mainCydetoView.findViewById(R.id.rl_share).setOnClickListener(this);

        // The long-press listener reads the cydeto field when pressed, so after refreshData it
        // opens the options dialog for the new cydeto.
        this.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                new CydetoOptionsDialog(cydeto, context);


                return true;
            }
        });

    }
    private void bindDataToViews(){
        // Resets the votes label to the not-voted style before the loop. Without this, a
        // refreshData rebind would keep the voted style from the earlier cydeto.
        tv_votes.setTextColor(getResources().getColor(R.color.new_font_cydeto));
        tv_votes.setCompoundDrawablesWithIntrinsicBounds(noVotedResource, null, null, null);

         // Rebuilt on each bind so it lists only the current cydeto's frames.
         framesForGallery = new ArrayList<>();
        for (int i = 0; i < cydeto.Frames.length;i++) {
            Frame frame = cydeto.Frames[i];
            framesForGallery.add(frame);
            // A frame counts as voted when its ID matches SelectedFrameID, ignoring case; a null
            // SelectedFrameID means no vote yet.
            boolean isVoted =cydeto.SelectedFrameID!=null && cydeto.SelectedFrameID.equalsIgnoreCase(frame.FrameID) ;
            // canVote is true when the viewer created this cydeto or has already picked a frame.
            // It is the same for every frame.
            boolean canVote =  userID.equalsIgnoreCase(cydeto.Creator.UserID) || cydeto.SelectedFrameID !=null;

            if(isVoted){
                // Records the index of the voted frame. When no frame matches, frame_selected
                // keeps whatever value it had before.
                cydeto.frame_selected = i;
                tv_votes.setTextColor(getResources().getColor(R.color.new_following));
                tv_votes.setCompoundDrawablesWithIntrinsicBounds(votedResource, null, null, null);

            }

            // There are only four frame slots, so a cydeto with more than four frames throws
            // IndexOutOfBoundsException here.
            framesViews.get(i).setFrame(frame, cydeto.CydetoID, canVote , isVoted, cydeto.TotalVoters, this);
            framesViews.get(i).setVisibility(View.VISIBLE);
        }
        // Hides the slots beyond the frame count; with two frames, slots 2 and 3 become GONE.
        for(int index = cydeto.Frames.length; index < framesViews.size();index++){
            framesViews.get(index).setVisibility(View.GONE);
        }
        // Clears the picture first so a rebound card does not show the previous creator's image
        // while Picasso loads the new one.
        iv_creator.setImageBitmap(null);
        if(StringUtils.isEmpty(cydeto.Creator.SmallProfilePictureUrl)){
            iv_creator.setImageResource(R.drawable.user_avatar);
        }
        else {
            // The avatar drawable is shown while loading, and the result is cropped to a circle
            // with a halo-colored ring of width 2.
            picasso.load(cydeto.Creator.SmallProfilePictureUrl)
                    .placeholder(R.drawable.user_avatar)

                    .transform(new CircleTransform(context.getResources().getColor(R.color.new_halo),2))
                    .into(iv_creator);
        }
        tv_creator_name.setText("@" + cydeto.Creator.UserName);
        tv_question.setText(cydeto.Caption);
        // Runs after the caption is set, so it works on the current text.
        LinkHelper.Hashtagfy(tv_question);

        tv_comments.setText(cydeto.TotalComments + "");
        tv_votes.setText(cydeto.TotalVoters+"");

        // IsPrivateCydeto is a boxed Boolean and is unboxed here, so it must be set.
        iv_private.setVisibility(cydeto.IsPrivateCydeto.booleanValue()?View.VISIBLE:View.GONE);
        // Uses the same Strangers-or-Followed test as followUser; the follow button is shown only
        // in those two states.
        boolean is_following = cydeto.Creator.StatusBetweenUsers ==
                Constant.RelationshipStatus.Strangers.ordinal() ||
                cydeto.Creator.StatusBetweenUsers == Constant.RelationshipStatus.Followed.ordinal();

        iv_follow.setVisibility(is_following?View.VISIBLE:View.GONE);
        tv_location.setText(cydeto.LocationName);
        // An empty or null location hides the label.
        tv_location.setVisibility(StringUtils.isEmpty(cydeto.LocationName)?View.GONE:View.VISIBLE);

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Reuses the existing views for another cydeto. Related whichits are fetched again only when
     * displayMoreWhichits is set; the related panel of another cydeto is hidden.
     */
    public void refreshData(Cydeto cydeto){
        // Compares with the cydeto still in the field, before it is replaced, so the related panel
        // stays open only when the same cydeto is rebound.
        if(!cydeto.CydetoID.equals(this.cydeto.CydetoID))
            rl_relatedCydeto.setVisibility(View.GONE);
        this.cydeto = cydeto;
        // Keeps later votes and related requests pointed at the new cydeto.
        voteRequest.CydetoID = cydeto.CydetoID;
        numberOfFrames = cydeto.Frames.length;
        if(cydeto.displayMoreWhichits)
            getRelatedWhichits();
        bindDataToViews();
    }
    /**
     * The reply arrives in this object's success or failure. relatedFor is set before sending so
     * success can drop answers meant for an earlier cydeto.
     */
    private void getRelatedWhichits(){
        DefaultSend defaultSend = new DefaultSend();
        defaultSend.CydetoID =  cydeto.CydetoID;
        defaultSend.Token = voteRequest.Token;
        defaultSend.UserID = voteRequest.UserID;
        defaultSend.OriginUrL = originUrL;
        relatedFor = cydeto.CydetoID;

          serverAPI.cydetoService.getRelatedWhichits(defaultSend,this);



    }
    /**
     * Connected viewers open EngageCardActivity with the cydeto ID, creator details and the tapped
     * frame ID as extras; others go to login. Passing the creator object as an extra requires it
     * to be Serializable or Parcelable.
     */
    @Override
    public void CouponClicked(String frameID) {
        if (shared_preferences.getBoolean("com.cydeto.connected", false)) {
            analyticTracking.sendEvent("ui_action","explore_cydeto","Coupon Button",null);

            Intent gotoEngageCoupon = new Intent(context, EngageCardActivity.class);
            gotoEngageCoupon.putExtra("cydeto_extra", cydeto.CydetoID);
            gotoEngageCoupon.putExtra("User_name_exstra", cydeto.Creator.UserName);
            gotoEngageCoupon.putExtra("cover_image_extra", cydeto.Creator.AndroidCoverPhotoUrl);
            gotoEngageCoupon.putExtra("user_image_extra", cydeto.Creator.SmallProfilePictureUrl);
            gotoEngageCoupon.putExtra("frame_extra", frameID);
            gotoEngageCoupon.putExtra("creator_id",cydeto.Creator);

            context.startActivity(gotoEngageCoupon);
        }
        else {

            Intent loginActivity = new Intent(context,LoginActivity.class);
            context.startActivity(loginActivity);
        }

    }
    /**
     * Moves the viewer's vote locally, then sends it. For example, a move from frame A (6 votes)
     * to B (4) with 10 voters gives A 5, B 5 and 10 voters; a first vote on B turns 10 voters into
     * 11 and B's 4 votes into 5. Voting again for the same frame leaves every count unchanged.
     */
    @Override
    public void VotedOnFrame(String frameID) {
        final String oldSelected = cydeto.SelectedFrameID;
        // Posted on the default EventBus before any count changes.
        EventBus.getDefault().post(new VoteEvent());

        cydeto.SelectedFrameID = frameID;
        // Only a first vote adds a voter; moving a vote keeps the total.
        if(oldSelected == null)
            cydeto.TotalVoters ++;


        for(int i = 0; i < numberOfFrames;i++){
            CydetoFrameView frameView = framesViews.get(i);
            final Frame frame = cydeto.Frames[i];
            // When oldSelected is null, equalsIgnoreCase returns false, so a first vote removes
            // nothing.
            if(frame.FrameID.equalsIgnoreCase(oldSelected))
                frame.TotalVotesForFrame--;
            if(frame.FrameID.equalsIgnoreCase(cydeto.SelectedFrameID)) {
                frame.TotalVotesForFrame++;
                cydeto.frame_selected = i;
            }
            // Each slot gets the new total, its frame's count and whether it is now the selected
            // one.
            frameView.updateVoteForFrame(cydeto.TotalVoters,
                    frame.TotalVotesForFrame,
                    frame.FrameID.equalsIgnoreCase(cydeto.SelectedFrameID));

        }
        analyticTracking.sendEvent("ui_action","bt_click","Vote",null);
        // Switches the votes label to the voted style, as bindDataToViews does for a voted frame.
        tv_votes.setTextColor(getResources().getColor(R.color.new_following));
        tv_votes.setCompoundDrawablesWithIntrinsicBounds(votedResource, null, null, null);

        tv_votes.setText(cydeto.TotalVoters + "");
        tv_votes.startAnimation(enlargeAnimation);
        voteRequest.FrameID = frameID;
        // Both callbacks are empty, so the counts set above are what the card shows whatever the
        // server answers.
        serverAPI.cydetoService.voteOnCydeto(voteRequest, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult cydetoResult, Response response) {


            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        // On the feed, related whichits are fetched after a vote, and only when showRelated allows
        // it. On the cydeto page they were already fetched when the view was built or refreshed.
        if(!cydeto.displayMoreWhichits) {
            // showRelated on the application holder decides whether this feed vote fetches related
            // whichits.
            if(applicationHolder.showRelated())
            getRelatedWhichits();
        }

    }



    /**
     * The bitmap takes the view's current width and height, so the view must already be laid out;
     * Bitmap.createBitmap throws IllegalArgumentException for a zero size.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }


    /**
     * Posts a prefetch event for the cydeto's coupons when at least one frame qualifies; the loop
     * stops at the first match.
     */
    private void tryGetCouponData(){
        if(cydeto != null){
            boolean hasCoupon = false;
            for (int i = 0; i < cydeto.Frames.length && !hasCoupon;i++){
                // frames with input source 4 carry coupons
                if(cydeto.Frames[i].FrameInputSource == 4){
                    hasCoupon = true;
                }
            }
            if(hasCoupon){
                GetCouponsForCydetoEvent getCouponsForCydetoEvent = new GetCouponsForCydetoEvent();
                // The request ID is "coupons_" plus the cydeto ID.
                getCouponsForCydetoEvent.requestID = "coupons_" +cydeto.CydetoID;
                getCouponsForCydetoEvent.cydetoID = cydeto.CydetoID;
                getCouponsForCydetoEvent.prefetchMode = 'P';
                // Posted on the default EventBus; this class does not handle the reply.
                EventBus.getDefault().post(getCouponsForCydetoEvent);
            }
        }
    }

    @Override
    public void success(Whichits related, Response response) {
         // A late answer for a cydeto this view no longer shows is dropped.
         if(!cydeto.CydetoID.equals(relatedFor))
             return;
         // Copies the response array into a new ArrayList, since Arrays.asList alone gives a
         // fixed-size list.
         relatedWhichits = new ArrayList<>(Arrays.asList(related.Whichits));

        // Every accepted response builds a new adapter with this view as the item click listener.
        relatedCydetoAdapter = new RelatedCydetoRecycleViewAdapter(context,relatedWhichits,this);
        rv_relatedCydeto.setAdapter(relatedCydetoAdapter);

        rv_relatedCydeto.setHasFixedSize(true);
        rv_relatedCydeto.setItemAnimator(new DefaultItemAnimator());


        // Then scrolls to the first item with an offset of -60 px, placing its start 60 px before
        // the list's start edge.
        relatedCydetoAdapter.notifyDataSetChanged();
        ((LinearLayoutManager)rv_relatedCydeto.getLayoutManager()).scrollToPositionWithOffset( 0 , -60);
        // Makes the panel visible and slides it in.
        animateReleatedShow();

    }

    /**
     * Resets alpha and translation first so the fade always starts from the fully shown state.
     * Both animators run together for 300 ms. The panel rises by half of related_cydeto_size; a
     * 200 px size, for example, moves it to -100.
     */
    private void animateReleatedClose(){
        final int halfHeight = context.getResources().getDimensionPixelSize(R.dimen.related_cydeto_size) / 2;
        ViewHelper.setAlpha( rl_relatedCydeto, 1f);
        ViewHelper.setTranslationY( rl_relatedCydeto, 0);
        AnimatorSet set = new AnimatorSet();


        set.playTogether(
                ObjectAnimator.ofFloat(rl_relatedCydeto, "alpha", 0));

        set.playTogether(
                ObjectAnimator.ofFloat(rl_relatedCydeto , "translationY" , -1 * halfHeight));
        set.setDuration(300);
        set.setInterpolator(new AccelerateInterpolator());
        // The panel is set to GONE whether the animation ends or is cancelled, so it never stays
        // visible but transparent.
        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                rl_relatedCydeto.setVisibility(GONE);
                            }


                            @Override
                            public void onAnimationCancel(Animator animator) {
                                rl_relatedCydeto.setVisibility(GONE);
                            }
                        }

        );
        set.start();

    }
    /**
     * Mirrors the close: the panel is made visible, starts transparent and half its size above its
     * place, then fades in and slides down to 0 over 300 ms with deceleration.
     */
    private void animateReleatedShow(){
        rl_relatedCydeto.setVisibility(View.VISIBLE);
        final int halfHeight = context.getResources().getDimensionPixelSize(R.dimen.related_cydeto_size) / 2;

        ViewHelper.setAlpha(rl_relatedCydeto, 0f);
        ViewHelper.setTranslationY(rl_relatedCydeto, -1 * halfHeight);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(rl_relatedCydeto, "alpha", 1));
        set.playTogether(
                ObjectAnimator.ofFloat(rl_relatedCydeto, "translationY", 0));
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        set.start();
    }

    /**
     * A failed related request leaves the panel as it was.
     */
    @Override
    public void failure(RetrofitError error) {

    }

    @Override
    public void onClick(Cydeto cydeto) {
        // The source label reflects the cydeto this view shows, not the related one that was
        // tapped. The view report is sent without waiting for its reply.
        String source = this.cydeto.displayMoreWhichits?"Cydeto Page":"Feed";
        analyticTracking.sendEvent("ui_action", "explore_cydeto","View Related Cydeto " +source ,null);
        // Pairs this card's cydeto as CydetoID with the tapped one as TargetCydetoID.
        ViewRelatedRequest viewRelatedRequest = new ViewRelatedRequest();
        viewRelatedRequest.CydetoID = this.cydeto.CydetoID;
        viewRelatedRequest.Token = voteRequest.Token;
        viewRelatedRequest.UserID = voteRequest.UserID;
        viewRelatedRequest.TargetCydetoID = cydeto.CydetoID;

        serverAPI.cydetoService.viewRelatedCydeto(viewRelatedRequest, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult defaultResult, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        // Opens the tapped cydeto in CydetoActivity by its ID.
        Intent intent = new Intent(context, CydetoActivity.class);
        intent.putExtra("CYDETO_ID",cydeto.CydetoID);

        context.startActivity(intent);
    }

    /**
     * Handles a tap on a row of the share dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ShareAppItem itemClicked = (ShareAppItem)parent.getItemAtPosition(position);
        // A null row is ignored before anything is logged.
        if(itemClicked == null)return;
        analyticTracking.sendEvent("ui_action","bt_click","invite friends " +itemClicked.appType,null);

        // With a non-Activity context the analytics event is still sent, but nothing is shared.
        if(false == (context instanceof Activity)) {
            return;
        }
        // Runs on its own thread so that waiting for the snapshot does not block the UI thread.
        Thread shareThread = new Thread(new Runnable() {
            @Override
                public void run() {
                    try {
                        String cydeto_url = getResources().getString(R.string.cydeto_url);
                        // Overwrites the cydeto's ShortUrl on every share. The campaign parameter
                        // is the stored user name, which is empty when none is saved.
                        cydeto.ShortUrl =  cydeto_url + cydeto.CydetoID + "?utm_source=CydetoApp&utm_term=WebApp&utm_medium=ShareOn&utm_content=CydetoPost&utm_campaign=" + prefs.getString("com.cydeto.user.UserName","");

                        String message = cydeto.Creator.FullName + " " + context.getString(R.string.shareon_header);
                        String analyticsValue = "";
                        // SMS, email, WhatsApp and Twitter wait for the snapshot and pass picUri.
                        // Facebook passes no image and always uses the WH type. Messenger and
                        // Google take the image URI from the application holder.
                        switch(itemClicked.appType) {
                            case SMS:
                                imageThread.join();
                                itemClicked.share((Activity) context, cydeto.ShortUrl, null, picUri.toString(), message, mShareType);
                                analyticsValue = "SMS";
                                break;
                            case EMAIL:
                                imageThread.join();
                                // The email text joins the header message and the caption with a
                                // "|" separator.
                                itemClicked.share((Activity) context, cydeto.ShortUrl, null, picUri.toString(), message + "|" + cydeto.Caption, mShareType);
                                analyticsValue = "Email";
                                break;
                            case FACEBOOK:
                                itemClicked.share((Activity) context, cydeto.ShortUrl, null, null, message, ShareAppItem.ShareType.WH);
                                analyticsValue = "Facebook";
                                break;
                            case MESSENGER:
                                itemClicked.share((Activity) context, cydeto.ShortUrl, null, applicationHolder.image_uri.toString(), null, mShareType);
                                analyticsValue = "FacebookMessenger";
                                break;
                            case GOOGLE:
                                itemClicked.share((Activity) context, cydeto.ShortUrl, null, applicationHolder.image_uri.toString(), null, mShareType);
                                analyticsValue = "Google";
                                break;
                            case WHATSAPP:
                                imageThread.join();
                                itemClicked.share((Activity) context, cydeto.ShortUrl, null, picUri.toString(), message, mShareType);
                                analyticsValue = "Whatsapp";
                                break;
                            case TWITTER:
                                imageThread.join();
                                itemClicked.share((Activity) context, cydeto.ShortUrl, null, picUri.toString(), message, mShareType);
                                analyticsValue = "Twitter";
                                break;
                        }
                        // Sent after the switch for every type; a type with no case here is
                        // reported with an empty value.
                        ServerAPI.getInstance().sendCydetoShared(cydeto.CydetoID, analyticsValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        });
        shareThread.start();

    }


}
