/*
 * Tests the send screen and category selection against the test server. Each test seeds the
 * composer's frames with took, opens a fresh send screen with send(), works its views, and reads
 * the outcome from the toasts, the upload notification (id 0) or the server's stored posts through
 * sentBy. Screens started for a result go through started, run and back, or through place and
 * returned for the location screen, because Robolectric records a started screen and delivers no
 * result by itself. When a test swaps a server route for a failing handler, it puts the old
 * handler back in finally so that later tests see the normal route.
 */
package com.cydeto.compose;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.view.*;
import android.widget.*;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Send.SendCydetoPlusBitmaps;
import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.*;
import com.cydeto.contacts.GetContactsActivity;
import com.cydeto.service.ReSendCydetoService;
import com.cydeto.views.PictureView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import java.util.*;
import standin.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The send screen: C7 caption and sharing, C8 location, C9 recipients, C10 send, C11 resend; and
 * C13 (and S2) the categories picked on the first open.
 */
public class SendTest extends Device {

    @Test
    public void captionPresetsCounterAndSharingToggles() throws Exception {
        signIn(register("sara"));
        took(Color.RED, Color.BLUE);
        SendCydetoActivity send = send();
        EditText caption = (EditText) send.findViewById(R.id.ac_send_caption);
        TextView counter = (TextView) send.findViewById(R.id.tv_limit);
        send.findViewById(R.id.bt_open_caption).performClick();
        // The presets drop-down is a popup in its own window, outside the activity's decor view,
        // so every view held by the window manager is searched and the first ListView found is
        // kept.
        ListView presets = null; // in the drop-down's own window
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(send.getWindowManager())).getViews())
            presets = presets != null ? presets : (ListView) find(window, v -> v instanceof ListView);
        // Row 1 of the drop-down is default_question_2, and choosing it fills the caption with
        // that text.
        presets.performItemClick(presets.getChildAt(1), 1, 1);
        String preset = send.getString(R.string.default_question_2);
        assertEquals(preset, caption.getText().toString());
        // The counter reads "<length>/140".
        assertEquals(preset.length() + "/140", counter.getText().toString());
        // This builds a string of 150 'a' characters; the field keeps the first 140, and the
        // counter shows 140/140.
        caption.setText(new String(new char[150]).replace('\0', 'a'));
        assertEquals("the caption stops at 140", 140, caption.getText().length());
        assertEquals("140/140", counter.getText().toString());

        View confirm = send.findViewById(R.id.bt_send_confirm);
        assertTrue(confirm.isEnabled());
        send.findViewById(R.id.bt_send_community).performClick();
        assertFalse("no community, no Facebook and no one chosen", confirm.isEnabled());
        send.findViewById(R.id.bt_send_facebook).performClick();
        // The Facebook toggle starts a login screen; a cancelled result must uncheck the toggle
        // and leave share_facebook false.
        shadowOf(send).receiveResult(started(send).intent, Activity.RESULT_CANCELED, null);
        assertFalse("Facebook login cancelled", ((ToggleButton) send.findViewById(R.id.bt_send_facebook)).isChecked());
        assertFalse("so sharing to Facebook is off", confirm.isEnabled() || SendCydetoActivity.share_facebook);
        send.findViewById(R.id.bt_send_community).performClick();
        assertTrue(confirm.isEnabled());
        look(send, "C7-send");

        frames.remove(1);
        // A fresh send screen with one frame left refuses to send: it shows a toast and keeps the
        // frame.
        send().findViewById(R.id.bt_send_confirm).performClick();
        assertEquals("one picture is not enough", send.getString(R.string.add_more_pictures), ShadowToast.getTextOfLatestToast());
        assertEquals(1, frames.size());

        prefs().edit().putBoolean("com.cydeto.isCommunityEnabled", false).commit();
        // The community setting is read only when flag_first_time is 0, so it is reset here; with
        // community and Facebook both off and no recipients, confirm is disabled.
        SendCydetoActivity.flag_first_time = 0; // a new start reads the settings
        assertFalse("both off in the settings, no one chosen", send().findViewById(R.id.bt_send_confirm).isEnabled());
    }

    @Test
    public void locationFromASearchIsSentThenTheNextPostStartsWithout() throws Exception {
        UserHolder me = signIn(register("ella"));
        // The permission and the network provider's last known location give the location screen a
        // position, so it can list the places nearby.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(32.0853);
        here.setLongitude(34.7818);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        took(Color.RED, Color.BLUE);
        SendCydetoActivity send = send();
        LocationActivity search = place(send, "C8-location");
        ((EditText) search.findViewById(R.id.et_searched_place)).setText("pet store");
        search.findViewById(R.id.bt_search_place).performClick();
        waitFor("the place searched for", () -> search.getListView().getAdapter().getCount() == 1);
        choose(send, search);
        assertEquals("Paws Pet Store", text(send, R.id.bt_send_add_location));
        send.findViewById(R.id.bt_send_confirm).performClick();
        State.Post post = sentBy(me, 1);
        assertEquals("Paws Pet Store", post.locationName);
        // The latitude sent is the chosen place's, within 1e-4, not the device's 32.0853.
        assertEquals(32.0842, post.latitude, 1e-4);

        took(Color.RED, Color.BLUE);
        // This screen is built through a controller so that the test can pause and resume it
        // around the result.
        ActivityController<SendCydetoActivity> sending = Robolectric.buildActivity(SendCydetoActivity.class,
                new Intent(app, SendCydetoActivity.class)).setup();
        send = sending.get();
        TextView shown = (TextView) send.findViewById(R.id.bt_send_add_location);
        assertEquals("the next post starts without", send.getString(R.string.add_your_location), shown.getText().toString());
        choose(send, place(send, null)); // the nearest, then taken off again
        LocationActivity where = place(send, null);
        where.findViewById(R.id.ib_remove_location).performClick();
        where.findViewById(R.id.ib_location_back).performClick();
        // The result is delivered while the screen is paused and the screen is then resumed, as
        // Android does; after the location is removed, the label shows add_your_location again.
        sending.pause();
        returned(send, where);
        sending.resume();
        assertEquals(send.getString(R.string.add_your_location), shown.getText().toString());
        send.findViewById(R.id.bt_send_confirm).performClick();
        post = sentBy(me, 2);
        // A removed location is sent as an empty name and a latitude of 0.
        assertEquals("", post.locationName);
        assertEquals(0, post.latitude, 0);
    }

    @Test
    public void recipientsChosenFromFriendsAndRecentsStayChosen() throws Exception {
        UserHolder me = signIn(register("noa")), tom = register("tom"), rita = register("rita");
        // Following tom makes him a friend; the post sent straight to rita below puts her among
        // the recents.
        act(me, Constant.UserAction.Follow, tom.UserID);
        Bitmap red = picture(Color.RED, 400, 400);
        ServerAPI.getInstance().sendCydeto(new SendCydetoPlusBitmaps(me.UserID, me.Token, "Earlier", new String[] { rita.UserID },
                new String[0], "", "", 0f, 0f, new Bitmap[] { red, red }, new ArrayList<FrameData>()));
        took(Color.RED, Color.BLUE);
        SendCydetoActivity send = send();

        send.findViewById(R.id.tv_add_contacts).performClick();
        IntentForResult choosing = started(send);
        GetContactsActivity contacts = run(choosing);
        ListView friends = contacts(contacts, 0), recents = contacts(contacts, 1);
        // The friends list has two rows: the select-all row first, then tom.
        waitFor("the friend and the recent", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2
                && recents.getAdapter() != null && recents.getAdapter().getCount() == 1);
        friends.performItemClick(friends.getChildAt(1), 1, 1); // below the select-all row
        recents.performItemClick(recents.getChildAt(0), 0, 0);
        // The third tab's list, which uses a different list id, shows what has been chosen: one
        // friend plus one recent gives 2.
        assertEquals("both selected", 2, contacts(contacts, 2).getAdapter().getCount());
        look(contacts, "C9-contacts");
        contacts.findViewById(R.id.ib_contacts_done).performClick();
        back(send, choosing, contacts);
        String chosen = "2 " + send.getString(R.string.contacts_add);
        assertEquals(chosen, text(send, R.id.tv_add_contacts));

        // Tapping the first picture goes back to the camera; the send screen opened again must
        // still show the two chosen.
        send.findViewById(R.id.iv_send_image1).performClick(); // back to the camera, and on again
        send = send();
        assertEquals(chosen, text(send, R.id.tv_add_contacts));
        // With community turned off, the chosen recipients alone are enough to enable confirm.
        send.findViewById(R.id.bt_send_community).performClick();
        assertTrue("the chosen are enough to send to", send.findViewById(R.id.bt_send_confirm).isEnabled());
        send.findViewById(R.id.bt_send_confirm).performClick();
        // The count is 2 because the earlier post to rita also belongs to noa.
        State.Post post = sentBy(me, 2);
        assertTrue(post.isPrivate);
        assertEquals(new HashSet<String>(Arrays.asList(tom.UserID, rita.UserID)), new HashSet<String>(post.recipients));
    }

    @Test
    public void sentPostShowsItsPicturesOnItsPage() throws Exception {
        UserHolder me = signIn(register("lior"));
        took(Color.RED, Color.GREEN, Color.BLUE);
        frames.get(1).data.Title = "Green";
        SendCydetoActivity send = send();
        ((EditText) send.findViewById(R.id.ac_send_caption)).setText("Which #colour?");
        send.findViewById(R.id.bt_send_confirm).performClick();
        // Confirm finishes the screen at once and empties the composer; the upload goes on in the
        // background and is reported through the notification.
        assertTrue(send.isFinishing());
        assertEquals("Upload cydeto in progress", text(notification()));
        assertEquals("the composer starts empty again", 0, frames.size());

        waitFor("the upload to end", () -> text(notification()).startsWith("Upload Completed"));
        State.Post post = sentBy(me, 1);
        assertEquals("Which #colour?", post.caption);
        assertEquals("Green", post.frames.get(1).title);
        // The notification's content intent carries the new post's id under CYDETO_ID, and opening
        // CydetoActivity with that intent shows the post.
        Intent opened = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(post.id, opened.getStringExtra("CYDETO_ID"));
        CydetoActivity page = open(CydetoActivity.class, opened);
        // shown samples the centre of every visible PictureView, so the three solid colours must
        // appear there exactly.
        waitFor("the post's three pictures", () -> shown(page).containsAll(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE)));
        look(page, "C10-post-page");
    }

    @Test
    public void failedUploadIsSentAgainFromItsNotification() throws Exception {
        UserHolder me = signIn(register("dan"));
        took(Color.RED, Color.BLUE);
        SendCydetoActivity send = send();
        // route returns the handler it replaces; uploads get 503 until that handler is put back in
        // finally, before the resend.
        StandInServer.Handler upload = server.route("/api/Cydeto/TestSendCydeto", r -> new StandInServer.Reply(503, "text/plain", new byte[0]));
        try {
            send.findViewById(R.id.bt_send_confirm).performClick();
            waitFor("the upload to fail", () -> text(notification()).equals(send.getString(R.string.upload_failed)));
        } finally {
            server.route("/api/Cydeto/TestSendCydeto", upload);
        }
        // Sending the content intent starts ReSendCydetoService; Robolectric only records the
        // start, so the test builds the service and calls startCommand itself.
        notification().contentIntent.send();
        Intent resend = shadowOf(app).getNextStartedService();
        assertEquals(ReSendCydetoService.class.getName(), resend.getComponent().getClassName());
        Robolectric.buildService(ReSendCydetoService.class, resend).create().startCommand(0, 1);
        waitFor("the upload to succeed", () -> text(notification()).equals(send.getString(R.string.upload_completed)));
        assertEquals(2, sentBy(me, 1).frames.size());
    }

    @Test
    public void sendOfAGuestGoesOnAfterLogin() throws Exception {
        took(Color.RED, Color.BLUE);
        SendCydetoActivity send = send();
        ((EditText) send.findViewById(R.id.ac_send_caption)).setText("Red or blue?");
        send.findViewById(R.id.bt_send_confirm).performClick();
        // A guest's confirm starts the login screen for a result; registering, signing in and then
        // returning RESULT_OK makes the send go on with the caption kept.
        IntentForResult login = started(send);
        UserHolder me = signIn(register("guest"));
        shadowOf(send).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Red or blue?", sentBy(me, 1).caption);
        assertEquals("the composer starts empty again", 0, frames.size());
        // After the send, question is set to an empty string.
        assertEquals("", SendCydetoActivity.question);
    }

    @Test
    public void categoriesPickedOnTheFirstOpenAreSubscribedOnce() throws Exception {
        State.User guest = guest();
        List<String> subscribed = Collections.synchronizedList(new ArrayList<String>());
        StandInServer.Handler[] subscribe = new StandInServer.Handler[1];
        // route returns the old handler, which the lambda calls through the array after recording
        // the category; the array lets the lambda refer to a value assigned after it is created.
        subscribe[0] = server.route("/api/user/PerformActionOnCategory", r -> {
            subscribed.add(r.json().get("Category").getAsString());
            return subscribe[0].handle(r);
        });
        try {
            pickNewsAndTravelOnTheFirstOpen();
            waitFor("the subscriptions", () -> guest.categories.contains("travel"));
            // The pause gives any second request for a category time to arrive before the count is
            // checked.
            Thread.sleep(300);
        } finally {
            server.route("/api/user/PerformActionOnCategory", subscribe[0]);
        }
        assertTrue(guest.categories.contains("news"));
        assertEquals("each once", 2, subscribed.size());
    }

    /** S2: categories picked while the server can't be reached are followed at the next start. */
    @Test
    public void categoriesPickedWhileTheServerIsAwayAreFollowedAtTheNextStart() throws Exception {
        State.User guest = guest();
        // Every subscription fails with 503, so the app stores the picked categories under
        // SYNCCAT, and SplashActivity follows them at the next start.
        StandInServer.Handler subscribe = server.route("/api/user/PerformActionOnCategory", r -> new StandInServer.Reply(503, "text/plain", new byte[0]));
        try {
            pickNewsAndTravelOnTheFirstOpen();
            waitFor("the pending list", () -> prefs().getString("SYNCCAT", "").contains("travel"));
        } finally {
            server.route("/api/user/PerformActionOnCategory", subscribe);
        }
        open(SplashActivity.class, new Intent(app, SplashActivity.class));
        waitFor("both followed", () -> guest.categories.contains("news") && guest.categories.contains("travel"));
    }

    /** S2: a category refused before another one goes through is still followed at the next start. */
    @Test
    public void aCategoryRefusedBeforeAnotherGoesThroughIsFollowedAtTheNextStart() throws Exception {
        State.User guest = guest();
        int[] asked = { 0 };
        StandInServer.Handler[] subscribe = new StandInServer.Handler[1];
        subscribe[0] = server.route("/api/user/PerformActionOnCategory",
                r -> asked[0]++ == 0 ? new StandInServer.Reply(503, "text/plain", new byte[0]) : subscribe[0].handle(r));
        try {
            pickNewsAndTravelOnTheFirstOpen();
            waitFor("both requests", () -> asked[0] == 2);
            Thread.sleep(300);
        } finally {
            server.route("/api/user/PerformActionOnCategory", subscribe[0]);
        }
        open(SplashActivity.class, new Intent(app, SplashActivity.class));
        waitFor("both followed", () -> guest.categories.contains("news") && guest.categories.contains("travel"));
    }

    private void pickNewsAndTravelOnTheFirstOpen() throws Exception {
        // On the first open, the main screen starts the onboarding screen and, after it is
        // skipped, the category screen; each one's result must be delivered with back before the
        // next request can be found.
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        IntentForResult onboarding = started(main);
        Activity welcome = run(onboarding);
        welcome.findViewById(R.id.skipTxt).performClick();
        back(main, onboarding, welcome);
        IntentForResult picking = started(main);
        CategorySelectActivity categories = run(picking);
        GridView grid = (GridView) categories.findViewById(R.id.gv_category_list);
        // The cells at positions 3 and 9 are news and travel.
        for (int i : new int[] { 3, 9 }) // news, travel
            grid.performItemClick(grid.getChildAt(i), i, i);
        look(categories, "C13-categories");
        tap(categories, R.string.category_proceed_string);
        back(main, picking, categories);
    }

    SendCydetoActivity send() {
        return open(SendCydetoActivity.class, new Intent(app, SendCydetoActivity.class));
    }

    /** Opens the location screen from the send screen; it lists the places nearby. */
    static LocationActivity place(SendCydetoActivity send, String screen) throws Exception {
        send.findViewById(R.id.bt_send_add_location).performClick();
        LocationActivity where = run(started(send));
        // The location screen counts as ready once its list holds the six places the server
        // returns.
        waitFor("the places nearby", () -> where.getListView().getAdapter() != null && where.getListView().getAdapter().getCount() == 6);
        if (screen != null)
            look(where, screen);
        return where;
    }

    /** Taps the first place listed. */
    static void choose(SendCydetoActivity send, LocationActivity where) throws Exception {
        where.getListView().performItemClick(where.getListView().getChildAt(0), 0, 0);
        returned(send, where);
    }

    static void returned(SendCydetoActivity send, LocationActivity where) throws Exception {
        waitFor("the location screen to close", where::isFinishing);
        // The location screen's result is delivered to the send screen under an intent naming
        // LocationActivity, because place keeps no IntentForResult.
        shadowOf(send).receiveResult(new Intent(send, LocationActivity.class), shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
    }

    static ListView contacts(GetContactsActivity contacts, int tab) {
        View page = contacts.getSupportFragmentManager().getFragments().get(tab).getView();
        // Tabs 0 and 1 use lv_contacts; tab 2 uses lv_contacts_phone.
        return (ListView) page.findViewById(tab == 2 ? R.id.lv_contacts_phone : R.id.lv_contacts);
    }

    /** The user's newest post on the stand-in, once the user has that many. */
    State.Post sentBy(UserHolder user, int count) throws Exception {
        List<State.Post> posts = new ArrayList<State.Post>();
        // The user's posts are copied again on each poll while the server state is locked, because
        // uploads change it from other threads; the wait ends when exactly count are found.
        waitFor("the post on the stand-in", () -> {
            posts.clear();
            synchronized (server.state()) {
                for (State.Post p : server.state().posts.values())
                    if (p.creatorId.equals(user.UserID))
                        posts.add(p);
            }
            return posts.size() == count;
        });
        // This is the last post collected in the posts map's iteration order.
        return posts.get(count - 1);
    }

    Notification notification() {
        // The upload notification is the one with id 0; it is null until the app has posted it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static String text(Notification notification) {
        // A missing notification reads as "", so polls can call startsWith and equals before the
        // upload has begun.
        return notification == null ? "" : "" + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The colours drawn in the middle of the frames the screen shows. */
    static Set<Integer> shown(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The whole decor view is drawn into one bitmap, so each picture's centre can be sampled
        // in window coordinates.
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        Set<Integer> colors = new HashSet<Integer>();
        middles(root, drawn, colors);
        return colors;
    }

    private static void middles(View view, Bitmap drawn, Set<Integer> colors) {
        if (view instanceof PictureView && view.isShown()) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // getLocationInWindow gives the view's corner in the bitmap's coordinates; a 200x200
            // view at (40, 100) is sampled at (140, 200).
            colors.add(drawn.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2));
        }
        // Every child of a ViewGroup is visited, so PictureViews nested at any depth are sampled.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            middles(((ViewGroup) view).getChildAt(i), drawn, colors);
    }
}
