package com.cydeto.feed;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.SendCydetoResponse;
import com.cydeto.Server.Send.*;
import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.StandInTest;

import com.cydeto.UI.activity.*;
import com.cydeto.views.PictureView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.State;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the feed tests share: users and posts made through the app's own ServerAPI, the signed-in
 * user in the app's preferences, and looking at what a screen shows.
 */
abstract class FeedBase extends StandInTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
    }

    /** A new user on the stand-in (gender "Male"/"Female"/null). */
    static UserHolder register(String name, String gender) {
        RegistrationObj reg = new RegistrationObj();
        String unique = name + System.nanoTime();
        reg.EmailAddress = unique + "@mail.example";
        reg.Password = "secret1";
        reg.UserName = unique;
        reg.Name = name;
        reg.Gender = gender;
        return ServerAPI.getInstance().regRequest(reg);
    }

    /** Signs the app in as the user, as a login does; the category picker was seen before. */
    static UserHolder signIn(UserHolder u) {
        u.SaveToPref(prefs());
        prefs().edit().putBoolean("com.cydeto.firstopen", false).commit();
        return u;
    }

    static void follow(UserHolder who, UserHolder whom) {
        PerformActionOnUserObj follow = new PerformActionOnUserObj();
        follow.UserID = who.UserID;
        follow.Token = who.Token;
        follow.UserIDToPerformActionOn = whom.UserID;
        ServerAPI.getInstance().performActionOnUser(follow);
    }

    static String post(UserHolder by, String caption, int frames) {
        Bitmap[] pictures = new Bitmap[frames];
        ArrayList<FrameData> data = new ArrayList<FrameData>();
        for (int i = 0; i < frames; i++) {
            pictures[i] = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            pictures[i].eraseColor(0xff000000 | (0x3f51b5 << i * 3));
            data.add(new FrameData());
        }
        SendCydetoResponse sent = ServerAPI.getInstance().sendCydeto(new SendCydetoPlusBitmaps(by.UserID, by.Token,
                caption, new String[0], new String[0], "Community", "", 0f, 0f, pictures, data));
        return sent.NewCydeto.CydetoID;
    }

    static State.Post serverPost(String id) {
        return server.state().postById(id);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next started activity, which must be of the given class. */
    static Intent waitForStart(Class<?> type) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            for (Intent i = nextStarted(); i != null; i = nextStarted())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /** Waits until the view (looked up again each time) shows the text. */
    static void waitForText(Callable<View> root, String text) throws Exception {
        waitFor("\"" + text + "\"", () -> root.call() != null && find(root.call(), text) != null);
    }

    /** The shown text view holding the text, rows of lists included. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown())
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    CydetoActivity showPost(String id) throws Exception {
        CydetoActivity page = show(CydetoActivity.class, new Intent().putExtra("CYDETO_ID", id)).get();
        waitFor("the post", () -> page.findViewById(R.id.iv_frame_1) != null && ((ViewGroup) page.findViewById(R.id.iv_frame_1)).getChildCount() > 0);
        return page;
    }

    static void tapFrame(CydetoActivity page, int index) {
        View picture = ((ViewGroup) page.findViewById(index == 0 ? R.id.iv_frame_1 : R.id.iv_frame_2)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Waits until the frame pictures shown have loaded (Picasso loads them on its own threads). */
    static void waitForPictures(View root) throws Exception {
        waitFor("the pictures", () -> loaded(root));
    }

    private static boolean loaded(View view) {
        if (view instanceof PictureView)
            return !view.isShown() || ((PictureView) view).getDrawable() != null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (!loaded(((ViewGroup) view).getChildAt(i)))
                    return false;
        return true;
    }

    /** The user's (any user's for null) recorded activity of that kind on the post. */
    static State.ActivityEvent activity(UserHolder by, String id, String action) {
        synchronized (server.state()) {
            for (State.ActivityEvent e : server.state().activities)
                if ((by == null || by.UserID.equals(e.UserID)) && id.equals(e.CydetoID) && action.equals(e.Action))
                    return e;
        }
        return null;
    }

    private final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();

    /** Starts the screen as Android does; it is left after the test (see leaveScreens). */
    <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        return controller;
    }

    /**
     * Stops an activity as leaving it does: MainActivity's heartbeat, a process-wide timer, stops
     * then, and its viewed posts are sent.
     */
    static void leave(ActivityController<?> controller) {
        controller.pause().stop().destroy();
    }

    @After
    public void leaveScreens() {
        for (ActivityController<?> controller : shown)
            try {
                leave(controller);
            } catch (RuntimeException alreadyLeft) {
            }
    }
}
