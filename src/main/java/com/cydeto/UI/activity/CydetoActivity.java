/*
 * Shows one cydeto, lets the user share it, open its options dialog or leave with a result.
 * onCreate finds an id from an intent extra, an incoming link or a saved preference, loads the
 * cydeto through Cydeto.getCydetoFromServer, and on the UI thread stores it before calling
 * updateActivityAfterCydetoRetrive. That method cancels the cydeto's notifications, binds views,
 * adds a CydetoView and requests details whose hashtags fill the tag row. The public static cydeto
 * and cydeto_view outlive the activity instance, and the share, options, result and details
 * methods all read cydeto, so it has to be set before they run.
 */
package com.cydeto.UI.activity;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Notification;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.CydetoDetails;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.HandleImagePathName;
import com.cydeto.Utils.LinkHelper;
import com.cydeto.Utils.TheardWorkEndEventListener;
import com.cydeto.Utils.Tools;
import com.cydeto.Utils.WhBaseActivity;
import com.cydeto.service.NotificationDataManager;
import com.cydeto.views.CydetoOptionsDialog;
import com.cydeto.views.CydetoView;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CydetoActivity extends WhBaseActivity {
    Context exploreContext;
    /**
     * Built by setDataToTheViews and drawn into a bitmap by onShareOn; being static, it holds the
     * view built most recently by any instance.
     */
    public static CydetoView cydeto_view;
    private TextView tv_cydeto_username;
    private RelativeLayout rl_images;
    /**
     * CONNECT_RESPONSE is the request code onActivityResult checks before opening IconActivity.
     */
    private int whichitview_padding = 21, CONNECT_RESPONSE = 12;
    private SharedPreferences prefs;
    private ServerAPI server;


    Handler myHandler = new Handler();
    private ImageButton ib_back, ib_refresh;
    private GoogleApiClient mClient;
    /**
     * Looked up from string resources by this class's name and sent as OriginUrL with every
     * details request.
     */
    private String originURL;

    private Uri appUri;
    private TextView tv_cydeto_tags;

    /**
     * Set in onCreate from the server reply or from the application-level currentCydeto;
     * sendCydetoID refills it from currentCydeto when it is null.
     */
    public static Cydeto cydeto;
    private LinearLayout ll_cydeto_tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cydeto);
        // This preference file holds the token, the user id and WHID_FOR_RESTORE, the id of the
        // cydeto shown last.
        prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        server = ServerAPI.getInstance();
        originURL = Tools.getStringResourceOriginByName(this, getClass().getName());
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        ib_refresh = (ImageButton) findViewById(R.id.ib_refresh);
        // The refresh button opens the options dialog, the same as onOptions, and does not reload
        // the cydeto.
        ib_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptions(v);
            }
        });
        ib_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        // The id is taken from the CYDETO_ID extra first, then from the link data, then from the
        // saved WHID_FOR_RESTORE value.
        String cydetoID = getIntent()
                .getStringExtra("CYDETO_ID");
        if (cydetoID == null) {
            Uri data = getIntent().getData();
            if (data != null) {
                if (data.getQuery() != null) {
                    // Only the first "whid" query value is used; without one the id stays null.
                    cydetoID = data.getQueryParameter("whid");
                } else {
                    // A link with neither query nor fragment reads as an empty fragment.
                    String fragment = StringUtils.defaultString(data.getFragment());
                    // A fragment mentioning users opens UserActivity with MainActivity as its
                    // parent, so back from there lands on MainActivity; parsing of the fragment
                    // continues afterwards.
                    if (fragment.toLowerCase().contains("users")) {
                        Intent i = new Intent(getApplicationContext(),
                                UserActivity.class);
                        i.setData(data);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        TaskStackBuilder.create(this)
                                .addParentStack(MainActivity.class)
                                .addNextIntent(i).startActivities();
                    }
                    if (fragment.contains("cydeto://")) {
                        fragment = fragment.replace("cydeto://", "");
                    }
                    if (!StringUtils.isEmpty(fragment)) {
                        // Example: the fragment "!/Whichits/abc123/" splits into "!", "Whichits"
                        // and "abc123" (trailing empty pieces are dropped), so the third piece is
                        // the id candidate.
                        String[] split = fragment.split("/");
                        if (split.length >= 3) {
                            // When the third piece contains "Whichits", the id is the text before
                            // it, so "abc123Whichits" gives "abc123"; otherwise the id runs up to
                            // the first "?" or to the end, so "abc123?x=1" gives "abc123".
                            int cydetoTagIndex = split[2].indexOf("Whichits");
                            if (-1 != cydetoTagIndex) {
                                fragment = split[2].substring(0,
                                        cydetoTagIndex);
                            } else {
                                int index = split[2].indexOf("?");
                                if (-1 == index) {
                                    index = split[2].length();
                                }
                                fragment = split[2].substring(0, index);
                            }
                            cydetoID = fragment;
                        } else {
                            // With fewer than three pieces the fragment cannot hold an id, so the
                            // screen is asked to close.
                            finish();
                        }
                    }
                }
                // The event is sent for any link data, whichever branch parsed it.
                AnalyticTracking.getInstance().sendEvent("ui_action", "enter_app",
                        "Semi Web", null);
            }
        }
        String whidForRestore = prefs.getString("WHID_FOR_RESTORE", "");
        // A restore only happens when an id was saved earlier and the static cydeto is still
        // unset. The static field outlives this activity instance for as long as the process
        // lives.
        Boolean restore = !whidForRestore.isEmpty() && cydeto == null;
        if (cydetoID == null && restore) {
            cydetoID = whidForRestore;
        }
        // Because && binds tighter than ||, the load runs for a non-empty id or whenever restore
        // is true; with restore true and no id, the id was already filled from the saved value
        // above.
        if (cydetoID != null && !cydetoID.isEmpty() || restore) {
            // Removing the extra means a later onCreate on this same intent no longer finds that
            // id there.
            getIntent().removeExtra("CYDETO_ID");
            String userID = getSharedPreferences(
                    "com.cydeto", Context.MODE_PRIVATE).getString("com.cydeto.UserID", "");
            Cydeto.getCydetoFromServer(cydetoID, getSharedPreferences(
                            "com.cydeto", Context.MODE_PRIVATE)
                            .getString("com.cydeto.Token", ""), userID,
                    new TheardWorkEndEventListener() {
                        @Override
                        public void OnWorkEnd(final Object obj) {

                            // The loaded cydeto fills views and writes shared state, so the
                            // result is handled on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (obj != null) {
                                        cydeto = (Cydeto) obj;
                                        ((ApplicationHolder) getApplicationContext()).appData.currentCydeto = cydeto;
                                        updateActivityAfterCydetoRetrive();
                                        // Saving the id lets a later start without an id reopen
                                        // the same cydeto.
                                        prefs.edit().putString("WHID_FOR_RESTORE", cydeto.CydetoID).commit();
                                    } else {
                                        finish();
                                    }
                                }
                            });

                        }
                    }, false, this);
        } else {
            // With no id, the application-level currentCydeto is preferred over the static field.
            // Both are then set to the same object.
            Cydeto currentCydeto = ((ApplicationHolder) getApplicationContext()).appData.currentCydeto;
            // Here cydeto ends up non-null on every path that reaches the update below.
            if (currentCydeto != null) {
                Log.d("create", "cydeto is null , saved - not");
                cydeto = currentCydeto;
            } else if (cydeto != null) {
                Log.d("create", "cydeto is not null , save currentCydeto");
                ((ApplicationHolder) getApplicationContext()).appData.currentCydeto = cydeto;
            } else {
                // No id and no cydeto to show, so the screen closes.
                finish();
                return;
            }
            updateActivityAfterCydetoRetrive();
            ((ApplicationHolder) getApplicationContext()).appData.currentCydeto = cydeto;
            prefs.edit().putString("WHID_FOR_RESTORE", cydeto.CydetoID).commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Any exception from disconnecting is printed and does not interrupt onStop.
            mClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels this cydeto's incoming and vote notifications because the user is now viewing it. A
     * NullPointerException here closes the screen.
     */
    private void updateActivityAfterCydetoRetrive() {
        try {
            NotificationDataManager.getInstance(this).cancelNotification(
                    Notification.getIdFromParams(cydeto.CydetoID,
                            Constant.NotificationType.Incoming));
            NotificationDataManager.getInstance(this).cancelNotification(
                    Notification.getIdFromParams(cydeto.CydetoID,
                            Constant.NotificationType.Vote));
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
        }
        // Views are looked up only once a cydeto is known, because setDataToTheViews writes into
        // rl_images and tv_cydeto_username; exceptions from it are dropped.
        getViewsByIds();
        try {
            setDataToTheViews();
        } catch (Exception e) {

        }
        updateGoogleIndexApi();

        // The details request is built from the current cydeto, stored token, user id and
        // originURL.
        threadGetCydetoDetails(sendCydetoID());
    }

    /**
     * Builds the app URI and the matching web URL for this cydeto. Any exception is logged and
     * ignored.
     */
    private void updateGoogleIndexApi() {
        try {
            mClient.connect();
            // The web URL uses the "#!/Whichits/<id>/" fragment form, which onCreate parses back
            // into an id; only appUri is kept in a field.
            appUri = Uri
                    .parse("android-app://com.cydeto/http/www.photo-poll.example/semi.html?whid="
                            + cydeto.CydetoID);
            Uri webUrl = Uri
                    .parse("https://www.photo-poll.example/app.html#!/Whichits/"
                            + cydeto.CydetoID + "/");
            String title = cydeto.Caption;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onAllComents(View view) {
        // No extras are added to the comments intent; it slides in from the right.
        Intent show_all_comments = new Intent(this, CommentsActivity.class);
        startActivity(show_all_comments);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onShareOn(View v) {
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Cydeto Share",
                null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // The share image is rendered from the static cydeto_view, so setDataToTheViews must have
        // built it first.
        Bitmap share_bitmap = CydetoView.getBitmapFromView(cydeto_view);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        share_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

        // The file name embeds the cydeto id, so sharing the same cydeto again reuses that name.
        Uri uri_for_share = Uri.fromFile(HandleImagePathName.saveIamge(
                share_bitmap, 0, "cydeto_" + cydeto.CydetoID + ".png", true));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri_for_share);
        share.setType("image/*");
        // The subject is the creator's full name followed by the header string, and the text ends
        // with the semi.html link carrying the whid query that onCreate reads.
        share.putExtra(Intent.EXTRA_SUBJECT, cydeto.Creator.FullName + " "
                + getString(R.string.shareon_header));
        share.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.shareon_message)
                        + "\nwww.photo-poll.example/semi.html?whid="
                        + cydeto.CydetoID);
        // A chooser is shown so the user picks the receiving app each time.
        startActivity(Intent.createChooser(share, "compatible apps:"));
    }

    public void onCydetoBack(View v) {
        // The back arrow and the system back key both return the result and slide out to the
        // right.
        passOnResult();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Delete for the creator, report for others, hide from explore for admins. The dialog closes
     * this screen once the cydeto is deleted or reported.
     */
    public void onOptions(View v) {
        new CydetoOptionsDialog(cydeto, this);
    }

    @Override
    public void onBackPressed() {
        passOnResult();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Falls back to the application-level cydeto when the static one is unset. Token and user id
     * become empty strings when nothing is stored.
     */
    private DefaultSend sendCydetoID() {
        if (cydeto == null) {
            cydeto = ((ApplicationHolder) getApplicationContext()).appData.currentCydeto;
            Log.d("wh", "cydeto is null");
            if (cydeto == null) {
                Log.d("wh", "still null");
            }
        }
        DefaultSend sendObject = new DefaultSend();
        sendObject.Token = prefs.getString("com.cydeto.Token", "");
        sendObject.UserID = prefs.getString("com.cydeto.UserID", "");
        // A cydeto still null here, with currentCydeto unset too, makes this line throw.
        sendObject.CydetoID = cydeto.CydetoID;
        sendObject.OriginUrL = originURL;
        return sendObject;
    }

    private void SwitchToIcon() {
        Intent iconActivityIntent = new Intent(this, IconActivity.class);
        startActivity(iconActivityIntent);
    }

    private void addHashTags(String[] hashTags) {
        // Example: tags "a" and "b" give "#a  |  #b"; an empty array leaves the tag row's
        // visibility unchanged.
        if (hashTags.length > 0) {
            ll_cydeto_tags.setVisibility(View.VISIBLE);
            String tags = "";
            for (int i = 0; i < hashTags.length; i++) {
                tags += "#" + hashTags[i];
                if (i != hashTags.length - 1) {
                    tags += "  |  ";
                }
            }
            tv_cydeto_tags.setText(tags);
            // Hashtagfy is applied after setText so it works on the final joined text.
            LinkHelper.Hashtagfy(tv_cydeto_tags);
        }
    }

    private void getViewsByIds() {
        tv_cydeto_username = (TextView) findViewById(R.id.tv_cydeto_username);
        rl_images = (RelativeLayout) findViewById(R.id.layout_cydeto_images);
        ll_cydeto_tags = (LinearLayout) findViewById(R.id.ll_cydeto_tags);
        tv_cydeto_tags = (TextView) findViewById(R.id.tv_cydeto_tags);

    }

    private void setDataToTheViews() {
        try {
            // The flag is set on the model before CydetoView is constructed with it.
            cydeto.displayMoreWhichits = true;
            cydeto_view = new CydetoView(this, cydeto);
            // Each call adds another CydetoView to rl_images, and the static cydeto_view points at
            // the newest one.
            rl_images.addView(cydeto_view);

            tv_cydeto_username.setText(cydeto.Creator.FullName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cydeto id and its selected frame to the caller. The activity finishes even when
     * building the result fails.
     */
    private void passOnResult() {
        try {

            Intent returnIntent = new Intent();

            // An unset cydeto throws here; the catch skips setResult, so the caller gets no OK
            // result.
            returnIntent.putExtra("cydetoId", cydeto.CydetoID);
            returnIntent.putExtra("cydetoFrameSelected", cydeto.frame_selected);
            setResult(RESULT_OK, returnIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.finish();
    }

    private void threadGetCydetoDetails(DefaultSend send) {

        // On success, a "Success" reply adds the hashtags and a null body sends the same request
        // again with no retry limit; on failure, a message containing "UserID" logs the user out
        // through prefs.
        server.cydetoService.getCydetoDetails(send,
                new Callback<CydetoDetails>() {
                    @Override
                    public void success(final CydetoDetails obj, Response arg1) {
                        if (obj != null) {
                            // Any Result other than "Success" is ignored and no tags are shown.
                            if (obj.Result.equals("Success")) {
                                addHashTags(obj.CydetoHashTags);
                            }
                        }else{
                            threadGetCydetoDetails(sendCydetoID());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if ( error == null )
                        {
                            return;
                        }
                        else if ( error.getMessage ()
                                          .contains ( "UserID" ) )
                        {
                            Tools.logout ( prefs );
                        }

                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for CONNECT_RESPONSE opens IconActivity; other results are ignored.
        if (resultCode == RESULT_OK && requestCode == CONNECT_RESPONSE) {
            SwitchToIcon();
        }
    }

    /**
     * Handles a details reply the same way as the callback in threadGetCydetoDetails: hashtags on
     * "Success", and a new request on null.
     */
    class CydetoDetailsRunnable implements Runnable {
        /**
         * The reply to handle; null triggers a fresh details request built by sendCydetoID.
         */
        private CydetoDetails cydeto_detailes_recieved;

        public CydetoDetailsRunnable(CydetoDetails recieved) {
            cydeto_detailes_recieved = recieved;
        }

        @Override
        public void run() {
            if(cydeto_detailes_recieved != null) {
                // Result is compared with "Success" exactly, so any other value leaves the tags
                // hidden.
                if (cydeto_detailes_recieved.Result.equals("Success")) {
                    addHashTags(cydeto_detailes_recieved.CydetoHashTags);
                }
            }else{
                threadGetCydetoDetails(sendCydetoID());
            }
        }

    }
}
