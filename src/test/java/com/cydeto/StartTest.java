package com.cydeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeto.Server.Recieve.CreateUserResult;
import com.cydeto.Server.Recieve.Cydeto.SendCydetoResponse;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.Send.SendCydetoPlusBitmaps;
import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.UI.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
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
        CreateUserResult poster = ServerAPI.getInstance().createUser(email("bar"));
        SendCydetoResponse sent = ServerAPI.getInstance().sendCydeto(new SendCydetoPlusBitmaps(poster.UserID, poster.Token,
                caption, new String[0], new String[0], "Community", "", 0f, 0f,
                new Bitmap[]{picture(Color.RED), picture(Color.BLUE)}, frames(2)));
        assertEquals("Success", sent.Result);

        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash");
        final Intent[] next = new Intent[1];
        waitFor("SplashActivity to open the next screen", new Callable<Boolean>() {
            public Boolean call() {
                return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
            }
        });
        String guestId = splash.getSharedPreferences("com.cydeto", 0).getString("com.cydeto.UserID", "");
        assertTrue("the guest exists on the stand-in", server.state().userById(guestId) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        final Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        screenshot(main, "2-main");
        waitFor("the home feed to show the post sent before", new Callable<Boolean>() {
            int row;

            public Boolean call() {
                if (showsText(main.getWindow().getDecorView(), caption))
                    return true;
                // The post may lie below the rows shown: scroll on, a row at a time.
                RecyclerView feed = (RecyclerView) main.findViewById(R.id.lv_explore);
                if (feed != null && feed.getAdapter() != null && row < feed.getAdapter().getItemCount())
                    feed.scrollToPosition(row++);
                return false;
            }
        });
        screenshot(main, "3-main-post-sent-before");
    }

    static EmailObj email(String address) {
        EmailObj email = new EmailObj();
        email.EmailAddress = address;
        return email;
    }

    static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static ArrayList<FrameData> frames(int count) {
        ArrayList<FrameData> frames = new ArrayList<FrameData>();
        for (int i = 0; i < count; i++)
            frames.add(new FrameData());
        return frames;
    }

    /**
     * Looks through the shown views, rows of lists included, for a text.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
