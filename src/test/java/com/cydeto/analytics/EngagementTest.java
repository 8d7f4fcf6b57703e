/*
 * Checks that usage analytics and the engagement service's own requests reach the test server's
 * Engagement endpoint, with the service that the manifest declares bound for real. Setup sets two
 * system properties: one makes Robolectric run real services, the other is a connection string
 * built from server.url(). Setup also clears AnalyticTracking's static instance, so the next
 * getInstance() builds a tracker that reads this setting. Each test starts tracking, drives an
 * activity or the service binder, then takes the device id from the bound service. It waits for
 * entries recorded under that id, which keeps one test's records apart from another's. Teardown
 * removes both properties and puts back the default uncaught-exception handler.
 */
package com.cydeto.analytics;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;

import com.cydeto.R;
import com.cydeto.StandInTest;
import com.cydeto.UI.activity.AboutActivity;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.microsoft.azure.engagement.EngagementNativePushToken;
import com.microsoft.azure.engagement.IEngagementService;
import com.microsoft.azure.engagement.service.EngagementService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Usage analytics (E1) and the engagement service's own requests (E2), through the service the
 * manifest declares, bound for real, against the stand-in's analytics endpoint.
 */
public class EngagementTest extends StandInTest {

    /**
     * One shared endpoint object for every test. Its maps and lists are read and changed under a
     * lock on the object itself, which is why the tests synchronize on it before touching
     * messages, tokens, batches or failures.
     */
    private final Engagement endpoint = Engagement.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The crash test needs whatever handler reports uncaught exceptions. Saving the handler here
     * and restoring it after each test stops a handler set during one test from carrying into the
     * next.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void pointAnalyticsAtStandIn() throws Exception {
        // Taken before tracking starts, so it holds the handler from before this test.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // bindService creates the declared service and hands out what its onBind returns.
        System.setProperty("robolectric.bindRealServices", "true");
        // Tracking reads this when it initializes, so the property must be set before
        // startTracking runs.
        System.setProperty("cydeto.engagement", Engagement.connectionString(server.url()));
        // The Application's start made its tracking before the setting: start from a new one.
        clearStatic(AnalyticTracking.class, "instance");
    }

    @After
    public void restore() {
        // Both properties are cleared so that later tests build services as usual.
        System.clearProperty("robolectric.bindRealServices");
        System.clearProperty("cydeto.engagement");
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** What ApplicationHolder.onCreate does, now that the setting names the stand-in. */
    private void startTracking() {
        // Works only after setup, because getInstance() now builds a new tracker that sees the
        // endpoint property.
        AnalyticTracking.getInstance().init(app);
    }

    /** Binds the engagement service as a client of its API does. */
    private IEngagementService bind() throws Exception {
        // The one-element array lets the anonymous callback pass the proxy back to this method.
        final IEngagementService[] service = new IEngagementService[1];
        // BIND_AUTO_CREATE creates the service if it is not running. With bindRealServices set,
        // the binder that arrives is the one the service's onBind returns.
        app.bindService(new Intent(app, EngagementService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = IEngagementService.Stub.asInterface(binder);
            }

            // Left empty: nothing in this class unbinds the service.
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback can arrive after bindService returns, so the method waits for it
        // instead of reading the array at once.
        waitFor("the engagement service", () -> service[0] != null);
        return service[0];
    }

    /**
     * Turns entries into names that can be compared. An "event" entry takes its name attribute, so
     * an event named bt_click reads "event:bt_click". Other entries keep their own name, for
     * example "activity" or "endSession".
     */
    private List<String> names(List<Engagement.Entry> entries) {
        List<String> names = new ArrayList<>();
        for (Engagement.Entry e : entries)
            names.add(e.name.equals("event") ? "event:" + e.attributes.get("name") : e.name);
        return names;
    }

    private Engagement.Entry waitForEntry(final String device, final String name) throws Exception {
        // Reads the entries again on each poll, because the endpoint keeps adding to them while
        // the request is in flight.
        waitFor(name + " at the endpoint", () -> names(endpoint.entries(device)).contains(name));
        // indexOf gives the first entry with that name, so if a name occurs twice, the earliest
        // entry is returned.
        return endpoint.entries(device).get(names(endpoint.entries(device)).indexOf(name));
    }

    @Test
    public void e1_activityStartStopAndButtonEventReachTheEndpoint() throws Exception {
        // Tracking starts before the activity, so AboutActivity's start and the click are both
        // recorded.
        startTracking();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        screenshot(about.get(), "E1-about");
        ArrayList<View> terms = new ArrayList<>();
        // Finds the terms view by its visible text; get(0) clicks the first view that matches.
        about.get().getWindow().getDecorView().findViewsWithText(terms, about.get().getString(R.string.login_terms), View.FIND_VIEWS_WITH_TEXT);
        terms.get(0).performClick();
        // Pausing and stopping the only activity lets the session go idle and then end once the
        // main looper moves ahead.
        about.pause().stop();
        // The session idles 1 s after the last activity stops and ends after the 10 s timeout.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        // Binding happens after the session has ended; it only supplies the device id used to
        // filter entries.
        String device = bind().getDeviceId();
        Engagement.Entry activity = waitForEntry(device, "activity");
        Engagement.Entry click = waitForEntry(device, "event:bt_click");
        Engagement.Entry end = waitForEntry(device, "endSession");
        waitForEntry(device, "idle");
        assertTrue(waitForEntry(device, "info").text.contains("\"networkType\""));
        assertEquals("AboutActivity", activity.attributes.get("name"));
        assertTrue(click.text, click.text.contains("\"label\":\"Terms Click\"") && click.text.contains("\"category\":\"ui_action\""));
        // startSession, activity and endSession must carry the same sid, which proves they belong
        // to one session.
        assertEquals(waitForEntry(device, "startSession").attributes.get("sid"), end.attributes.get("sid"));
        assertEquals(activity.attributes.get("sid"), end.attributes.get("sid"));
    }

    /** MainActivity reports no start of its own: leaving it from the feed ends the session. */
    @Test
    public void e1_leavingTheMainScreenFromItsFeedEndsTheSession() throws Exception {
        // A signed-in user is needed here, because MainActivity opens on the feed.
        signIn(register("reader"));
        startTracking();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        String device = bind().getDeviceId();
        waitForEntry(device, "idle");
        waitForEntry(device, "endSession");
        // The only activity entry expected is "Category", even though MainActivity was the screen
        // launched.
        assertTrue(endpoint.entries(device).stream().anyMatch(e -> e.name.equals("activity") && "Category".equals(e.attributes.get("name"))));
    }

    @Test
    public void e2_pushTokenMessageRequestAndCrashReachTheEndpoint() throws Exception {
        startTracking();
        IEngagementService service = bind();
        final String device = service.getDeviceId();
        // The endpoint answers on another thread, so the message map is written under its lock.
        synchronized (endpoint) {
            // Both the message id and its body include the device id, so a request can be matched
            // to this run.
            endpoint.messages.put("m-" + device, "{\"id\":\"m-" + device + "\"}");
        }
        // The endpoint is expected to record the token as the triple device id, "GCM", token.
        service.registerNativePush(new EngagementNativePushToken("token-" + device, EngagementNativePushToken.Type.GCM));
        service.getMessage("m-" + device);
        // An exception that nobody catches on its own thread goes to the default handler. join()
        // makes sure it has been thrown before the test waits for the crash entry.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("E2 crash " + device);
        });
        crashing.start();
        crashing.join();

        Engagement.Entry crash = waitForEntry(device, "crash");
        assertTrue(crash.text, crash.text.contains("IllegalStateException: E2 crash " + device));
        // The crash id must be exactly 40 characters long.
        assertEquals(40, crash.attributes.get("crashid").length());
        synchronized (endpoint) {
            assertTrue(endpoint.tokens.stream().anyMatch(t -> Arrays.equals(t, new String[] { device, "GCM", "token-" + device })));
            assertTrue(endpoint.messageRequests.stream().anyMatch(m -> Arrays.equals(m, new String[] { device, "m-" + device })));
        }
    }

    /**
     * With a burst threshold the info and the events wait and go as one batch; invalid names and
     * extras never reach it.
     */
    @Test
    public void burstThresholdBatchesOnlyValidEvents() throws Exception {
        // The metadata value is set before tracking starts, so the engagement service sees a burst
        // threshold of 500 when it reads its settings.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putInt("engagement:burstThreshold", 500);
        startTracking();
        IEngagementService service = bind();
        String device = service.getDeviceId();
        Bundle badKey = new Bundle();
        badKey.putString("2item", "x");
        Bundle tooLong = new Bundle();
        // A char[1020] is 1020 NUL characters; replacing each one gives a 1020-character value of
        // 'a'.
        tooLong.putString("text", new String(new char[1020]).replace('\0', 'a'));
        Bundle good = new Bundle();
        good.putString("item_2", "x");
        String longest = new String(new char[64]).replace('\0', 'n');
        // These invalid events must never reach the endpoint: an empty name, a 65-character name,
        // a key starting with a digit ("2item"), and a 1020-character value.
        service.sendEvent("", null);
        service.sendEvent(longest + "n", null);
        service.sendEvent("badKey", badKey);
        service.sendEvent("tooLong", tooLong);
        service.sendEvent(longest, good);
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Batched", null);

        // bt_click is sent last, so once it arrives the whole batch has arrived.
        waitForEntry(device, "event:bt_click");
        synchronized (endpoint) {
            // Exactly one batch for this device: the info and both valid events went together.
            assertEquals(1, endpoint.batches.stream().filter(b -> b.deviceId.equals(device)).count());
        }
        // Order matters: info first, then the 64-character event, then bt_click.
        assertEquals(Arrays.asList("info", "event:" + longest, "event:bt_click"), names(endpoint.entries(device)));
    }

    @Test
    public void batchRefusedWith5xxIsSentAgainAfterABackoff() throws Exception {
        startTracking();
        IEngagementService service = bind();
        String device = service.getDeviceId();
        // Waiting for info first means the refusal below hits the event's batch, not the opening
        // info.
        waitForEntry(device, "info");
        synchronized (endpoint) {
            // With failures at 1, the endpoint refuses the next batch with a 503 and counts down
            // to 0.
            endpoint.failures = 1;
        }
        service.sendEvent("retried", null);
        waitFor("the 503", () -> {
            synchronized (endpoint) {
                return endpoint.failures == 0;
            }
        });
        // Uptime at the moment of refusal. The retry must not show before 30 s of uptime have
        // passed from here.
        long refused = SystemClock.uptimeMillis();
        waitFor("the retry", () -> {
            // Each poll moves the main looper 5 s ahead, so the backoff timer can run out.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            return names(endpoint.entries(device)).contains("event:retried");
        });
        assertTrue(SystemClock.uptimeMillis() - refused >= 30000);
    }
}
