package com.cydeto.feed;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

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
        UserHolder boy = register("boy", "Male"), girl = register("girl", "Female");
        vote(boy, id, 0);
        vote(girl, id, 1);
        UserHolder me = signIn(register("watcher"));
        act(me, Constant.UserAction.Follow, girl.UserID);
        CydetoActivity page = showPost(id);
        page.findViewById(R.id.tv_bottom_votes).performClick();
        VotesActivity votes = show(VotesActivity.class, nextStarted(VotesActivity.class)).get();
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
        StandInServer.Handler answer = server.route("/api/Cydeto/GetVotesForCydeto", r -> new StandInServer.Reply(503, "text/plain", new byte[0]));
        try {
            EventBus.getDefault().post(votesOf(id, 'G'));
            waitFor("the cached votes", () -> catcher.got != null);
            assertNotNull("cached by the first start", catcher.got.data);
            assertEquals(1, ((GetVotesResult) catcher.got.data).VotesFilters.get("BOYS").get(0).TotalVotes);
            EventBus.getDefault().post(votesOf(id, ' '));
            waitFor("the failed refresh", () -> catcher.got.data == null);
            EventBus.getDefault().post(votesOf(id, 'G'));
            waitFor("the cached votes again", () -> catcher.got.data != null);
        } finally {
            server.route("/api/Cydeto/GetVotesForCydeto", answer);
        }
        waitFor("the votes screen to take them too", () -> shows(votes, "ALL", boy, girl));
    }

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
        comment(pal, id, "Pasta, obviously");
        UserHolder me = signIn(register("talker"));
        act(me, Constant.UserAction.Follow, pal.UserID);
        UserUtility.getInstance((ApplicationHolder) RuntimeEnvironment.getApplication()).updateFollowingList();
        waitFor("the following list", () -> UserUtility.getInstance(null).FOLLOWING_LIST.contains(pal.UserName));
        showPost(id).findViewById(R.id.tv_bottom_comments).performClick();
        CommentsActivity screen = show(CommentsActivity.class, nextStarted(CommentsActivity.class)).get();
        waitForText(() -> screen.findViewById(R.id.lv_comments_list), "Pasta, obviously");

        MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) screen.findViewById(R.id.autocomplete);
        assertEquals(pal.UserName, box.getAdapter().getItem(0));
        shadowOf(screen).setCurrentFocus(box);
        box.setText("Rice, says @" + pal.UserName);
        screen.onCommentSend(null);
        waitForText(() -> screen.findViewById(R.id.lv_comments_list), "Rice, says @" + pal.UserName);

        screen.onCommentCamera(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_web_search).performClick();
        ShadowActivity.IntentForResult web = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WebSearchActivity.class.getName(), web.intent.getComponent().getClassName());
        ArrayList<InputFrame> frames = new ArrayList<InputFrame>();
        frames.add(new InputFrame(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888), new FrameData()));
        shadowOf(screen).receiveResult(web.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("FRAMES", frames));
        screen.onCommentSend(null);
        State.Post post = serverPost(id);
        waitFor("the picture comment", () -> post.comments.size() == 3 && post.comments.get(2).picture != null);
        ListView list = (ListView) screen.findViewById(R.id.lv_comments_list);
        waitFor("its row", () -> list.getChildCount() == 3 && list.getChildAt(2).findViewById(R.id.iv_comment_photo).isShown());
        waitForPictures(screen.getWindow().getDecorView());
        screenshot(screen, "F15-comments");

        // my own comment can be deleted; the others' author opens
        list.performItemClick(list.getChildAt(1), 1, 0);
        list.getChildAt(1).findViewById(R.id.iv_comment_delete).performClick();
        waitFor("the deletion", () -> post.comments.size() == 2 && "Comment Deleted".equals(ShadowToast.getTextOfLatestToast()));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_comment_delete).getVisibility());
        list.getChildAt(0).findViewById(R.id.iv_comment_uesr_picture).performClick();
        assertEquals(pal.UserID, nextStarted(UserActivity.class).getStringExtra("UserID"));
    }

    @Test
    public void aGuestSigningInFromAnIconsCommentGoesOnToTheIcons() throws Exception {
        UserHolder creator = register("iconic");
        String id = post(creator, "Icons?", 2).CydetoID;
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
        list.getChildAt(0).findViewById(R.id.iv_comment_rotate).performClick();
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(IconActivity.class.getName(), nextStarted(IconActivity.class).getComponent().getClassName());
        assertTrue(serverPost(id).comments.size() == 1);
    }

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

    private static void vote(UserHolder who, String id, int frame) {
        synchronized (server.state()) {
            serverPost(id).votes.put(who.UserID, serverPost(id).frames.get(frame).id);
        }
    }

    private static void comment(UserHolder who, String id, String text) {
        AddCommentToCydeto comment = new AddCommentToCydeto();
        comment.UserID = who.UserID;
        comment.Token = who.Token;
        comment.CydetoID = id;
        comment.CommentText = text;
        ServerAPI.getInstance().sendComment(comment);
    }
}
