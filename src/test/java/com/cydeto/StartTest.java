package com.cydeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydeto.UI.activity.MainActivity;
import com.cydeto.UI.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as Android runs it: SplashActivity creates a guest on the stand-in and opens
 * MainActivity, whose home feed shows what was posted before. Also the README's start command:
 * each screen it reaches is saved to target/screens/.
 */
public class StartTest extends StandInTest {

    @Test
    public void splashCreatesGuestAndMainShowsPostsSentBefore() throws Exception {
        final String caption = "Which bike for the hills? " + System.nanoTime();
        post(register("poster"), caption, 2);

        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash");
        final Intent[] next = new Intent[1];
        waitFor("SplashActivity to open the next screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        String guestId = splash.getSharedPreferences("com.cydeto", 0).getString("com.cydeto.UserID", "");
        assertTrue("the guest exists on the stand-in", server.state().userById(guestId) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        final Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        screenshot(main, "2-main");
        waitFor("the home feed to show the post sent before", new Callable<Boolean>() {
            int row;

            public Boolean call() {
                if (shows(main, caption))
                    return true;
                // The post may lie below the rows shown: scroll on, a row at a time.
                RecyclerView feed = (RecyclerView) main.findViewById(R.id.lv_explore);
                if (feed != null && feed.getAdapter() != null && row < feed.getAdapter().getItemCount())
                    feed.scrollToPosition(row++);
                return false;
            }
        });
        // the header's colour shows through its shade, so the title over it can be read
        View header = main.findViewById(R.id.iv_category_color);
        int[] at = new int[2];
        header.getLocationInWindow(at);
        Bitmap shown = BitmapFactory.decodeFile(screenshot(main, "3-main-post-sent-before").getPath());
        assertTrue(Color.blue(shown.getPixel(at[0] + 4, at[1] + header.getHeight() / 2)) > 128);
    }
}
