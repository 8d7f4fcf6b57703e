/*
 * Shows one cydeto's frames, caption and creator, lists its comments in a pull-to-refresh list,
 * and lets a logged-in user post a text comment with an optional picture. onCreate either fetches
 * the cydeto by an id from the intent or saved state, or takes the one already held in
 * CydetoActivity.cydeto. updateActivityWithData then fills the header and starts
 * threadGetComments, which loads comments on a plain thread and posts the result back through
 * myHandler, retrying on failure. Pictures come from the camera, gallery, Instagram search or web
 * search, and onActivityResult routes each result; camera images and most gallery images pass
 * through a square crop before ending in comment_picture. The picture-flow flags are saved in
 * onSaveInstanceState so the camera flow survives recreation.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Recieve.Notification;
import com.cydeto.Server.Recieve.Cydeto.Comment;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.CydetoDetails;
import com.cydeto.Server.Send.AddCommentToCydeto;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.Send.InputFrame;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.login.LoginActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.FillUserHeader;
import com.cydeto.Utils.PullToRefreshListView;
import com.cydeto.Utils.TheardWorkEndEventListener;
import com.cydeto.Utils.UrlToView;
import com.cydeto.Utils.UserUtility;
import com.cydeto.adapters.CommentsAdapter;
import com.cydeto.service.NotificationDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CommentsActivity extends Activity
{

    /**
     * Set to 1 when the camera is launched and 0 when the gallery is chosen; after recreation,
     * onCreate reads 1 as "camera result still pending" and resets it to 0.
     */
    private int stepInPic;
    /**
     * Cleared when a gallery or camera pick starts and set once a gallery result arrives; it is
     * saved and restored with the other flags.
     */
    private boolean gotImage;
    /**
     * True while a camera or gallery pick is under way, false once a gallery result is handled. It
     * is saved under the FROM_GALLERY key, although the camera path sets it too.
     */
    private boolean inPicTake;
    /**
     * Stays null until the first handleComments call; threadGetComments uses that null to spot the
     * first load, and row clicks index into it to find a comment's author.
     */
    private ArrayList<Comment> comments_array_list;
    private ImageButton ib_comment_image;
    private SharedPreferences prefs;
    private MultiAutoCompleteTextView autoCmpCommentText;
    private PullToRefreshListView lv_comments;

    /**
     * Request codes for LoginActivity; when the login returns RESULT_OK, onActivityResult resumes
     * the action that needed it (opening IconActivity or sending the comment).
     */
    private int ICON_CONNECT_RESPONSE = 11;
    private int COMMENT_CONNECT_RESPONSE = 12;
    /**
     * Request codes that onActivityResult tells apart; they must differ from each other and from
     * the Crop library's codes.
     */
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 14;
    private static final int CROP_AFTER_GALLERY = 13;
    private static final int CROP_IMAGE_AFTER_PICK = 15;
    private final int SELECT_PICTURE_FROM_GALLERY_RC = 16;
    private static final int SELECT_PICTURE_FROM_INSTAGRAM = 17;
    private static final int SELECT_PICTURE_FROM_WEB = 18;



    /**
     * The picture attached to the next comment; null means a text-only comment. sendComment clears
     * it once the request is queued.
     */
    private Bitmap comment_picture;
    private CommentsAdapter comment_adapter;
    private UrlToView url_to_view;
    private ServerAPI server;
    /**
     * Set by sendComment; threadGetComments checks it together with comments_array_list to decide
     * whether to install an empty list first.
     */
    private boolean commentSent = false;


    /**
     * Frames are placed right-aligned in these four slots, so fewer than four frames leave the
     * leading slots untouched.
     */
    private ImageView[] image_view; // holds the four imageview
    private ImageView comment_user_image;
    private TextView tv_question, tv_username;
    // the crop purposes
    private int aspectY;
    /**
     * Crop sizes stay 0 until setImagePropeties runs, and both the camera intent extras and
     * Crop.withMaxSize read them.
     */
    private int outputY;
    private int outputX;
    private int aspectX;
    private boolean scale;
    private boolean return_data;

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreate.
     */
    private static final String WH_ID_KEY = "WH_ID";
    private static final String STEP_IN_PIC = "stepInPic";
    private static final String GOT_PIC = "gotPic";
    private static final String FROM_GALLERY = "FROM_GALLERY";

    /**
     * Null until the server fetch returns or CydetoActivity.cydeto is taken over.
     */
    private Cydeto currentCydeto;
    /**
     * The id onCreate fetches, saved in place of currentCydeto's while the fetch is still running.
     */
    private String fetchedCydetoID;
    /**
     * Counts consecutive failed comment fetches; reset to 0 on success or after giving up.
     */
    private int retries;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before getViewsByIds, since findViewById only finds views in the
        // inflated content.
        setContentView(R.layout.activity_comments);

        getViewsByIds();

        url_to_view = new UrlToView(this);
        server = ServerAPI.getInstance();
        prefs = this.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);

        // Suggestions come from the user's following list; a threshold of 1 shows them after one
        // typed character of a token.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, UserUtility.getInstance((ApplicationHolder) getApplicationContext()).FOLLOWING_LIST);
        autoCmpCommentText.setAdapter(adapter);
        autoCmpCommentText.setThreshold(1);
        // The tokenizer makes each @mention its own token, so a name can be completed anywhere in
        // the comment.
        autoCmpCommentText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer()
        {
            public int findTokenStart(CharSequence text, int cursor)
            {
                // Walks back to the character after the nearest '@' before the cursor, then skips
                // spaces. For "hi @jo" with the cursor at 6, i stops at 4 and the token is "jo";
                // with no '@', i reaches 0 and the whole text before the cursor is the token.
                int i = cursor;

                while (i > 0 && text.charAt(i - 1) != '@')
                {
                    i--;
                }

                while (i < cursor && text.charAt(i) == ' ')
                {
                    i++;
                }

                return i;
            }

            public int findTokenEnd(CharSequence text, int cursor)
            {
                // Scans forward for the next '@' at or after the cursor; the token ends there, or
                // at the end of the text if none follows.
                int i = cursor;
                int len = text.length();

                while (i < len)
                {
                    if (text.charAt(i) == '@')
                    {
                        return i;
                    }
                    else
                    {
                        i++;
                    }
                }

                return len;
            }

            public CharSequence terminateToken(CharSequence text)
            {
                // Trailing spaces are skipped only to test whether the text ends in '@'; the
                // returned text still keeps them.
                int i = text.length();

                while (i > 0 && text.charAt(i - 1) == ' ')
                {
                    i--;
                }

                if (i > 0 && text.charAt(i - 1) == '@')
                {
                    return text;
                }
                else
                {
                    if (text instanceof Spanned)
                    {
                        // A picked name gets a trailing space, for example "jo" becomes "jo ";
                        // spans are copied so any styling on the suggestion survives.
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                        return sp;
                    }
                    else
                    {
                        return text + " ";
                    }
                }
            }
        });

        Intent intent = getIntent();
        // The id of the cydeto to show, when the caller passes one instead of relying on
        // CydetoActivity.cydeto.
        String CydetoID = intent.getStringExtra("CYDETO_ID");
        if (savedInstanceState != null)
        { // we came back from image crop
            // The picture-flow flags come back first, so the camera branch below can see whether a
            // capture was in progress.
            this.inPicTake = savedInstanceState.getBoolean(FROM_GALLERY);
            this.stepInPic = savedInstanceState.getInt(STEP_IN_PIC);
            this.gotImage = savedInstanceState.getBoolean(GOT_PIC);
            Log.d("comments", "step in pic " + stepInPic + ",got image ? " + gotImage + ",in pic take ? " + inPicTake);
            // The camera writes to a temp file and the activity may be recreated before its result
            // arrives. stepInPic == 1 marks that the camera was launched; its result still comes to
            // this new instance and starts the crop, so only the crop sizes it reads are set here,
            // before the cydeto has loaded. stepInPic is reset first.
            if (inPicTake && stepInPic == 1)
            {
                stepInPic = 0;
                Log.d("comments", "capture image after crop");
                setImagePropeties();
            }
            else if (this.inPicTake && !gotImage)
            {
                Log.d("comments", "after gallery");
            }
            // After recreation, the saved id replaces the intent extra, so the cydeto is fetched
            // again from the server.
            CydetoID = savedInstanceState.getString(WH_ID_KEY);

        }

        if (CydetoID != null && !CydetoID.isEmpty())
        {
            // Once consumed the extra is dropped from the intent; after recreation the id comes
            // from saved state instead.
            getIntent().removeExtra("CYDETO_ID");
            // Kept so onSaveInstanceState has an id to store before the fetch completes and
            // currentCydeto is set.
            fetchedCydetoID = CydetoID;
            String userID = getSharedPreferences("com.cydeto", MODE_PRIVATE).getString("com.cydeto.UserID", "");
            Cydeto.getCydetoFromServer(CydetoID, getSharedPreferences("com.cydeto", MODE_PRIVATE).getString("com.cydeto.Token", ""), userID, new TheardWorkEndEventListener()
            {
                public void OnWorkEnd(final Object result)
                {
                    // The result is handled on the UI thread because both branches touch views or
                    // finish the activity.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {

                            if (result != null)
                            {
                                // The result is also stored in the static CydetoActivity.cydeto,
                                // because sendCydetoID, fillImagesFromCydeto, sendComment and the
                                // row click handler all read that field.
                                CydetoActivity.cydeto = (Cydeto) result;
                                currentCydeto = CydetoActivity.cydeto;
                                updateActivityWithData();
                            }
                            else
                            {
                                // Without a cydeto there is nothing to show, so the screen
                                // closes.
                                CommentsActivity.this.finish();
                            }
                        }
                    });
                }
            }, true, this);
        }
        else
        {
            try
            {
                // This relies on CydetoActivity having loaded the cydeto before opening this
                // screen. If it did not, the exception is swallowed and the views stay empty.
                currentCydeto = CydetoActivity.cydeto;
                updateActivityWithData();
            } catch (Exception e)
            {
                //in case it is from notification, CydetoActivity.cydeto might be null as application may be killed
            }
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Start and stop of the screen are reported to analytics in pairs, one from each lifecycle
        // callback.
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    private void updateActivityWithData()
    {
        // Failures in the notification cancel and the header fill are swallowed one by one so the
        // list setup and comment load below still run.
        try
        {
            // The notification id is built from the cydeto id and the Comment type, so opening
            // this screen clears that cydeto's comment notification.
            NotificationDataManager.getInstance(this).cancelNotification(Notification.getIdFromParams(currentCydeto.CydetoID, Constant.NotificationType.Comment));
        } catch (Exception e)
        {
        }
        try
        {
            fillImagesFromCydeto();

        } catch (Exception e)
        {
        }
        // Order matters: listeners are attached and crop sizes set before the first load, and
        // threadGetComments needs CydetoActivity.cydeto set because sendCydetoID reads it.
        handleListView();
        setImagePropeties();
        threadGetComments(sendCydetoID());
    }

    private void setImagePropeties()
    {
        // crop properties
        aspectX = 1;
        aspectY = 1;
        // Crops are square, 300 by 300 at most; scale is on and return_data is off, so the image
        // comes back through the temp file rather than the intent.
        outputX = 300;
        outputY = 300;
        scale = true;
        return_data = false;
    }

    private DefaultSend sendCydetoID()
    {
        // Builds the request for the comment list from the stored token, the user id and the shown
        // cydeto's id.
        DefaultSend send = new DefaultSend();
        send.Token = prefs.getString("com.cydeto.Token", "");
        send.UserID = prefs.getString("com.cydeto.UserID", "");
        // This reads the shared CydetoActivity.cydeto, not currentCydeto. Both point to the
        // same object once loaded.
        send.CydetoID = CydetoActivity.cydeto.CydetoID;
        return send;
    }

    private void handleComments(com.cydeto.Server.Recieve.Cydeto.Comment[] Comments)
    {
        TextView txt = (TextView) findViewById(R.id.tv_comment_first);
        // The "be the first to comment" label shows only when the server returns zero comments.
        if (Comments.length == 0)
        {
            txt.setVisibility(View.VISIBLE);
        }
        else
        {
            txt.setVisibility(View.GONE);
        }
        // A new list and adapter replace the old ones on every load; the array is copied into an
        // ArrayList so the adapter can later clear it.
        comments_array_list = new ArrayList<Comment>(Arrays.asList(Comments));
        comment_adapter = new CommentsAdapter(this, R.layout.row_comments_listview, comments_array_list);
        lv_comments.setAdapter(comment_adapter);
        comment_adapter.notifyDataSetChanged();
    }

    private void getViewsByIds()
    {
        image_view = new ImageView[4];
        image_view[0] = (ImageView) findViewById(R.id.comment_cydeto_image1);
        image_view[1] = (ImageView) findViewById(R.id.comment_cydeto_image2);
        image_view[2] = (ImageView) findViewById(R.id.comment_cydeto_image3);
        image_view[3] = (ImageView) findViewById(R.id.comment_cydeto_image4);

        tv_question = (TextView) findViewById(R.id.tv_question);
        tv_username = (TextView) findViewById(R.id.tv_username);
        ib_comment_image = (ImageButton) findViewById(R.id.ib_comment_image);
        lv_comments = (PullToRefreshListView) findViewById(R.id.lv_comments_list);
        comment_user_image = (ImageView) findViewById(R.id.comment_user_image);
        autoCmpCommentText = (MultiAutoCompleteTextView) findViewById(R.id.autocomplete);
    }

    private void fillImagesFromCydeto()
    {
        // Frames fill the last slots: with 2 frames start is 2, so frames go into slots 2 and 3
        // and slots 0 and 1 keep whatever they showed.
        int start = 4 - CydetoActivity.cydeto.Frames.length;
        for (int i = 0; i < CydetoActivity.cydeto.Frames.length; i++)
        {
            // The CDN small picture URL is preferred, and SmallPictureUrl is used only when it is
            // null.
            String url = CydetoActivity.cydeto.Frames[i].CdnSmallPictureUrl != null ? CydetoActivity.cydeto.Frames[i].CdnSmallPictureUrl : CydetoActivity.cydeto.Frames[i].SmallPictureUrl;
            ((ApplicationHolder)getApplicationContext()).picasso.load(url).into(image_view[start]);
            start++;
        }
        url_to_view.setImageOnImageView(CydetoActivity.cydeto.Creator.SmallProfilePictureUrl, comment_user_image, true);
        comment_user_image.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CommentsActivity.this, UserActivity.class);
                intent.putExtra("UserID", CydetoActivity.cydeto.Creator.UserID);
                new FillUserHeader(CydetoActivity.cydeto.Creator);
                String transitionName = getString(R.string.transition_user_profile_pic);
                // The profile picture is the shared element of the transition into UserActivity,
                // matched by the transition name string resource.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(CommentsActivity.this, comment_user_image, transitionName);
                ActivityCompat.startActivity(CommentsActivity.this, intent, options.toBundle());
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        tv_question.setText(CydetoActivity.cydeto.Caption);
        tv_username.setText("@" + CydetoActivity.cydeto.Creator.UserName);
    }

    private void handleListView()
    {
        lv_comments.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // toggle the delete button for the cydeto creator or the comment author
                try
                {
                    // Only the cydeto creator or the comment's author can toggle the delete
                    // button on a row. Any lookup failure is only logged.
                    if (CydetoActivity.cydeto.Creator.UserID.equals(prefs.getString("com.cydeto.UserID", "")) ||
                            comments_array_list.get(position).Author.UserID.equals(prefs.getString("com.cydeto.UserID", "")))
                    {
                        // The delete icon lives inside each row layout; tapping the row flips it
                        // between visible and gone.
                        ImageView iv = (ImageView) view.findViewById(R.id.iv_comment_delete);
                        if (!iv.isShown())
                            iv.setVisibility(View.VISIBLE);
                        else
                            iv.setVisibility(View.GONE);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Pulling down reloads the comments for the same cydeto.
        lv_comments.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                threadGetComments(sendCydetoID());
            }
        });
    }

    private void sendComment()
    {
        AddCommentToCydeto comment = new AddCommentToCydeto();
        // The request carries the text, the optional picture and the stored credentials for the
        // shown cydeto.
        comment.CommentText = autoCmpCommentText.getText().toString();
        comment.Picture = comment_picture;
        comment.Token = prefs.getString("com.cydeto.Token", "");
        comment.UserID = prefs.getString("com.cydeto.UserID", "");
        comment.CydetoID = CydetoActivity.cydeto.CydetoID;
        new AsyncCommentOnCydeto().execute(comment);

        // The input is cleared right after the task starts, without waiting for the server answer;
        // a failed send is reported only by the toast in onPostExecute.
        comment_picture = null;
        commentSent = true;

        ib_comment_image.setImageBitmap(null);
        ib_comment_image.setVisibility(View.GONE);
        autoCmpCommentText.setText("");
        lv_comments.setRefreshing();
        // The comment count on the shared cydeto is raised at once, before the server confirms the
        // comment.
        CydetoActivity.cydeto.TotalComments++;
    }

    private class AsyncCommentOnCydeto extends AsyncTask<AddCommentToCydeto, Void, DefaultResult>
    {

        @Override
        protected DefaultResult doInBackground(AddCommentToCydeto... params)
        {
            // The server call blocks, so it runs here in the background and the result goes to
            // onPostExecute on the UI thread.
            return server.sendComment(params[0]);
        }

        @Override
        protected void onPostExecute(DefaultResult result)
        {
            // The list is refreshed only when the server reports "Success"; on any other result
            // the spinner stops and the user is told.
            if (result != null && result.Result.equals("Success"))
            {
                threadGetComments(sendCydetoID());

            }
            else
            {
                lv_comments.onRefreshComplete();
                Toast.makeText(getApplicationContext(), getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void SwitchToIcon()
    {
        Intent intent = new Intent(CommentsActivity.this, IconActivity.class);
        startActivity(intent);
    }

    public void onSwitchToIcon(View view)
    {
        // A user who is not connected is sent to log in first; on RESULT_OK, onActivityResult then
        // opens IconActivity.
        if (prefs.getBoolean("com.cydeto.connected", false) == false)
        {
            Intent i = new Intent(CommentsActivity.this, LoginActivity.class);
            this.startActivityForResult(i, ICON_CONNECT_RESPONSE);
        }
        else SwitchToIcon();
    }

    public void onCommentBack(View view)
    {
        this.finish();
        // The slide animation is set after finish so the screen leaves to the right, the same as
        // the system back in onBackPressed.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void onCommentSend(View view)
    {
        // A comment needs text or a picture; with empty text and no picture the user only sees a
        // hint toast.
        if (autoCmpCommentText.getText().toString().isEmpty() && comment_picture == null)
            Toast.makeText(getApplicationContext(), getString(R.string.add_comment_or_picture), Toast.LENGTH_LONG).show();
        else
        {
            if (prefs.getBoolean("com.cydeto.connected", false) == true)
            {
                sendComment();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden so the refreshed list is visible after sending.
                imm.hideSoftInputFromWindow(CommentsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                //----------Google analytics event send-----------//
                AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Send Comment", null);
            }
            else startActivityForResult(new Intent(this, LoginActivity.class), COMMENT_CONNECT_RESPONSE);
        }
    }

    public void onCommentCamera(View view)
    {
        final Activity activity = this;
        // A title-less dialog offers camera, gallery, Instagram, web search and, when a picture is
        // attached, remove.
        final Dialog dialog_choose_input = new Dialog(this);
        dialog_choose_input.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_choose_input.setContentView(R.layout.dialog_camera_gallery);
        dialog_choose_input.show();
        Button bt_choose_camera = (Button) dialog_choose_input.findViewById(R.id.bt_choose_camera);


        bt_choose_camera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommentsActivity.this.inPicTake = true;
                stepInPic = 1;
                gotImage = false;
                // The camera writes to InputActivity's temp file via EXTRA_OUTPUT;
                // onActivityResult later crops that same file in place.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("aspectX", aspectX);
                intent.putExtra("aspectY", aspectY);
                intent.putExtra("outputX", outputX);
                intent.putExtra("outputY", outputY);
                intent.putExtra("scale", scale);
                intent.putExtra("return-data", return_data);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, InputActivity.getTempUri());
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                dialog_choose_input.dismiss();
            }
        });

        Button bt_choose_gallery = (Button) dialog_choose_input.findViewById(R.id.bt_choose_gallery);
        bt_choose_gallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommentsActivity.this.inPicTake = true;
                stepInPic = 0;
                gotImage = false;
                // The Crop library opens the picker and its result arrives with Crop.REQUEST_PICK.
                Crop.pickImage(activity);
                dialog_choose_input.dismiss();
            }
        });

        Button bt_choose_insta = (Button) dialog_choose_input.findViewById(R.id.bt_choose_insta);
        bt_choose_insta.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, InstagramSearchActivity.class);
                // Both search screens are asked for exactly one image returned as data;
                // onActivityResult reads it from the "FRAMES" list.
                intent.putExtra("MAX_NUMBER_OF_IMAGES", 1);
                intent.putExtra("RETURN_DATA", true);
                CommentsActivity.this.startActivityForResult(intent, SELECT_PICTURE_FROM_INSTAGRAM);
                dialog_choose_input.dismiss();
            }
        });

        Button bt_web_search = (Button) dialog_choose_input.findViewById(R.id.bt_web_search);
        bt_web_search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, WebSearchActivity.class);
                intent.putExtra("MAX_NUMBER_OF_IMAGES", 1);
                intent.putExtra("RETURN_DATA", true);
                CommentsActivity.this.startActivityForResult(intent, SELECT_PICTURE_FROM_WEB);
                dialog_choose_input.dismiss();
            }
        });

        Button bt_remove_image = (Button) dialog_choose_input.findViewById(R.id.bt_remove_image);
        // Remove is offered only while a picture preview is visible.
        if (ib_comment_image.isShown())
            bt_remove_image.setVisibility(View.VISIBLE);
        else bt_remove_image.setVisibility(View.GONE);

        bt_remove_image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing comment_picture detaches the picture; the hidden preview keeps the
                // dialog from offering remove next time.
                comment_picture = null;
                ib_comment_image.setImageDrawable(null);
                ib_comment_image.setVisibility(View.GONE);
                dialog_choose_input.dismiss();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FROM_GALLERY, inPicTake);
        outState.putBoolean(GOT_PIC, gotImage);
        outState.putInt(STEP_IN_PIC, stepInPic);
        // The id is stored so onCreate can fetch the cydeto again after the process or activity
        // is recreated, also while the first fetch is still running.
        outState.putString(WH_ID_KEY, currentCydeto != null ? currentCydeto.CydetoID : fetchedCydetoID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Any cancelled result is ignored, including a cancelled login, so nothing is sent or
        // opened.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        if (requestCode == SELECT_PICTURE_FROM_GALLERY_RC || requestCode == Crop.REQUEST_PICK)
        {
            try
            {
                inPicTake = false;
                gotImage = true;
                Uri uri = data.getData();
                // A null URI or one whose string contains "file" is read from the temp file
                // directly and the file is deleted; other URIs, such as content URIs, are cropped
                // into the temp file first.
                if (uri == null || uri.toString().contains("file"))
                {
                    File file = InputActivity.getTempFile();
                    comment_picture = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Log.d("comments", "is comment pic null ?" + (comment_picture == null) + ",pic + " + comment_picture);
                    file.delete();
                    ib_comment_image.setImageBitmap(comment_picture);
                    ib_comment_image.setVisibility(View.VISIBLE);
                }
                else
                {
                    Uri targetUri = Uri.fromFile(InputActivity.getTempFile());
                    new Crop(uri).asSquare().withMaxSize(outputX, outputY).output(targetUri).start(this);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // return from camera
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            inPicTake = true;
            Uri imageUri = Uri.fromFile(InputActivity.getTempFile());
            // The crop writes its output over the same temp file it read, and the result arrives
            // as Crop.REQUEST_CROP.
            new Crop(imageUri).asSquare().withMaxSize(outputX, outputY).output(imageUri).start(this);
        }
        else if(requestCode == Crop.REQUEST_CROP)
        {
                // return from crop from picture
            ib_comment_image.setImageURI(Crop.getOutput(data));
            ib_comment_image.setVisibility(View.VISIBLE);
            // The bitmap is taken from the preview's drawable after setImageURI decoded it, so the
            // picture sent is the one the user sees.
            comment_picture = ((BitmapDrawable) ib_comment_image.getDrawable()).getBitmap();
        }
        else if (requestCode == COMMENT_CONNECT_RESPONSE)
        {
            sendComment();
        }
        else if (requestCode == ICON_CONNECT_RESPONSE)
        {
            SwitchToIcon();
        }
        else if (requestCode == SELECT_PICTURE_FROM_INSTAGRAM || requestCode == SELECT_PICTURE_FROM_WEB)
        {
            Bundle extras = data.getExtras();
            ArrayList<InputFrame> frames = extras.getParcelableArrayList("FRAMES");
            // The picture is used only when exactly one frame comes back; otherwise the result is
            // dropped.
            if (frames == null || frames.size() != 1) return;
            comment_picture = frames.get(0).picture;
            ib_comment_image.setImageBitmap(comment_picture);
            ib_comment_image.setVisibility(View.VISIBLE);
        }
    }

    private void threadGetComments(final DefaultSend default_send)
    {
        // On the very first load an empty list is installed so the adapter exists and the empty
        // label shows while the fetch runs.
        if (commentSent == false && comments_array_list == null)
        {
            commentSent = false;
            handleComments(new Comment[]{});
        }
        lv_comments.setRefreshing();
        // The fetch runs on a plain thread and hands its result to myHandler, so the result is
        // handled on the UI thread.
        new Thread()
        {
            public void run()
            {
                CydetoDetails send_result = server.getComments(default_send);
                myHandler.post(new CydetoDetailsRunnable(send_result));
            }
        }.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread.
     */
    Handler myHandler = new Handler();

    class CydetoDetailsRunnable implements Runnable
    {

        /**
         * Null when the request failed; run then treats it as a failure and retries.
         */
        private CydetoDetails comments_recieved;

        public CydetoDetailsRunnable(CydetoDetails comment_recieved)
        {
            this.comments_recieved = comment_recieved;
        }

        @Override
        public void run()
        {
            if (comments_recieved != null)
            {
                // Only a "Success" result is shown; any other result or a null response goes to
                // retryGetComments.
                if (comments_recieved.Result.equals("Success"))
                {
                    retries = 0;
                    lv_comments.onRefreshComplete();
                    // The old adapter is cleared before handleComments swaps in a new list and
                    // adapter.
                    if (comment_adapter != null) comment_adapter.clear();
                    handleComments(comments_recieved.CydetoComments);
                }
                else
                {
                    // retry on failure
                    retryGetComments();
                }
            }
            else retryGetComments();
        }
    }

    /**
     * Tries twice more, a second apart; then the spinner stops and the user is told.
     */
    private void retryGetComments()
    {
        // Trace: the first failure makes retries 1 and retries after 1000 ms, the second makes it
        // 2 and retries again, the third makes it 3, resets it to 0 and shows the toast, so there
        // are three attempts in all.
        if (++retries < 3)
        {
            myHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    threadGetComments(sendCydetoID());
                }
            }, 1000);
        }
        else
        {
            retries = 0;
            lv_comments.onRefreshComplete();
            Toast.makeText(getApplicationContext(), getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
        }
    }
}
