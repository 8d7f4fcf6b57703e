package com.cydeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeto.Models.ShareAppItem;
import com.cydeto.Server.Recieve.CreateUserResult;
import com.cydeto.Server.Recieve.Cydeto.CydetoServerBase;
import com.cydeto.Server.Recieve.Cydeto.SendCydetoResponse;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.Send.RegistrationObj;
import com.cydeto.Server.Send.SendCydetoPlusBitmaps;
import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.UserUtility;
import com.cydeto.service.GCMRegistration;
import com.cydeto.service.NotificationDataManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;
import standin.StandInServer;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in backend runs on a free local port, and ServerAPI is
 * pointed at it (its URL is read once, so it is set before ServerAPI first loads). Users and
 * posts are made through the app's own ServerAPI; screens are looked at as a user sees them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StandInTest {
    protected static final StandInServer server;

    static {
        try {
            server = StandInServer.start(0);
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("cydeto.server", server.url());
    }

    @Before
    public void noAdvertisingIdService() {
        // The Facebook SDK binds Google's advertising id service, which the device lacks.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /**
     * Each test is a new start of the app, but statics outlive its Application: the next one sets
     * Picasso's singleton again, registers its own DataManager on a fresh EventBus, and the
     * singletons that keep a Context or a user start empty, as do the screens' statics.
     */
    @After
    public void releaseProcessSingletons() throws Exception {
        ServerAPI.getInstance().stopHeartBeat();
        clearStatic(Picasso.class, "singleton");
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(UserUtility.class, "mInstance");
        clearStatic(GCMRegistration.class, "instance");
        clearStatic(GoogleCloudMessaging.class, "instance");
        clearStatic(NotificationDataManager.class, "mInstance");
        clearStatic(AnalyticTracking.class, "instance");
        MainActivity.categoryList = null;
        MainActivity.selected = null;
        MainActivity.hash_tag = null;
        CydetoActivity.cydeto = null;
        CydetoActivity.cydeto_view = null;
    }

    protected static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
    }

    /** A guest made on the stand-in and stored as the app stores it. */
    protected static State.User guest() {
        CreateUserResult guest = ServerAPI.getInstance().createUser(new EmailObj());
        prefs().edit().putString("com.cydeto.UserID", guest.UserID).putString("com.cydeto.Token", guest.Token).commit();
        return server.state().userById(guest.UserID);
    }

    protected static UserHolder register(String name) {
        return register(name, null);
    }

    /** A new user on the stand-in, its names made unique (gender "Male"/"Female"/null). */
    protected static UserHolder register(String name, String gender) {
        String unique = name + Long.toString(System.nanoTime(), 36);
        RegistrationObj r = new RegistrationObj();
        r.EmailAddress = unique + "@mail.example";
        r.Password = "secret123";
        r.Name = "Tester " + unique;
        r.UserName = unique;
        r.Website = unique + ".example";
        r.Gender = gender;
        UserHolder user = ServerAPI.getInstance().regRequest(r);
        assertEquals("Created", user.Result);
        return user;
    }

    /** Signs the app in as the user, as a login does; the category picker was seen before. */
    protected static UserHolder signIn(UserHolder user) {
        user.SaveToPref(prefs());
        prefs().edit().putBoolean("com.cydeto.firstopen", false).commit();
        return user;
    }

    /** What the user does to another user, or to a hashtag ("#..."). */
    protected static void act(UserHolder user, Constant.UserAction action, String on) {
        PerformActionOnUserObj obj = new PerformActionOnUserObj();
        obj.UserID = user.UserID;
        obj.Token = user.Token;
        obj.ActionToPerform = action.ordinal();
        if (on.startsWith("#"))
            obj.HashTagToPerformActionOn = on;
        else
            obj.UserIDToPerformActionOn = on;
        assertEquals("Success", ServerAPI.getInstance().performActionOnUser(obj).Result);
    }

    /** A community post of that many frames, each of its own colour, sent as the app sends one. */
    protected static CydetoServerBase post(UserHolder by, String caption, int frames) {
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        Bitmap[] pictures = new Bitmap[frames];
        ArrayList<FrameData> data = new ArrayList<FrameData>();
        for (int i = 0; i < frames; i++) {
            pictures[i] = picture(colors[i], 40, 40);
            data.add(new FrameData());
        }
        SendCydetoResponse sent = ServerAPI.getInstance().sendCydeto(new SendCydetoPlusBitmaps(by.UserID, by.Token,
                caption, new String[0], new String[0], "Community", "", 0f, 0f, pictures, data));
        assertEquals("Success", sent.Result);
        return sent.NewCydeto;
    }

    protected static Bitmap picture(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The next activity of this class started by the app (others started before it are passed). */
    protected static Intent nextStarted(final Class<?> type) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /** The first shown view under root that passes the test, or null. */
    protected static View find(View root, Predicate<View> test) {
        if (test.test(root) && root.isShown())
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The shown text view holding the text, rows of lists included, or null. */
    protected static TextView find(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the shown view that says this text, e.g. a button, as the user does. */
    protected static void tap(Activity activity, int textId) {
        String text = activity.getString(textId);
        View view = find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertNotNull("a view saying " + text, view);
        view.performClick();
    }

    /** Picks the app of that type in the share dialog shown last. */
    protected static void shareWith(ShareAppItem.AppType type) {
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_share_apps);
        for (int i = 0; i < apps.getCount(); i++)
            if (((ShareAppItem) apps.getItemAtPosition(i)).appType == type)
                apps.performItemClick(apps.getChildAt(i), i, i);
    }

    /** A finger's touch, down and up, on the view. */
    protected static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds; server calls
     * answer on other threads.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a second, so that answers still on their way arrive. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /**
     * Saves what the activity shows to target/screens/<name>.png.
     */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
