/*
 * Drives the profile screen (UserActivity), its list screens (UserListsActivity, FollowActivity)
 * and its follow button under Robolectric against the test server, and checks each outcome in
 * server.state() as well as on screen. Each test registers fresh users, signs one in, opens a
 * profile with open(), and acts through followClick() and row(). Those helpers and waitFor() poll
 * until the screen and the server agree. Tests that need a failing or slow server swap a route's
 * handler with server.route() and put the returned handler back in finally, so later tests get the
 * usual replies.
 */
package com.cydeto.people;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.cydeto.Constant;
import com.cydeto.Models.ShareAppItem;
import com.cydeto.R;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Server.SendRecieve.ProfileHolderUpload;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.FollowActivity;
import com.cydeto.UI.activity.UserActivity;
import com.cydeto.UI.activity.UserListsActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.FillUserHeader;
import com.cydeto.adapters.ProfileSentAdapterRecycler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user's profile (UserActivity) and what starts from it: follow, unfollow, report and unblock,
 * the followers, following and hashtag lists and follows from their rows, and on the own profile
 * its site and the invitation of friends.
 */
public class PeopleTest extends StandInTest {

    /**
     * Eleven posts, one more than the first page of ten, so the item count can only reach 11 after
     * a second page arrives. A post added after that must lead the refreshed first page.
     */
    @Test
    public void profileListsSentPostsPagesOnAndRefreshBringsTheNewestFirst() throws Exception {
        UserHolder me = register("viewer"), poster = register("poster");
        // The ten old posts are created first, so the blocked one, posted last, is the newest and
        // lands on the first page.
        for (int i = 0; i < 10; i++)
            post(poster, "old " + i, 2);
        // The post is created through the API and its status is then set to 2 directly in the
        // server state, which the profile row is expected to cover with its rl_block overlay.
        server.state().postById(post(poster, "blocked", 2).CydetoID).status = 2;
        signIn(me);
        // Passing false builds the intent as a user row does, so FillUserHeader gets the poster's
        // data and relationship status before the activity starts.
        UserActivity profile = open(poster, false);
        RecyclerView list = (RecyclerView) profile.findViewById(R.id.lv_user_whichits);
        // Both conditions are needed: the name proves the header came in, and 10 rows prove the
        // first page arrived.
        waitFor("the poster's name and the first page", () -> list.getAdapter().getItemCount() == 10 && shows(profile, poster.FullName));
        // Row heights are compared next, and they are zero until the views have been laid out.
        settle(); // laid out
        View row = row(profile, "blocked"), block = row.findViewById(R.id.rl_block);
        // Equal heights show that the overlay spans the whole row, not only part of it.
        assertTrue("the blocked post is covered", block.isShown() && block.getHeight() == row.getHeight());
        screenshot(profile, "U1-profile");
        // Paging starts only when the list reaches its end, so the condition keeps scrolling until
        // the eleventh post is in the adapter.
        waitFor("the next page after scrolling to the end", () -> {
            if (list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                list.smoothScrollToPosition(9); // again, as a user does when a scroll stops short
            return list.getAdapter().getItemCount() == 11;
        });
        post(poster, "new one", 2);
        // onRefresh is called directly, as a pull on the SwipeRefreshLayout would call it.
        profile.onRefresh();
        // The cast gives access to getItem, which RecyclerView.Adapter itself lacks.
        ProfileSentAdapterRecycler shown = (ProfileSentAdapterRecycler) list.getAdapter();
        // The count falls back to 10 because a refresh starts again from the first page instead of
        // appending to the 11 rows.
        waitFor("the refreshed first page, newest first", () -> shown.getItemCount() == 10 && shown.getItem(0).Caption.equals("new one"));
    }

    /**
     * star already follows fan, so fan's follow makes them FRIENDS, and a friend's follow button
     * opens the composer instead of changing the relationship.
     */
    @Test
    public void profileButtonAndMenuChangeTheRelationshipOnTheServer() throws Exception {
        UserHolder me = register("fan"), star = register("star");
        // The follow goes through the API as star, before fan signs in, so the profile opens on a
        // one-sided relationship.
        act(star, Constant.UserAction.Follow, me.UserID);
        signIn(me);
        UserActivity profile = open(star, false);
        followClick(profile, State.FRIENDS, star);
        assertTrue(server.state().userById(me.UserID).following.contains(star.UserID));
        profile.findViewById(R.id.bt_user_follow).performClick();
        assertEquals("a friend's button opens the composer", "com.cydeto.UI.activity.InputActivity",
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // The unfollow goes through the toolbar menu. The wait below also needs the menu item
        // hidden again, so the screen has caught up with the server.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_unfollow));
        MenuItem unfollow = ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_unfollow);
        waitFor("the unfollow", () -> !server.state().userById(me.UserID).following.contains(star.UserID) && !unfollow.isVisible());
        followClick(profile, State.FRIENDS, star);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the report toast", () -> RuntimeEnvironment.getApplication().getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Any entry with both ids counts, since the server's report list may also hold entries
        // from other tests.
        boolean reported = false;
        for (State.Report r : server.state().reports)
            reported |= me.UserID.equals(r.ReporterID) && star.UserID.equals(r.UserID);
        assertTrue(reported);

        // The block is made through the API. A freshly opened profile then shows the STRANGERS
        // state, and a tap on its button must clear the block on the server.
        act(me, Constant.UserAction.Block, star.UserID);
        followClick(open(star, false), State.STRANGERS, star);
        assertFalse("the button unblocks", server.state().userById(me.UserID).blocked.contains(star.UserID));
    }

    /**
     * open(writer, true) passes only the user id and START_NOTIFICATION, so the profile loads
     * everything it shows by itself.
     */
    @Test
    public void profileFromANotificationFollowsOnceAndOpensItsListsWhoseRowsFollow() throws Exception {
        UserHolder me = register("reader"), writer = register("writer"), friend = register("friend");
        // writer follows one user and one hashtag, which gives the following list one row and the
        // hashtag tab one row.
        act(writer, Constant.UserAction.Follow, friend.UserID);
        act(writer, Constant.UserAction.FollowOnHashTag, "#Chess");
        signIn(me);
        UserActivity profile = open(writer, true);
        // The result is FOLLOWING, not FRIENDS, because writer does not follow the signed-in
        // reader.
        followClick(profile, State.FOLLOWING, writer);
        profile.findViewById(R.id.tv_profile_following).performClick();
        Intent lists = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserListsActivity.class.getName(), lists.getComponent().getClassName());
        // 1, the single user follow: the hashtag follow is not counted in NFOLLOWING.
        assertEquals(1, lists.getIntExtra("NFOLLOWING", -1));

        UserListsActivity screen = Robolectric.buildActivity(UserListsActivity.class, lists).setup().get();
        waitFor("the followed user's row", () -> shows(screen, friend.FullName) && shows(screen, "[1]"));
        screenshot(screen, "U4-lists");
        ApplicationHolder application = (ApplicationHolder) RuntimeEnvironment.getApplication();
        // Cleared first so that the wait below tells the row's own reply apart from any earlier
        // one that set the flag.
        application.refresh_profile = false; // set again once the row's reply is handled
        row(screen, friend.FullName).findViewById(R.id.bt_follow_action).performClick();
        waitFor("the follow from the row, its reply handled", () -> server.state().userById(me.UserID).following.contains(friend.UserID) && application.refresh_profile);
        AtomicInteger tries = new AtomicInteger();
        // Every PerformAction request is counted and answered with 503. The usual handler is kept
        // in action so that finally can put it back.
        StandInServer.Handler action = server.route("/api/User/PerformAction", r -> {
            tries.incrementAndGet();
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
        try {
            row(screen, friend.FullName).findViewById(R.id.bt_follow_action).performClick();
            waitFor("three tries, then the failure told", () -> screen.getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
            // The single tap is expected to produce three requests in all before the connection
            // error toast appears.
            assertEquals(3, tries.get());
        } finally {
            server.route("/api/User/PerformAction", action);
        }
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
        // The hashtag follow made as #Chess is shown in lower case.
        waitFor("the hashtag row", () -> shows(screen, "#chess"));
        row(screen, "#chess").findViewById(R.id.bt_follow_action).performClick();
        // The server stores the hashtag without its # and in lower case.
        waitFor("the hashtag follow", () -> server.state().userById(me.UserID).hashTags.contains("chess"));
        // A second tap on the same row toggles the follow off again.
        row(screen, "#chess").findViewById(R.id.bt_follow_action).performClick();
        waitFor("the hashtag unfollow", () -> !server.state().userById(me.UserID).hashTags.contains("chess"));
    }

    @Test
    public void privateProfileHidesItsPostsAndAFollowBecomesARequest() throws Exception {
        UserHolder me = register("asker"), hidden = register("hidden");
        post(hidden, "only for followers", 2);
        // The profile is made private through the API with hidden's own token; IsPrivate = 1 turns
        // privacy on.
        ProfileHolderUpload upload = new ProfileHolderUpload();
        upload.UserID = hidden.UserID;
        upload.Token = hidden.Token;
        upload.IsPrivate = 1;
        assertEquals("Success", ServerAPI.getInstance().uploadEditProfile(upload).Result);
        signIn(me);
        UserActivity profile = open(hidden, false);
        // The empty-state text shows even though hidden has a post, because a private profile
        // hides its posts from someone who does not follow it.
        waitFor("the empty state of a profile showing nothing", () -> shows(profile, profile.getString(R.string.empty_sent_user_text)));
        // A follow of a private profile leaves the relationship at REQUESTED instead of FOLLOWING.
        followClick(profile, State.REQUESTED, hidden);
        assertTrue(server.state().userById(me.UserID).requested.contains(hidden.UserID));
        // While the request is pending, the follow button stays unclickable.
        assertFalse(profile.findViewById(R.id.bt_user_follow).isClickable());
    }

    @Test
    public void ownProfileShowsItsOwnSiteAndWithNothingReceivedInvitesFriendsThroughAShareApp() throws Exception {
        UserHolder me = register("inviter"), other = register("other");
        signIn(me);
        // Another profile is opened first, so the own profile is built after a different user's
        // header was filled.
        open(other, false);
        UserActivity profile = open(me, false);
        // The invite button is part of the empty received list, so it shows only while the
        // signed-in user has received nothing.
        waitFor("the invite button of the empty received list", () -> profile.findViewById(R.id.bt_invite_friends_main).isShown());
        profile.findViewById(R.id.tv_profile_website).performClick();
        assertEquals("http://" + me.Website, shadowOf(profile).getNextStartedActivity().getDataString());
        profile.findViewById(R.id.bt_invite_friends_main).performClick();
        // Picks SMS in the share-app choice that the invite button opened.
        shareWith(ShareAppItem.AppType.SMS);
        Intent share = shadowOf(profile).getNextStartedActivity();
        assertTrue(share.getStringExtra("sms_body").contains("Come join Cydeto"));
        // EXTRA_STREAM carries the picture that goes with the invitation text.
        assertNotNull("the app's picture goes along", share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void profileWhoseFetchesFailOpensItsListsFollowsOnceAndStopsAskingForPosts() throws Exception {
        UserHolder me = register("stranded"), other = register("faraway");
        signIn(me);
        // One-element arrays let the handler lambdas change the counts.
        int[] pages = {0}, follows = {0};
        // The array lets the lambda below reach the handler that route() returns, which is
        // assigned only after the lambda is created.
        StandInServer.Handler[] follow = new StandInServer.Handler[1];
        // Every profile fetch fails, so the header never gets its data from the server.
        StandInServer.Handler profileRoute = server.route("/api/User/GetUserProfile2", r -> unavailable());
        // The first page request gets a 503 (pages goes from 0 to 1) and each later one gets
        // Result "Error". The test expects the count to stop at 3.
        StandInServer.Handler pagesRoute = server.route("/api/User/GetWhichitsListForUser", r ->
                pages[0]++ == 0 ? unavailable() : Collections.singletonMap("Result", "Error"));
        // Once route() returns, follow[0] holds the usual handler, so this wrapper counts each
        // follow and then hands the request on. finally later restores that same handler.
        follow[0] = server.route("/api/User/PerformAction", r -> {
            follows[0]++;
            return follow[0].handle(r);
        });
        try {
            UserActivity profile = open(other, false);
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) profile.findViewById(R.id.activity_main_swipe_refresh_layout);
            // The refresh spinner turning off marks the point where the screen stopped asking for
            // pages.
            waitFor("the page requests to give up", () -> !swipe.isRefreshing());
            // Gives any further request time to arrive before the count is checked.
            settle();
            assertEquals("three tries", 3, pages[0]);
            // The followers count still opens the lists screen even though the profile fetch
            // failed.
            profile.findViewById(R.id.tv_profile_followers).performClick();
            assertEquals(UserListsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
            followClick(profile, State.FOLLOWING, other);
            // A second request from the one tap would have time to arrive before the count is
            // checked.
            settle();
            assertEquals("the follow is sent once", 1, follows[0]);
        } finally {
            server.route("/api/User/GetUserProfile2", profileRoute);
            server.route("/api/User/GetWhichitsListForUser", pagesRoute);
            server.route("/api/User/PerformAction", follow[0]);
        }
    }

    @Test
    public void aPageThatArrivesAfterTheTabChangedGoesToTheListItWasAskedFor() throws Exception {
        UserHolder me = register("switcher"), poster = register("sender");
        post(poster, "sent before", 2);
        signIn(me);
        // held keeps each page request on the server side until the tab has changed. answered
        // signals that the held reply has been produced.
        CountDownLatch held = new CountDownLatch(1), answered = new CountDownLatch(1);
        StandInServer.Handler[] pages = new StandInServer.Handler[1];
        // Each page request waits up to 10 seconds on held and then gets the usual reply. Once
        // held is counted down, later requests pass straight through.
        pages[0] = server.route("/api/User/GetWhichitsListForUser", r -> {
            held.await(10, TimeUnit.SECONDS);
            answered.countDown();
            return pages[0].handle(r);
        });
        try {
            UserActivity profile = open(poster, false);
            RecyclerView list = (RecyclerView) profile.findViewById(R.id.lv_user_whichits);
            // The tab switches to received while the sent page is still held on the server.
            profile.findViewById(R.id.bt_header_recieved).performClick();
            held.countDown();
            // Waits until the late sent page has been answered, then settle() lets the screen
            // handle it.
            answered.await(10, TimeUnit.SECONDS);
            settle();
            // The late sent page must not fill the received list, which is empty for this user.
            assertEquals("nothing received", 0, list.getAdapter().getItemCount());
            // Back on the sent tab, a fresh request brings the one sent post.
            profile.findViewById(R.id.bt_header_sent).performClick();
            waitFor("the sent post", () -> list.getAdapter().getItemCount() == 1);
        } finally {
            server.route("/api/User/GetWhichitsListForUser", pages[0]);
        }
    }

    @Test
    public void followListThatCannotLoadHidesItsLoaderAndSaysSo() throws Exception {
        UserHolder me = signIn(register("lister"));
        // A null answer means 503; any other value becomes the Result of an otherwise empty reply.
        String[] answer = {null};
        int[] asked = {0};
        StandInServer.Handler lists = server.route("/api/User/GetUsersListByType2", r -> {
            asked[0]++;
            return answer[0] == null ? unavailable() : Collections.singletonMap("Result", answer[0]);
        });
        try {
            // Two rounds: a server that cannot be reached, then one that answers Result "Error".
            for (String result : new String[] { null, "Error" }) {
                answer[0] = result;
                asked[0] = 0;
                // The toast count taken before each round lets the wait require a new toast, not
                // the same text left over from the previous round.
                int toasts = ShadowToast.shownToastCount();
                // FollowActivity needs the user id and the list type as the ordinal of
                // Constant.UsersListType.
                Robolectric.buildActivity(FollowActivity.class, new Intent().putExtra("UserID", me.UserID)
                        .putExtra("Follow type", Constant.UsersListType.Followers.ordinal())).setup();
                waitFor("the failure told", () -> ShadowToast.shownToastCount() > toasts
                        && RuntimeEnvironment.getApplication().getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
                settle();
                // A 503 is asked for three times in all, while an Error result is asked for only
                // once.
                assertEquals(result == null ? 3 : 1, asked[0]);
                // Every dialog shown so far, including those from the previous round, must be
                // closed.
                for (Dialog loader : ShadowDialog.getShownDialogs())
                    assertFalse("no loader left", loader.isShowing());
            }
        } finally {
            server.route("/api/User/GetUsersListByType2", lists);
        }
    }

    /**
     * An HTTP 503 with an empty body, the reply the tests use for a server that cannot be reached.
     */
    static StandInServer.Reply unavailable() {
        return new StandInServer.Reply(503, "text/plain", new byte[0]);
    }

    /** Opens a profile as a user row from the server does (with its status), or as a following notification does. */
    static UserActivity open(UserHolder user, boolean fromNotification) {
        // The user id is the only extra a notification start gives the activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("UserID", user.UserID);
        if (fromNotification)
            intent.putExtra("START_NOTIFICATION", true);
        else {
            // Rebuilds the user row the profile would be opened from, using the server's own data
            // for the user.
            UserBasicInfo row = new UserBasicInfo();
            row.UserID = user.UserID;
            row.UserName = user.UserName;
            row.FullName = user.FullName;
            row.Website = user.Website;
            // The viewer is whoever is signed in, read from the com.cydeto.UserID preference, so
            // the status is the one between that user and the shown user.
            State.User viewer = server.state().userById(prefs().getString("com.cydeto.UserID", "")), shown = server.state().userById(user.UserID);
            row.StatusBetweenUsers = server.state().status(viewer, shown);
            // The instance is not kept; only the constructor's effect is needed before the
            // activity is built.
            new FillUserHeader(row);
        }
        // setup() runs the activity through create, start and resume, so its first requests are
        // already under way when it returns.
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    /** Taps the profile's follow button once the profile is in, then waits for the new status. */
    static void followClick(UserActivity profile, int expected, UserHolder target) throws Exception {
        // The follow button is looked up once and then both tapped and watched.
        View button = profile.findViewById(R.id.bt_user_follow);
        // The tap waits until the header shows the target's name, since the profile is not in
        // before then.
        waitFor("the profile of " + target.UserName, () -> shows(profile, target.FullName));
        button.performClick();
        State.User me = server.state().userById(prefs().getString("com.cydeto.UserID", ""));
        // Both the re-enabled button and the server's status must match, so the caller continues
        // only after the reply has been handled on both sides.
        waitFor("status " + expected + " and the button back",
                () -> button.isEnabled() && server.state().status(me, server.state().userById(target.UserID)) == expected);
    }

    /** The row (a list's child) that shows the text. */
    static View row(Activity activity, String text) {
        // Starts from the view that shows the text and climbs its parents until the parent is an
        // AbsListView or a RecyclerView, which gives the whole row whose buttons and overlays the
        // tests look up.
        View v = find(activity.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof android.widget.AbsListView || v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }
}
