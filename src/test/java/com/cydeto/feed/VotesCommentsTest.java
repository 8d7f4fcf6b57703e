package com.cydeto.feed;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.DataManager;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetVotesEvent;
import com.cydeto.Server.Recieve.*;
import com.cydeto.Server.Send.*;
import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.*;
import com.cydeto.UI.login.LoginActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.UserUtility;
import com.soundcloud.android.crop.Crop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import standin.StandInServer;
import standin.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Who voted on a post (VotesActivity) and its comments (CommentsActivity), both opened from the
 * post's card.
 */
public class VotesCommentsTest extends FeedBase {

    @Test
    public void F14_whoVotedByAllFriendsBoysAndGirlsAndTheCacheOutlivesTheApp() throws Exception {
        String id = post(register("hats"), "Which hat?", 2).CydetoID;
        // Voters are registered with a gender, and each one's vote is written into the server
        // state directly.
        UserHolder boy = register("boy", "Male"), girl = register("girl", "Female");
        vote(boy, id, 0);
        vote(girl, id, 1);
        UserHolder me = signIn(register("watcher"));
        // Following only the girl makes her the single voter expected under FRIENDS.
        act(me, Constant.UserAction.Follow, girl.UserID);
        CydetoActivity page = showPost(id);
        page.findViewById(R.id.tv_bottom_votes).performClick();
        VotesActivity votes = show(VotesActivity.class, nextStarted(VotesActivity.class)).get();
        // The tabs are fragments keyed by their TYPE argument; shows returns false until a tab's
        // view exists, so the wait also covers the tabs being built.
        waitFor("the voters in each tab", () -> shows(votes, "ALL", boy, girl) && shows(votes, "FRIENDS", girl)
                && shows(votes, "BOYS", boy) && shows(votes, "GIRLS", girl));
        waitForPictures(votes.getWindow().getDecorView());
        screenshot(votes, "F14-votes");

        // the next start of the app answers from the cache that this one leaves behind (no
        // finalize needed), also while the server is away, and a failed refresh keeps it
        ApplicationHolder app = (ApplicationHolder) RuntimeEnvironment.getApplication();
        Field field = ApplicationHolder.class.getDeclaredField("dataManager");
        field.setAccessible(true);
        EventBus.getDefault().unregister(field.get(app));
        new DataManager(app);
        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        // route returns the handler it replaces, and that handler is restored in the finally
        // block; until then every votes request gets a 503 with an empty body.
        StandInServer.Handler answer = server.route("/api/Cydeto/GetVotesForCydeto", r -> new StandInServer.Reply(503, "text/plain", new byte[0]));
        try {
            // With the server away, the 'G' request must still be answered, with the boy's single
            // vote under BOYS, so the data can only come from the cache the first start left.
            EventBus.getDefault().post(votesOf(id, 'G'));
            waitFor("the cached votes", () -> catcher.got != null);
            assertNotNull("cached by the first start", catcher.got.data);
            assertEquals(1, ((GetVotesResult) catcher.got.data).VotesFilters.get("BOYS").get(0).TotalVotes);
            // A ' ' request goes to the server, so it fails and delivers null data.
            EventBus.getDefault().post(votesOf(id, ' '));
            waitFor("the failed refresh", () -> catcher.got.data == null);
            // A 'G' request after that failure still finds the cached votes, which shows the
            // failed refresh did not clear them.
            EventBus.getDefault().post(votesOf(id, 'G'));
            waitFor("the cached votes again", () -> catcher.got.data != null);
        } finally {
            server.route("/api/Cydeto/GetVotesForCydeto", answer);
        }
        // The votes screen, which is still open, ends up showing both voters after these events.
        waitFor("the votes screen to take them too", () -> shows(votes, "ALL", boy, girl));
    }

    /**
     * The request id is built from the post id, as "VOTES_" followed by the id.
     */
    private static GetVotesEvent votesOf(String id, char mode) {
        GetVotesEvent event = new GetVotesEvent();
        event.requestID = "VOTES_" + id;
        event.cydetoID = id;
        event.prefetchMode = mode;
        return event;
    }

    @Test
    public void F15_commentsListAddTextAndPictureMentionDeleteAndOpenTheCommenter() throws Exception {
        String id = post(register("cook"), "Pasta or rice?", 2).CydetoID;
        UserHolder pal = register("pal");
        // The pal's comment goes through the app's API with the pal's own token, so it is the
        // first comment on the post.
        comment(pal, id, "Pasta, obviously");
        UserHolder me = signIn(register("talker"));
        act(me, Constant.UserAction.Follow, pal.UserID);
        // The following list is refreshed after the follow, so the mention box offers the pal's
        // user name as its first suggestion.
        UserUtility.getInstance((ApplicationHolder) RuntimeEnvironment.getApplication()).updateFollowingList();
        waitFor("the following list", () -> UserUtility.getInstance(null).FOLLOWING_LIST.contains(pal.UserName));
        showPost(id).findViewById(R.id.tv_bottom_comments).performClick();
        CommentsActivity screen = show(CommentsActivity.class, nextStarted(CommentsActivity.class)).get();
        waitForText(() -> screen.findViewById(R.id.lv_comments_list), "Pasta, obviously");

        MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) screen.findViewById(R.id.autocomplete);
        assertEquals(pal.UserName, box.getAdapter().getItem(0));
        // The box is given focus before text is set and the comment is sent.
        shadowOf(screen).setCurrentFocus(box);
        box.setText("Rice, says @" + pal.UserName);
        screen.onCommentSend(null);
        waitForText(() -> screen.findViewById(R.id.lv_comments_list), "Rice, says @" + pal.UserName);

        screen.onCommentCamera(null);
        // The web search result comes back as the FRAMES list holding a single 30 by 30 bitmap,
        // which then becomes the picture of the next comment sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_web_search).performClick();
        ShadowActivity.IntentForResult web = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WebSearchActivity.class.getName(), web.intent.getComponent().getClassName());
        ArrayList<InputFrame> frames = new ArrayList<InputFrame>();
        frames.add(new InputFrame(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), new FrameData()));
        shadowOf(screen).receiveResult(web.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("FRAMES", frames));
        screen.onCommentSend(null);
        State.Post post = serverPost(id);
        // The comments are now the pal's text, the user's mention and the picture comment, which
        // is third.
        waitFor("the picture comment", () -> post.comments.size() == 3 && post.comments.get(2).picture != null);
        ListView list = (ListView) screen.findViewById(R.id.lv_comments_list);
        waitFor("its row", () -> list.getChildCount() == 3 && list.getChildAt(2).findViewById(R.id.iv_comment_photo).isShown());
        waitForPictures(screen.getWindow().getDecorView());
        screenshot(screen, "F15-comments");

        // my own comment can be deleted; the others' author opens
        list.performItemClick(list.getChildAt(1), 1, 0);
        list.getChildAt(1).findViewById(R.id.iv_comment_delete).performClick();
        waitFor("the deletion", () -> post.comments.size() == 2 && "Comment Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Row 0 is the pal's comment, so its delete button stays hidden, and the author's picture
        // opens the pal's profile.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_comment_delete).getVisibility());
        list.getChildAt(0).findViewById(R.id.iv_comment_uesr_picture).performClick();
        assertEquals(pal.UserID, nextStarted(UserActivity.class).getStringExtra("UserID"));
    }

    @Test
    public void aGuestSigningInFromAnIconsCommentGoesOnToTheIcons() throws Exception {
        UserHolder creator = register("iconic");
        String id = post(creator, "Icons?", 2).CydetoID;
        // A comment with icons is added straight into the server state under its lock, and nobody
        // signs in, so the screen is used by a guest.
        State.Comment icons = new State.Comment();
        icons.id = "icons" + System.nanoTime();
        icons.authorId = register("giver").UserID;
        icons.withIcons = true;
        icons.created = System.currentTimeMillis();
        synchronized (server.state()) {
            serverPost(id).comments.add(icons);
        }
        CommentsActivity screen = show(CommentsActivity.class, new Intent().putExtra("CYDETO_ID", id)).get();
        ListView list = (ListView) screen.findViewById(R.id.lv_comments_list);
        waitFor("the icons comment", () -> list.getChildCount() == 1);
        // The guest's tap leads to the login screen for a result; an OK result continues to the
        // icons screen, and no comment is added.
        list.getChildAt(0).findViewById(R.id.iv_comment_rotate).performClick();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(IconActivity.class.getName(), nextStarted(IconActivity.class).getComponent().getClassName());
        assertTrue(serverPost(id).comments.size() == 1);
    }

    @Test
    public void commentsOutliveARecreationWhileLoadingOrInTheCameraAndGiveUpOnAnUnreachableServer() throws Exception {
        String id = post(register("turner"), "Left or right?", 2).CydetoID;
        signIn(register("rotator"));
        Intent open = new Intent().putExtra("CYDETO_ID", id);
        // recreated while the post is still on its way
        CountDownLatch held = new CountDownLatch(1);
        // The one-element array lets the wrapper call the handler it replaced, because route only
        // returns that handler after the wrapper has been built.
        StandInServer.Handler[] byId = new StandInServer.Handler[1];
        byId[0] = server.route("/api/Cydeto/GetCydetoByID", r -> {
            held.await(20, TimeUnit.SECONDS);
            return byId[0].handle(r);
        });
        // each of the three screens below lists the comments once; counted to wait for their replies
        AtomicInteger listed = new AtomicInteger();
        StandInServer.Handler[] list = new StandInServer.Handler[1];
        list[0] = server.route("/api/Cydeto/GetCommentsForCydeto", r -> {
            Object reply = list[0].handle(r);
            listed.incrementAndGet();
            return reply;
        });
        ActivityController<CommentsActivity> controller = show(CommentsActivity.class, open);
        try {
            // The latch is released and the handler restored even if the recreation throws, so
            // later requests are not held.
            controller.recreate();
        } finally {
            held.countDown();
            server.route("/api/Cydeto/GetCydetoByID", byId[0]);
        }
        waitForText(() -> controller.get().findViewById(R.id.tv_question), "Left or right?");

        // recreated while the camera is open: only the camera's own result starts the crop
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        controller.get().onCommentCamera(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_choose_camera).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
        // After recreation, the new activity starts nothing by itself, so the camera is not opened
        // a second time.
        controller.recreate();
        CommentsActivity screen = controller.get();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Request code 14 is delivered by hand as the camera's result; it starts exactly one crop
        // and nothing else.
        screen.onActivityResult(14, Activity.RESULT_OK, null);
        assertEquals(Crop.REQUEST_CROP, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // a comment the server does not take: the spinner stops and the user is told
        StandInServer.Handler add = server.route("/api/Cydeto/AddCommentToCydeto", r -> new StandInServer.Reply(503, "text/plain", new byte[0]));
        try {
            MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) screen.findViewById(R.id.autocomplete);
            shadowOf(screen).setCurrentFocus(box);
            box.setText("Left");
            screen.onCommentSend(null);
            waitFor("the lost comment told", () -> screen.getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.route("/api/Cydeto/AddCommentToCydeto", add);
        }
        // Clearing the toasts keeps the earlier error toast from satisfying the retry check below.
        ShadowToast.reset();

        // comments that cannot be had are tried three times, then the user is told
        waitFor("the comments of the screens before", () -> listed.get() == 3);
        String other = post(register("away"), "Up or down?", 2).CydetoID;
        AtomicInteger asked = new AtomicInteger();
        StandInServer.Handler comments = server.route("/api/Cydeto/GetCommentsForCydeto", r -> {
            // Only requests whose body names the new post are counted, so stray requests from the
            // earlier screens do not count.
            if (new String(r.body).contains(other))
                asked.incrementAndGet();
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
        try {
            show(CommentsActivity.class, new Intent().putExtra("CYDETO_ID", other));
            waitFor("the failure told", () -> asked.get() >= 3 && screen.getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
            // Settling after three requests and the toast checks that no fourth attempt follows.
            settle();
            assertEquals(3, asked.get());
        } finally {
            server.route("/api/Cydeto/GetCommentsForCydeto", comments);
        }
    }

    /** The media store's scan, which Android runs on a camera's output file. */
    public static class MediaScan extends ContentProvider {
        /**
         * The scan returns the path it is given as a file Uri under EXTRA_STREAM; the other
         * members return empty values.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Catcher keeps only the latest data event; the field is volatile so the test thread, which
     * polls it, sees each new event.
     */
    public static class Catcher {
        volatile DataRecivedEvent got;

        public void onEvent(DataRecivedEvent event) {
            got = event;
        }
    }

    /** Whether the tab of that filter shows exactly these voters. */
    private static boolean shows(VotesActivity votes, String filter, UserHolder... voters) {
        String expected = "", all = "";
        for (UserHolder v : voters)
            expected += v.UserName + " ";
        for (Fragment tab : votes.getSupportFragmentManager().getFragments())
            if (filter.equals(tab.getArguments().getString("TYPE")) && tab.getView() != null) {
                ListAdapter rows = ((ListView) tab.getView().findViewById(R.id.lv_frame_votes)).getAdapter();
                for (int i = 0; i < rows.getCount(); i++)
                    for (UserBasicInfo v : ((FrameWithVotes) rows.getItem(i)).Voters)
                        all += v.UserName + " ";
                return all.equals(expected) && find(tab.getView(), voters[0].UserName) != null;
            }
        return false;
    }

    /**
     * The vote is written straight into the server state under its lock, without going through the
     * app, and it replaces any earlier vote by the same user.
     */
    private static void vote(UserHolder who, String id, int frame) {
        synchronized (server.state()) {
            serverPost(id).votes.put(who.UserID, serverPost(id).frames.get(frame).id);
        }
    }

    /**
     * The comment is sent through the app's API as that user, with their token.
     */
    private static void comment(UserHolder who, String id, String text) {
        AddCommentToCydeto comment = new AddCommentToCydeto();
        comment.UserID = who.UserID;
        comment.Token = who.Token;
        comment.CydetoID = id;
        comment.CommentText = text;
        ServerAPI.getInstance().sendComment(comment);
    }
}
