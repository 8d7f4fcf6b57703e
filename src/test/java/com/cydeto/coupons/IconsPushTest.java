/*
 * Robolectric tests for giving icons from the comments screen, for the creator opening them from
 * the push notification, and for push token registration and delivery. Icon places travel as
 * fractions of the frame's size, and the tests check the server's stored values and the pixel
 * positions shown. failFirstIconsRequest swaps the icons route for one that fails once and then
 * puts the previous handler back. deliver and broadcast send a server push record the way the push
 * service would, and read the notification it produces. page finds a frame's pager page by the
 * frame id stored in its tag.
 */
package com.cydeto.coupons;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydeto.Constant;
import com.cydeto.Icons.IconObserverImageView;
import com.cydeto.Icons.IconsImageView;
import com.cydeto.Icons.PagerContainer;
import com.cydeto.Icons.ProfilePictureView;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.CydetoServerBase;
import com.cydeto.Server.Recieve.DefaultEnumResult;
import com.cydeto.Server.Send.SubmitIconsObject;
import com.cydeto.Server.SendRecieve.IconLocation;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.CommentsActivity;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.activity.IconActivity;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.UI.activity.UserActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.StandInServer;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * P3 give icons (from the comments screen), P4 see them from the push that tells the creator,
 * P5 push registration and delivery.
 */
public class IconsPushTest extends StandInTest {

    /**
     * Places one icon, then nine more attempts of another, expecting a cap of nine per frame, and
     * checks the fractions that reach the server.
     */
    @Test
    public void giverPlacesAtMostNineIconsPerFrameSentAsFractions() throws Exception {
        // The nanoTime suffix keeps this caption different from posts left by other tests.
        final CydetoServerBase post = post(register("creator"), "Icons? " + System.nanoTime(), 2);
        final UserHolder giver = signIn(register("giver"));
        final Activity comments = Robolectric.buildActivity(CommentsActivity.class,
                new Intent().putExtra("CYDETO_ID", post.CydetoID)).setup().get();
        // The comments screen is taken as ready once the shared static post field holds this
        // post's id.
        waitFor("the post in the comments screen", () -> CydetoActivity.cydeto != null && post.CydetoID.equals(CydetoActivity.cydeto.CydetoID));
        ((CommentsActivity) comments).onSwitchToIcon(null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IconActivity.class.getName(), opened.getComponent().getClassName());
        // The first icons request fails on the network, yet placing icons must still work.
        failFirstIconsRequest(); // icons can be placed all the same
        final IconActivity icons = Robolectric.buildActivity(IconActivity.class, opened).setup().get();
        final ViewGroup row = (ViewGroup) icons.findViewById(R.id.LayoutIconRow);
        final View firstIcon = row.getChildAt(0);
        // The first icon is tapped again on each poll until the second frame counts exactly one
        // icon from the giver, so the count never gets past one here.
        waitFor("a first icon on the frame", () -> {
            touch(firstIcon);
            return page(icons, post.Frames[1].FrameID).getIconCountForUser(giver.UserID) == 1;
        });
        // Nine more taps would make ten, but the count must stop at nine and a toast must explain
        // why.
        for (int i = 0; i < 9; i++)
            touch(row.getChildAt(2));
        assertEquals(9, page(icons, post.Frames[1].FrameID).getIconCountForUser(giver.UserID));
        assertEquals("You can place up to 9 icons on a picture", ShadowToast.getTextOfLatestToast());
        // Child 0 of a frame page is its picture, so ten children are the picture plus nine icons.
        waitFor("the icons to land on the frame", () -> page(icons, post.Frames[1].FrameID).getChildCount() == 10);
        screenshot(icons, "P3-give-icons");

        // Leaving the screen sends the placed icons to the server.
        icons.onBackButton(null);
        waitFor("the server to keep the nine icons", () -> {
            List<State.Icon> mine = server.state().postById(post.CydetoID).icons.get(giver.UserID);
            return mine != null && mine.size() == 9;
        });
        for (State.Icon i : server.state().postById(post.CydetoID).icons.get(giver.UserID)) {
            assertEquals(post.Frames[1].FrameID, i.frameId);
            // Each icon is expected with its left and top edges at the frame's middle, sent as 0.5
            // of the width and height with a tolerance of 0.01.
            assertEquals("left edge at the frame's middle", 0.5, i.horizontal, 0.01);
            assertEquals("top edge at the frame's middle", 0.5, i.vertical, 0.01);
        }
    }

    /**
     * The giver's icon is submitted through the API directly, so only the creator's side runs
     * through screens.
     */
    @Test
    public void creatorOpensIconsFromThePushSeesTheGiverAndMarksSeen() throws Exception {
        final UserHolder giver = register("giver");
        UserHolder creator = signIn(register("creator"));
        final CydetoServerBase post = post(creator, "Icons? " + System.nanoTime(), 2);
        IconLocation icon = new IconLocation();
        icon.FrameID = post.Frames[1].FrameID;
        // Icon 3 is placed a quarter of the way across and three quarters of the way down the
        // second frame.
        icon.IconNumber = 3;
        icon.Horizontal = 0.25f;
        icon.Vertical = 0.75f;
        SubmitIconsObject submit = new SubmitIconsObject();
        submit.UserID = giver.UserID;
        submit.Token = giver.Token;
        submit.CydetoID = post.CydetoID;
        submit.CydetoIconsLocations = Arrays.asList(icon);
        // Both callbacks are empty. The test waits on the server's state instead of the reply.
        ServerAPI.getInstance().cydetoService.submitIcons(submit, new Callback<DefaultEnumResult>() {
            public void success(DefaultEnumResult result, Response response) {
            }

            public void failure(RetrofitError error) {
            }
        });
        // The server marks the giver's icons unseen on the post and records a push for the
        // creator.
        waitFor("the server to tell the creator", () -> server.state().postById(post.CydetoID).unseenIcons.contains(giver.UserID));
        List<State.Push> pushes = server.state().pushesFor(creator.UserID);
        // The most recent push for the creator is the one about these icons.
        Intent opens = deliver(pushes.get(pushes.size() - 1));
        assertEquals(IconActivity.class.getName(), opens.getComponent().getClassName());

        // Opening from the push asks for the icons again. That first request fails, and the screen
        // must recover.
        failFirstIconsRequest(); // asked again
        final IconActivity icons = Robolectric.buildActivity(IconActivity.class, opens).setup().get();
        // Opening the icons screen must clear the unseen mark on the server.
        waitFor("the giver's icons seen", () -> !server.state().postById(post.CydetoID).unseenIcons.contains(giver.UserID));
        final IconsImageView frame = page(icons, post.Frames[1].FrameID);
        waitFor("the frame's picture", () -> ((ImageView) frame.getChildAt(0)).getDrawable() != null);
        screenshot(icons, "P4-see-icons");
        // When viewing, the row shows givers' pictures instead of icons to pick.
        assertTrue(((ViewGroup) icons.findViewById(R.id.LayoutIconRow)).getChildAt(0) instanceof ProfilePictureView);
        View shown = frame.getChildAt(1);
        assertTrue("the giver's icon shows", shown instanceof IconObserverImageView && shown.isShown());
        // Left is the left padding plus 0.25 of the width, within 1 px. For example, a width of
        // 400 with no padding gives 100.
        assertEquals("at a quarter of the width", frame.getPaddingLeft() + frame.getWidth() * 0.25, shown.getLeft(), 1);
        assertEquals("at three quarters of the height", frame.getPaddingTop() + frame.getHeight() * 0.75, shown.getTop(), 1);
    }

    /**
     * Checks that the main screen sends its push token, and that a follow push for this user opens
     * the follower's profile.
     */
    @Test
    public void mainRegistersTheTokenAndAFollowPushOpensTheFollower() throws Exception {
        final UserHolder me = signIn(register("pushed"));
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final SharedPreferences prefs = main.getSharedPreferences("com.cydeto", 0);
        waitFor("the push token on the server", () -> {
            // The token is stored in preferences and must also be on the server's user record.
            String token = prefs.getString("com.cydeto.GCMRegId", "");
            return !token.isEmpty() && server.state().userById(me.UserID).pushTokens.contains(token);
        });
        UserHolder fan = register("fan");
        // A follow by another user makes the server record a push for this user.
        act(fan, Constant.UserAction.Follow, me.UserID);
        List<State.Push> pushes = server.state().pushesFor(me.UserID);
        State.Push push = pushes.get(pushes.size() - 1);
        assertTrue(push.PushTokens.contains(prefs.getString("com.cydeto.GCMRegId", "")));

        // A Gson round trip gives an independent copy, so changing its receiver and sender leaves
        // the real push as it was.
        State.Push forAnother = new Gson().fromJson(new Gson().toJson(push), State.Push.class);
        forAnother.ReceiverID = fan.UserID;
        forAnother.SenderID = "5a0000000000000000000003";
        // The copy names another receiver. The app must drop it and show no notification.
        broadcast(forAnother);
        Intent opens = deliver(push);
        // The sleep and idle give any notification from the dropped copy time to appear before the
        // count.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("the message for another user is dropped", 1, notifications().getAllNotifications().size());
        assertEquals(UserActivity.class.getName(), opens.getComponent().getClassName());
        // The notification opens the profile of the user who followed.
        assertEquals(fan.UserID, opens.getStringExtra("UserID"));
        // The sound is the app's raw resource, addressed by its resource id.
        assertEquals("android.resource://com.cydeto/" + R.raw.notification_sound,
                notifications().getAllNotifications().get(0).sound.toString());
    }

    /**
     * An id that no post on the server has must make the icons screen finish by itself.
     */
    @Test
    public void iconsOpenedByTheIdOfAGonePostClose() throws Exception {
        signIn(register("late"));
        final IconActivity icons = Robolectric.buildActivity(IconActivity.class,
                new Intent().putExtra("CYDETO_ID", "5b00000000000000000000ff")).setup().get();
        waitFor("the icons screen to close", () -> icons.isFinishing());
    }

    /** The next icons request fails on the network; the ones after it are answered. */
    static void failFirstIconsRequest() {
        final String path = "/api/Cydeto/GetIconsForCydeto";
        // The array lets the handler read the previous handler that route returns once the lambda
        // is registered.
        final StandInServer.Handler[] icons = new StandInServer.Handler[1];
        icons[0] = server.route(path, r -> {
            // On its first call the handler puts the previous handler back, so only that one
            // request gets the 503 with an empty body.
            server.route(path, icons[0]);
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
    }

    /** Sends a recorded push as the push service's intent; returns what its notification opens. */
    static Intent deliver(State.Push push) throws Exception {
        // Counting first means the wait ends only on a new notification, not on an earlier one.
        final int before = notifications().getAllNotifications().size();
        broadcast(push);
        waitFor("the notification", () -> notifications().getAllNotifications().size() > before);
        List<android.app.Notification> all = notifications().getAllNotifications();
        // The content intent is a PendingIntent. Its shadow returns the Intent it was made from.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    /** As the push service sends it: the server's record as the "payload" extra. */
    static void broadcast(State.Push push) {
        // This is the receive action of Google's push messaging. The server's push record goes as
        // JSON in the "payload" extra.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", new Gson().toJson(push));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(gcm, null);
        // Idling the main looper runs the receivers that the broadcast queued.
        ShadowLooper.idleMainLooper();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The pager's page of a frame. */
    static IconsImageView page(Activity icons, String frameId) {
        // The PagerContainer wraps the real ViewPager. Only pages it has created are searched.
        ViewGroup pager = ((PagerContainer) icons.findViewById(R.id.pager_container)).getViewPager();
        for (int i = 0; i < pager.getChildCount(); i++)
            if (frameId.equals(pager.getChildAt(i).getTag(R.id.TAG_FRAME_ID)))
                return (IconsImageView) pager.getChildAt(i);
        throw new AssertionError("no page for " + frameId);
    }
}
