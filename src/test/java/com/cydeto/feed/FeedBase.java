package com.cydeto.feed;

import android.app.Activity;
import android.content.*;
import android.view.*;
import android.widget.*;

import com.cydeto.R;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.*;
import com.cydeto.views.PictureView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.State;

/**
 * What the feed tests share: the posts on the stand-in, the screens started and left, and
 * waiting for what a screen shows.
 */
abstract class FeedBase extends StandInTest {

    static State.Post serverPost(String id) {
        return server.state().postById(id);
    }

    /** Waits until the view (looked up again each time) shows the text. */
    static void waitForText(Callable<View> root, String text) throws Exception {
        waitFor("\"" + text + "\"", () -> root.call() != null && find(root.call(), text) != null);
    }

    CydetoActivity showPost(String id) throws Exception {
        CydetoActivity page = show(CydetoActivity.class, new Intent().putExtra("CYDETO_ID", id)).get();
        waitFor("the post", () -> page.findViewById(R.id.iv_frame_1) != null && ((ViewGroup) page.findViewById(R.id.iv_frame_1)).getChildCount() > 0);
        return page;
    }

    static void tapFrame(CydetoActivity page, int index) {
        touch(((ViewGroup) page.findViewById(index == 0 ? R.id.iv_frame_1 : R.id.iv_frame_2)).getChildAt(0));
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
