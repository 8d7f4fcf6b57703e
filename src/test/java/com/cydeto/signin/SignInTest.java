/*
 * Exercises the sign-in screens under Robolectric, starting each activity the way a user reaches
 * it and passing results back with receiveResult. Outcomes are checked in the server's state, in
 * the preferences the app writes, and in toasts and dialogs through Robolectric's shadows. A
 * failing server is made by swapping a route's handler and restoring it in finally. A lost network
 * is made either with a JVM-wide proxy to a closed port or by clearing the active network info.
 * Facebook SDK requests are held in a list by swapping the SDK's executor and are answered through
 * a hand-made HttpURLConnection. Twitter's answer comes from system properties that the test sets
 * and clears.
 */
package com.cydeto.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.EditText;

import com.cydeto.R;
import com.cydeto.StandInTest;
import com.cydeto.Server.Send.LoginObj;
import com.cydeto.Server.Send.RegistrationObj;
import com.cydeto.Server.Send.UploadAdvanceSettings;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.login.LoginActivity;
import com.cydeto.UI.login.LoginEmailActivity;
import com.cydeto.UI.login.LoginFacebookActivity;
import com.cydeto.UI.login.LoginForgetPasswordActivity;
import com.cydeto.UI.login.LoginRegisterActivity;
import com.cydeto.UI.login.LoginTwitterActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.login.LoginResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * S4-S9: the sign-in hub and its e-mail, registration, password, Facebook and Twitter screens,
 * each started from where the user starts it, with the branches they tell the user about.
 */
public class SignInTest extends StandInTest {

    /**
     * The application context supplies the expected resource strings that the toasts are compared
     * with.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs guest() before every test, so each test starts from the same signed-out point.
     */
    @Before
    public void startAsGuest() {
        guest();
    }

    /** S4 + S5: e-mail sign-in from the hub, then push registration and the settings download. */
    @Test
    public void hubSignsInByEmailThenRegistersPushAndDownloadsSettings() throws Exception {
        // nanoTime keeps every e-mail unique, so accounts from other tests on the same server
        // never collide.
        String email = "dana" + System.nanoTime() + "@mail.example";
        UserHolder account = account(email);
        // Settings are uploaded before sign-in so that the download after sign-in has known
        // values. The test expects AreContactsEnabled 1 to come back as
        // com.cydeto.AreContactEnabled true and UserSharingOn 2 as com.cydeto.isFacebookEnabled
        // true.
        UploadAdvanceSettings settings = new UploadAdvanceSettings();
        settings.UserID = account.UserID;
        settings.Token = account.Token;
        settings.AreContactsEnabled = 1;
        settings.UserSharingOn = 2;
        ServerAPI.getInstance().uploadAdvanceSettings(settings);
        // The server-side user is kept so the push tokens can be checked after sign-in.
        final State.User user = server.state().userById(account.UserID);

        Activity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screenshot(hub, "S4-hub");
        tap(hub, R.string.login_terms);
        // The terms dialog's WebView must have loaded the terms page before it is dismissed.
        assertEquals("http://terms.example/TOS.html", shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_dialog)).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_dismiss).performClick();
        tap(hub, R.string.login_sign_in_email);
        // The hub's intent is kept so the same request can later be answered back to the hub.
        Intent start = nextStarted(LoginEmailActivity.class);

        final Activity login = Robolectric.buildActivity(LoginEmailActivity.class, start).setup().get();
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, "secret123");
        screenshot(login, "S5-email");
        tap(login, R.string.login_sign_in);
        // The screen finishes only after the server's reply has been handled, so the wait also
        // covers the request.
        waitFor("the sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(account.UserID, prefs().getString("com.cydeto.UserID", ""));
        assertTrue(prefs().getBoolean("com.cydeto.connected", false));

        // The e-mail screen's result is handed to the hub, which is expected to finish OK and then
        // start the settings download and push registration in the background.
        shadowOf(hub).receiveResult(start, Activity.RESULT_OK, null);
        assertTrue(hub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
        // Polled because the download runs after the hub has already finished.
        waitFor("the settings download", () -> prefs().getBoolean("com.cydeto.AreContactEnabled", false));
        assertTrue(prefs().getBoolean("com.cydeto.isFacebookEnabled", false));
        waitFor("the push token on the server", () -> !user.pushTokens.isEmpty());

        // A settings download that fails is tried three times in all, a second apart.
        final AtomicInteger tries = new AtomicInteger();
        // Every settings download fails with 503 and is counted; the usual handler is restored in
        // finally.
        StandInServer.Handler download = server.route("/api/User/DownloadAdvanceSettings", r -> {
            tries.incrementAndGet();
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
        try {
            Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
            tap(again, R.string.login_sign_in_email);
            // The hub reacts only to the result coming back, so answering the e-mail request with
            // OK is enough to start another download.
            shadowOf(again).receiveResult(nextStarted(LoginEmailActivity.class), Activity.RESULT_OK, null);
            waitFor("three tries", () -> tries.get() >= 3);
            // Two settle() calls leave room for a fourth try to arrive, so the exact count of 3
            // checked below also rules out extra tries.
            settle();
            settle();
        } finally {
            server.route("/api/User/DownloadAdvanceSettings", download);
        }
        assertEquals(3, tries.get());
    }

    /** S5 branches: empty and invalid fields, wrong password, no network, network lost. */
    @Test
    public void emailSignInTellsWhatIsWrong() throws Exception {
        String email = "lee" + System.nanoTime() + "@mail.example";
        // Creates the account whose password secret123 is used later, so only the wrong-password
        // try fails on the server.
        account(email);
        final Activity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();

        // An empty e-mail is rejected on the screen at once, so the toast can be read without
        // waiting.
        type(login, R.id.et_login_email, "");
        tap(login, R.string.login_sign_in);
        assertEquals(app.getString(R.string.write_email_and_password), ShadowToast.getTextOfLatestToast());
        // A value without an e-mail's form gets the invalid e-mail toast, also before any request.
        type(login, R.id.et_login_email, "lee-at-mail");
        type(login, R.id.et_login_password, "secret123");
        tap(login, R.string.login_sign_in);
        assertEquals(app.getString(R.string.invalide_email), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, "wrong-one1");
        tap(login, R.string.login_sign_in);
        waitFor("the wrong password toast", () -> app.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // The loader dialog must be closed again after the wrong-password reply.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Answers without a result: three more tries a second apart, then the failure is told.
        final AtomicInteger tries = new AtomicInteger();
        // An empty map is a reply that has no Result at all.
        StandInServer.Handler loginUser = server.route("/api/User/LoginUser", r -> {
            tries.incrementAndGet();
            return new HashMap<String, Object>();
        });
        try {
            tap(login, R.string.login_sign_in);
            waitFor("the failure to be told", () -> app.getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
            settle();
            settle();
        } finally {
            server.route("/api/User/LoginUser", loginUser);
        }
        // 4 counts the first request plus the retries, all made by the one tap.
        assertEquals(4, tries.get());
        assertFalse(login.isFinishing());

        // The network goes between the connection check and the request.
        ShadowToast.reset();
        ProxySelector before = ProxySelector.getDefault();
        // Sends every connection through a proxy at port 1 on the local host, so requests fail
        // while the connectivity check still reports a network. The default is JVM-wide, so it is
        // restored in finally.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try {
            tap(login, R.string.login_sign_in);
            waitFor("the failure to be told", () -> "Please check device connection".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ProxySelector.setDefault(before);
        }
        // The loader must not be left showing after the failed connection.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        // With no active network, both the e-mail screen and the hub refuse before any request is
        // made, each with its own toast.
        noNetwork();
        tap(login, R.string.login_sign_in);
        assertEquals("Please check device connection", ShadowToast.getTextOfLatestToast());
        Activity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(hub, R.string.login_sign_in_email);
        assertEquals("Oops your device is not connect, please try again!", ShadowToast.getTextOfLatestToast());
        // The hub's check stops it from opening the e-mail screen at all.
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    /** S6: a user joins from the hub and is signed in. */
    @Test
    public void hubJoinRegistersUser() throws Exception {
        Activity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(hub, R.string.login_join);
        Intent start = nextStarted(LoginRegisterActivity.class);
        // Join on the hub asks for a plain user registration, not a business one.
        assertEquals(LoginRegisterActivity.REGISTER_USER, start.getIntExtra(LoginRegisterActivity.REGISTER_TYPE, 0));

        final Activity join = Robolectric.buildActivity(LoginRegisterActivity.class, start).setup().get();
        String email = "kim" + System.nanoTime() + "@mail.example";
        type(join, R.id.et_login_name, "Kim Lane");
        type(join, R.id.et_user_name, "kimlane");
        type(join, R.id.et_login_email, email);
        type(join, R.id.et_login_password, "secret123");
        // Choosing female is expected to be stored as gender 1 on the server.
        tap(join, R.string.register_female);
        screenshot(join, "S6-join");
        tap(join, R.string.login_join);
        waitFor("the registration", join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        // The new account is found by its e-mail, and its id must be the one now saved as signed
        // in.
        State.User user = server.state().userByEmail(email);
        assertEquals("Kim Lane", user.fullName);
        assertEquals(1, user.gender);
        assertEquals(user.id, prefs().getString("com.cydeto.UserID", ""));
        assertTrue(prefs().getBoolean("com.cydeto.connected", false));
    }

    /** S6 branches: password rule, invalid e-mail, existing e-mail; business sign-up keeps its phone. */
    @Test
    public void registrationChecksFieldsAndKeepsBusinessPhone() throws Exception {
        Intent user = new Intent(app, LoginRegisterActivity.class).putExtra(LoginRegisterActivity.REGISTER_TYPE, LoginRegisterActivity.REGISTER_USER);
        final Activity join = Robolectric.buildActivity(LoginRegisterActivity.class, user).setup().get();
        String taken = "taken" + System.nanoTime() + "@mail.example";
        // An existing account, so that registering its e-mail again is refused by the server.
        account(taken);

        type(join, R.id.et_login_email, "new" + System.nanoTime() + "@mail.example");
        // A password of letters only fails the format rule on the screen, so the toast is checked
        // at once.
        type(join, R.id.et_login_password, "lettersonly");
        tap(join, R.string.login_join);
        assertEquals("Password format not valid!", ShadowToast.getTextOfLatestToast());
        type(join, R.id.et_login_password, "secret123");
        type(join, R.id.et_login_email, "not-an-email");
        tap(join, R.string.login_join);
        // A malformed e-mail is shown as an error on its field instead of a toast, and no loader
        // dialog opens for it.
        assertNotNull(((EditText) join.findViewById(R.id.et_login_email)).getError());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        type(join, R.id.et_login_email, taken);
        tap(join, R.string.login_join);
        // Only the server knows the e-mail is taken, so this toast is waited for.
        waitFor("the existing e-mail toast", () -> app.getString(R.string.email_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(join.isFinishing());

        // The server fails: three tries a second apart under the loader, then the failure is told.
        final AtomicInteger tries = new AtomicInteger();
        // Every registration request fails with 503 and is counted; the usual handler is restored
        // in finally.
        StandInServer.Handler registerUser = server.route("/api/User/RegisterUser", r -> {
            tries.incrementAndGet();
            return new StandInServer.Reply(503, "text/plain", new byte[0]);
        });
        try {
            type(join, R.id.et_login_email, "new" + System.nanoTime() + "@mail.example");
            tap(join, R.string.login_join);
            waitFor("a second try", () -> tries.get() >= 2);
            // After the second try the loader is still showing, so the retries happen under it.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitFor("the failure to be told", () -> app.getString(R.string.server_error_connection).equals(ShadowToast.getTextOfLatestToast()));
            // The two settle() calls give room for a fourth try to arrive, so the count of 3 below
            // is exact.
            settle();
            settle();
        } finally {
            server.route("/api/User/RegisterUser", registerUser);
        }
        assertEquals(3, tries.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(join.isFinishing());

        // A business registration screen, whose extra fields must reach the server.
        Intent business = new Intent(app, LoginRegisterActivity.class).putExtra(LoginRegisterActivity.REGISTER_TYPE, LoginRegisterActivity.REGISTER_BUSINESS);
        final Activity shop = Robolectric.buildActivity(LoginRegisterActivity.class, business).setup().get();
        String email = "shop" + System.nanoTime() + "@mail.example";
        type(shop, R.id.et_login_name, "Corner Shop");
        // The remainder keeps at most five digits of nanoTime; for example, a time ending in
        // 123456789 gives cornershop56789.
        type(shop, R.id.et_user_name, "cornershop" + System.nanoTime() % 100000);
        type(shop, R.id.et_login_email, email);
        type(shop, R.id.et_login_password, "secret123");
        type(shop, R.id.et_businesscode, "BC-42");
        type(shop, R.id.et_phone_number, "5551234567");
        type(shop, R.id.et_website, "http://shop.example");
        screenshot(shop, "S6-business");
        tap(shop, R.string.login_join);
        waitFor("the business registration", shop::isFinishing);
        State.User owner = server.state().userByEmail(email);
        assertEquals(State.BUSINESS, owner.type);
        assertEquals("5551234567", owner.phone);
        // The business code typed in et_businesscode is stored as the user's customerId.
        assertEquals("BC-42", owner.customerId);
    }

    /** S7: a forgotten password is reset from the e-mail sign-in; unknown and empty are told. */
    @Test
    public void forgotPasswordSendsReset() throws Exception {
        String email = "sam" + System.nanoTime() + "@mail.example";
        account(email);
        Activity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        tap(login, R.string.login_forgot_password);
        Intent start = nextStarted(LoginForgetPasswordActivity.class);

        final Activity forgot = Robolectric.buildActivity(LoginForgetPasswordActivity.class, start).setup().get();
        // An empty e-mail is refused on the screen without a request.
        type(forgot, R.id.et_login_email, "");
        tap(forgot, R.string.forgot_password_send);
        assertEquals(app.getString(R.string.write_your_email), ShadowToast.getTextOfLatestToast());
        // An e-mail with no account is refused by the server, so the toast is waited for.
        type(forgot, R.id.et_login_email, "nobody" + System.nanoTime() + "@mail.example");
        tap(forgot, R.string.forgot_password_send);
        waitFor("the unknown e-mail toast", () -> app.getString(R.string.email_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.et_login_email, email);
        screenshot(forgot, "S7-forgot");
        tap(forgot, R.string.forgot_password_send);
        waitFor("the reset", forgot::isFinishing);
        assertEquals(app.getString(R.string.password_sent), ShadowToast.getTextOfLatestToast());
        // The last reset request the server holds for this e-mail; its temporary password must
        // then sign in.
        State.ResetRequest reset = null;
        for (State.ResetRequest r : server.state().passwordResets())
            if (email.equals(r.EmailAddress))
                reset = r;
        LoginObj again = new LoginObj();
        again.EmailAddress = email;
        again.Password = reset.TemporaryPassword;
        assertEquals("Success", ServerAPI.getInstance().loginRequest(again).Result);
    }

    /**
     * S8: Facebook sign-in from the hub. Facebook's answers come through the SDK's own types:
     * the login screen's (a new current AccessToken, then the registered callback), and the Graph
     * /me reply, given to the SDK's queued request as the reply of its connection.
     */
    @Test
    public void facebookSignInRegistersAndConnects() throws Exception {
        // graph.facebook.com can't be reached, and the JDK refuses the SDK's streamed GET: its
        // Graph tasks are held here instead of run.
        final List<Runnable> graphTasks = new CopyOnWriteArrayList<>();
        // The SDK's executor is saved so finally can put it back, since the SDK keeps it
        // statically for every test.
        Executor executor = FacebookSdk.getExecutor();
        // Graph tasks handed to this executor are only added to the list and never run, so the
        // test can find them and answer them itself.
        FacebookSdk.setExecutor(graphTasks::add);
        // Kept outside try so finally can destroy the activity even when a step fails.
        ActivityController<LoginFacebookActivity> controller = null;
        try {
            // The Facebook user id is a numeric string, unique to this run.
            String fbId = "10" + System.nanoTime();
            Activity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
            tap(hub, R.string.login_facebook);
            Intent start = nextStarted(LoginFacebookActivity.class);

            controller = Robolectric.buildActivity(LoginFacebookActivity.class, start).setup();
            final LoginFacebookActivity fb = controller.get();
            screenshot(fb, "S8-facebook");
            // Starting the screen opens the SDK's login activity. It is answered with a read-only
            // token, which is followed by a second login for publish_actions.
            assertNotNull(nextStarted(FacebookActivity.class));
            answer(fb, token("read-" + fbId, fbId, "email", "public_profile"));
            assertNotNull(nextStarted(FacebookActivity.class));
            answer(fb, token("publish-" + fbId, fbId, "email", "public_profile", "publish_actions"));
            final GraphRequestBatch[] me = new GraphRequestBatch[1];
            // The assignment inside the condition keeps the batch found on the poll that succeeds.
            waitFor("the Graph /me request", () -> (me[0] = queuedGraphRequest(graphTasks, "me")) != null);
            // Runs the held batch on this thread over the hand-made connection, so the SDK parses
            // the JSON as Graph's reply to /me.
            GraphRequest.executeConnectionAndWait(graphReply("{\"id\":\"" + fbId + "\",\"name\":\"Robin Fb\"}"), me[0]);
            waitFor("the Facebook sign-in", fb::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());

            State.User user = server.state().byNetwork("Facebook", fbId);
            assertEquals("Robin Fb", user.fullName);
            // With no e-mail in the reply, the account gets an address built from the Facebook id.
            assertEquals(fbId + "@fbuseremail.com", user.email);
            // The server keeps the second, publish token, not the read token.
            assertEquals("publish-" + fbId, user.networkToken);
            assertEquals(user.id, prefs().getString("com.cydeto.UserID", ""));
            assertTrue(prefs().getBoolean("com.cydeto.isFacebookConnected", false));
            shadowOf(hub).receiveResult(start, Activity.RESULT_OK, null);
            assertTrue(hub.isFinishing());
        } finally {
            // Destroying the activity, clearing the current token and restoring the executor undo
            // the SDK's static state, which would otherwise carry into later tests.
            if (controller != null)
                controller.destroy();
            AccessToken.setCurrentAccessToken(null);
            FacebookSdk.setExecutor(executor);
        }
    }

    /** S8 failing: a failed Facebook login, or a failed /me request, cancels the sign-in. */
    @Test
    public void facebookFailuresCancelTheSignIn() throws Exception {
        final List<Runnable> graphTasks = new CopyOnWriteArrayList<>();
        Executor executor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(graphTasks::add);
        ActivityController<LoginFacebookActivity> expired = null;
        try {
            // With no current token, setup opens the SDK's login activity.
            ActivityController<LoginFacebookActivity> failed = Robolectric.buildActivity(LoginFacebookActivity.class).setup();
            assertNotNull(nextStarted(FacebookActivity.class));
            // onError is called directly with the error the login activity would hand back.
            failed.get().onError(new FacebookException("net::ERR_INTERNET_DISCONNECTED"));
            assertTrue(failed.get().isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(failed.get()).getResultCode());
            assertEquals(app.getString(R.string.server_error_connection), ShadowToast.getTextOfLatestToast());
            failed.destroy();

            // Signed in to Facebook before; the profile request finds no network.
            AccessToken.setCurrentAccessToken(token("old-token", "10" + System.nanoTime(), "email"));
            expired = Robolectric.buildActivity(LoginFacebookActivity.class).setup();
            final LoginFacebookActivity fb = expired.get();
            final GraphRequestBatch[] me = new GraphRequestBatch[1];
            waitFor("the Graph /me request", () -> (me[0] = queuedGraphRequest(graphTasks, "me")) != null);
            // A null body makes getResponseCode throw, which the SDK treats as a failed request.
            GraphRequest.executeConnectionAndWait(graphReply(null), me[0]);
            waitFor("the sign-in to end", fb::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
        } finally {
            if (expired != null)
                expired.destroy();
            AccessToken.setCurrentAccessToken(null);
            FacebookSdk.setExecutor(executor);
        }
    }

    /** S9: Twitter sign-in from the hub; a refused sign-in cancels. */
    @Test
    public void twitterSignInRegistersAndEnablesSharing() throws Exception {
        Activity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(hub, R.string.login_twitter);
        Intent start = nextStarted(LoginTwitterActivity.class);
        // With none of the twitter system properties set, the Twitter screen finishes at once with
        // RESULT_CANCELED.
        Activity refused = Robolectric.buildActivity(LoginTwitterActivity.class, start).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        String twId = Long.toString(System.nanoTime());
        // System properties are JVM-wide, so they are cleared in finally.
        System.setProperty("twitter.userId", twId);
        System.setProperty("twitter.userName", "birdy");
        System.setProperty("twitter.token", "tw-token");
        try {
            // The same start intent is reused, now with the properties set.
            final Activity twitter = Robolectric.buildActivity(LoginTwitterActivity.class, start).setup().get();
            screenshot(twitter, "S9-twitter");
            waitFor("the Twitter sign-in", twitter::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
        } finally {
            System.clearProperty("twitter.userId");
            System.clearProperty("twitter.userName");
            System.clearProperty("twitter.token");
        }
        State.User user = server.state().byNetwork("Twitter", twId);
        // As with Facebook, the account's e-mail is built from the network id.
        assertEquals(twId + "@twuseremail.com", user.email);
        assertEquals(user.id, prefs().getString("com.cydeto.UserID", ""));
        // A Twitter sign-in also turns on sharing to Twitter in the preferences.
        assertTrue(prefs().getBoolean("com.cydeto.isTwitterEnabled", false));
    }

    /** What Facebook's login screen hands back: the new current token, then the callback. */
    private static void answer(LoginFacebookActivity activity, AccessToken token) {
        // The current token is set before onSuccess, in the same order the SDK's login screen
        // uses.
        AccessToken.setCurrentAccessToken(token);
        // The token's own permissions are granted and none are declined.
        activity.onSuccess(new LoginResult(token, token.getPermissions(), new HashSet<String>()));
    }

    /** The batch of the SDK's held Graph task whose request has this path, or null. */
    private static GraphRequestBatch queuedGraphRequest(List<Runnable> tasks, String path) throws Exception {
        // getRequests is not public, so it is reached through reflection.
        Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
        requests.setAccessible(true);
        // Scans each held task's declared fields; only a field whose type is an AsyncTask can lead
        // back to a GraphRequestAsyncTask.
        for (Runnable task : tasks)
            for (Field field : task.getClass().getDeclaredFields())
                if (AsyncTask.class.isAssignableFrom(field.getType())) {
                    // An AsyncTask hands its executor its future, which knows the task.
                    field.setAccessible(true);
                    Object graphTask = field.get(task);
                    if (graphTask instanceof GraphRequestAsyncTask) {
                        GraphRequestBatch batch = (GraphRequestBatch) requests.invoke(graphTask);
                        // Only the first request of each batch is compared with the path.
                        if (path.equals(batch.get(0).getGraphPath()))
                            return batch;
                    }
                }
        // Returning null lets the caller's waitFor keep polling until the SDK queues the request.
        return null;
    }

    /** Graph's HTTP reply, as the SDK reads it from its connection; none (no network) for null. */
    private static HttpURLConnection graphReply(final String json) throws Exception {
        // The URL is not used to connect: connect and disconnect do nothing, so the SDK reads only
        // the canned reply.
        return new HttpURLConnection(new URL("https://graph.facebook.com/v2.4/me")) {
            public int getResponseCode() throws IOException {
                // With no JSON, the response code itself fails, as a connection with no network
                // would.
                if (json == null)
                    throw new IOException("no network");
                return 200;
            }

            public InputStream getInputStream() {
                // The body is the JSON text as UTF-8 bytes.
                return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            }

            public void connect() {
            }

            public void disconnect() {
            }

            public boolean usingProxy() {
                return false;
            }
        };
    }

    private static AccessToken token(String value, String userId, String... permissions) {
        Set<String> granted = new HashSet<>(Arrays.asList(permissions));
        // The token was refreshed now and expires 3600000 ms (one hour) later, so the SDK treats
        // it as current. It has no declined permissions and comes from the web view.
        return new AccessToken(value, FacebookSdk.getApplicationId(), userId, granted, null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000L), new Date());
    }

    static void noNetwork() {
        // Clearing the active network info makes the connectivity manager report no network for
        // the rest of the test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** An e-mail account, its password secret123. */
    private static UserHolder account(String email) {
        // Registers through the API with only the e-mail and the fixed password, and returns the
        // server's holder with the new user's id and token.
        RegistrationObj r = new RegistrationObj();
        r.EmailAddress = email;
        r.Password = "secret123";
        return ServerAPI.getInstance().regRequest(r);
    }

    /**
     * Sets the text directly, with no key events, which is enough for screens that read the field
     * when tapped.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
