/*
 * Robolectric tests drive the app's start screens against the test server held by the StandInTest
 * base. They cover the splash screen with no network and with a failing user-create route, the
 * sending of pending category changes kept in preferences, onboarding leading on to the category
 * picker, About from Settings, and the pre-vote age-and-gender form. Each test builds activities,
 * runs the main looper or polls with waitFor, then checks toasts, started intents, result codes,
 * preferences and the server's user records. Tests that swap a server route keep the handler it
 * replaces and put it back in a finally block, so later tests get the normal route.
 */
package com.cydeto.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.StandInTest;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.CydetoServerBase;
import com.cydeto.UI.activity.AboutActivity;
import com.cydeto.UI.activity.ActivityOnBoarding;
import com.cydeto.UI.activity.CategorySelectActivity;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.UI.activity.PreVoteActivity;
import com.cydeto.UI.activity.SettingsActivity;
import com.cydeto.UI.activity.SplashActivity;
import com.cydeto.UI.activity.VotesActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;
import standin.State;

import static com.cydeto.signin.SignInTest.noNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * S1-S3, S10, S11: the start without a network, the pending category sync, onboarding, About
 * and the pre-vote details.
 */
public class StartScreensTest extends StandInTest {

    /**
     * Application context, used to resolve string resources for comparison with toast text.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** S1 without a network: the toast, and no request or next screen, even with pending work. */
    @Test
    public void splashWithoutNetworkShowsToastAndStops() throws Exception {
        guest();
        // Pending categories with TOSYNC set, so the test shows that even pending work is not sent
        // without a network.
        prefs().edit().putString("SYNCCAT", categories("travel", true)).putBoolean("TOSYNC", true).commit();
        noNetwork();

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Twenty rounds of 100 ms looper time plus 50 ms real sleep give about two seconds of
        // posted work and about one second for background threads before the checks.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }

        assertEquals("Oops your device is not connect, please try again!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The pending flag is left set, so the sync can run on a later start.
        assertTrue(prefs().getBoolean("TOSYNC", false));
    }

    /** S1 with no user while the server fails: three tries a second apart, then the failure is told. */
    @Test
    public void splashTriesCreatingTheGuestThreeTimes() throws Exception {
        final AtomicInteger tries = new AtomicInteger();
        // Every call is counted and answered with a 503 and an empty body; route returns the
        // handler it replaces, kept in create for the finally block.
        StandInServer.Handler create = server.route("/api/user/CreateUser", r -> {
            tries.incrementAndGet();
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor("the failure to be told", () -> app.getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
            // Two further settles after the toast leave time for a fourth try to show up, which
            // would make the count 4 instead of 3.
            settle();
            settle();
        } finally {
            server.route("/api/user/CreateUser", create);
        }
        assertEquals(3, tries.get());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** S2 (and S1 with a stored user): pending category changes go to the server at start. */
    @Test
    public void splashSendsPendingCategoryChanges() throws Exception {
        final State.User user = guest();
        // The guest starts with food, so its removal by the pending list is visible.
        assertTrue(user.categories.contains("food"));
        // Pairs of description and selection: Tech and travel chosen, food dropped; the server is
        // expected to hold Tech as technology.
        prefs().edit().putString("SYNCCAT", categories("Tech", true, "travel", true, "food", false)).putBoolean("TOSYNC", true).commit();

        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(MainActivity.class);
        waitFor("the category changes on the server", () -> {
            // Locked on the server state because the server's own thread changes the user's
            // category list.
            synchronized (server.state()) {
                return user.categories.containsAll(Arrays.asList("technology", "travel")) && !user.categories.contains("food");
            }
        });
        // SYNCCAT is removed once the changes are accepted.
        waitFor("the pending list to be dropped", () -> !prefs().contains("SYNCCAT"));
    }

    /** S3: the first open shows onboarding; Done (or Back) leads on to the category picker. */
    @Test
    public void firstOpenShowsOnboardingThenCategoryPicker() throws Exception {
        guest();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = nextStarted(ActivityOnBoarding.class);

        ActivityOnBoarding onboarding = Robolectric.buildActivity(ActivityOnBoarding.class, start).setup().get();
        // The first-open flag is already cleared once onboarding has been set up.
        assertFalse(prefs().getBoolean("com.cydeto.firstopen", true));
        // The looper is advanced after each page change so work posted for that page runs before
        // its screenshot.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        screenshot(onboarding, "S3-onboarding-1");
        ViewPager pager = onboarding.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        screenshot(onboarding, "S3-onboarding-2");
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screenshot(onboarding, "S3-onboarding-3");
        TextView skip = onboarding.findViewById(R.id.skipTxt);
        // On the last page the skip label reads Done.
        assertEquals("Done", skip.getText().toString());
        skip.performClick();
        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());

        // Robolectric does not pass results between separately built activities, so the onboarding
        // result is handed to main by hand.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CategorySelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Main starts the picker with request code 33.
        assertEquals(33, picker.requestCode);
        // The picker intent carries the user's categories as a string extra.
        assertTrue(picker.intent.getStringExtra("categories").contains("technology"));

        // Turned on its first page, then on its second, it still moves on from page to page, each
        // page showing its own layout.
        ActivityController<ActivityOnBoarding> turned = Robolectric.buildActivity(ActivityOnBoarding.class, start).setup();
        // recreate tears the activity down and builds it again, as a configuration change does;
        // the pager must still turn afterwards.
        turned.recreate();
        ((ViewPager) turned.get().findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        turned.recreate();
        ((ViewPager) turned.get().findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Done", ((TextView) turned.get().findViewById(R.id.skipTxt)).getText().toString());
        assertTrue(shows(turned.get(), turned.get().getString(R.string.onboarding_3_1)));
        screenshot(turned.get(), "S3-onboarding-turned");

        // Back from onboarding also leads on to the picker.
        ActivityOnBoarding again = Robolectric.buildActivity(ActivityOnBoarding.class, start).setup().get();
        // Back gives the same RESULT_OK as Done, so main goes on to the picker either way.
        again.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    /** S10: About from Settings: version, pages advancing by themselves, terms in a dialog. */
    @Test
    public void aboutShowsVersionPagesAndTerms() throws Exception {
        guest();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.string.u_about);
        Intent about = nextStarted(AboutActivity.class);

        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, about).setup();
        final AboutActivity activity = controller.get();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        screenshot(activity, "S10-about");
        final ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager moves to its second page with no input; waitFor polls until it does.
        waitFor("the next page", () -> pager.getCurrentItem() == 1);
        tap(activity, R.string.login_terms);
        // The terms link opens a dialog whose WebView loads this address.
        assertEquals("http://site.example/TOS.html", shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_dialog)).getLastLoadedUrl());
        controller.destroy();
    }

    /** S11: a signed-in user without age and gender who opens the votes is asked for them. */
    @Test
    public void votesAskForAgeAndGenderFirst() throws Exception {
        // The new user is looked up in the server state by its UserID so the test can later read
        // its birthday and gender there.
        final State.User user = server.state().userById(signIn(register("prevote")).UserID);
        // Another user's post is round-tripped through Gson to turn it into a Cydeto and set as
        // the app's current item before VotesActivity opens.
        CydetoServerBase sent = post(register("poster"), "Tea or coffee?", 2);
        ((ApplicationHolder) app).appData.currentCydeto = new Gson().fromJson(new Gson().toJson(sent), Cydeto.class);

        Activity votes = Robolectric.buildActivity(VotesActivity.class).setup().get();
        ShadowActivity.IntentForResult pre = shadowOf(votes).getNextStartedActivityForResult();
        assertEquals(PreVoteActivity.class.getName(), pre.intent.getComponent().getClassName());
        // Votes asks for the details with request code 10.
        assertEquals(10, pre.requestCode);

        PreVoteActivity preVote = Robolectric.buildActivity(PreVoteActivity.class, pre.intent).setup().get();
        // Submit stays disabled until both gender and date are given.
        assertFalse(preVote.findViewById(R.id.tv_button_submit).isEnabled());
        // DatePicker months count from zero, so updateDate(2000, 2, 5) is 5 March 2000, stored as
        // 03/05/2000; the girl choice is expected as gender 1.
        preVote.findViewById(R.id.iv_gender_girl).performClick();
        ((DatePicker) preVote.findViewById(R.id.datePicker)).updateDate(2000, 2, 5);
        screenshot(preVote, "S11-prevote");
        assertTrue(preVote.findViewById(R.id.tv_button_submit).isEnabled());
        preVote.findViewById(R.id.tv_button_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preVote).getResultCode());
        waitFor("the details on the server", () -> "03/05/2000".equals(user.birthday) && user.gender == 1);
        assertEquals("03/05/2000", prefs().getString("com.cydeto.user.BirthDay", ""));
        // With the details given, the votes screen carries on instead of finishing.
        shadowOf(votes).receiveResult(pre.intent, Activity.RESULT_OK, null);
        assertFalse(votes.isFinishing());

        // answered again while the server is away: the answer is dropped, and the app stays up
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions are caught into crash instead of ending the run; the old handler
        // comes back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        int[] asked = { 0 };
        // The details update is refused with a 503 and each call counted.
        StandInServer.Handler details = server.route("/api/User/UpdateUserDetails", r -> {
            asked[0]++;
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
        try {
            PreVoteActivity again = Robolectric.buildActivity(PreVoteActivity.class, pre.intent).setup().get();
            again.findViewById(R.id.iv_gender_girl).performClick();
            ((DatePicker) again.findViewById(R.id.datePicker)).updateDate(2001, 2, 5);
            again.findViewById(R.id.tv_button_submit).performClick();
            // Wait for exactly one refused call, then settle so the failure handling runs before
            // crash is checked.
            waitFor("the refused request", () -> asked[0] == 1);
            settle();
        } finally {
            server.route("/api/User/UpdateUserDetails", details);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull("no crash", crash[0]);
    }

    /** The pending list as the app stores it: pairs of description and IsSelected. */
    private static String categories(Object... pairs) {
        // Builds the JSON list the app keeps under SYNCCAT: each even index holds a description,
        // the next one its IsSelected flag.
        ArrayList<Category_> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Category_ c = new Category_();
            c.Description = (String) pairs[i];
            c.IsSelected = (Boolean) pairs[i + 1];
            list.add(c);
        }
        return new Gson().toJson(list);
    }
}
