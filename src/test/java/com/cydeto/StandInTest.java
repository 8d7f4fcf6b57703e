package com.cydeto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.activity.MainActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in backend runs on a free local port, and ServerAPI is
 * pointed at it (its URL is read once, so it is set before ServerAPI first loads).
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
        MainActivity.categoryList = null;
        MainActivity.selected = null;
        MainActivity.hash_tag = null;
        CydetoActivity.cydeto = null;
        CydetoActivity.cydeto_view = null;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds; server calls
     * answer on other threads.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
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
