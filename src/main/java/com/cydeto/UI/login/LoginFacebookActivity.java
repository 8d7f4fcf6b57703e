/*
 * Signs the user in through the Facebook SDK, registers that Facebook identity with the app's
 * server, and reports RESULT_OK or RESULT_CANCELED to the screen that started it. onCreate
 * registers this activity as the LoginManager callback. It then either reuses a current access
 * token or starts a read-permission login, and onActivityResult must pass results on to the
 * CallbackManager for the SDK to deliver them. An AccessTokenTracker drives the later steps: a
 * first token triggers a publish-permission request, and other token changes trigger a Graph "me"
 * request whose fields become a RegistrationObj sent with Retrofit. On a server success the
 * returned user and a Facebook-connected flag are saved to the shared "com.cydeto" preferences.
 */
package com.cydeto.UI.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.cydeto.R;
import com.cydeto.Server.Send.RegistrationObj;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.DialogLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFacebookActivity extends Activity implements FacebookCallback<LoginResult> {
    protected static final String TAG = "com.cydeto";

    private CallbackManager callbackManager;
    private AccessTokenTracker tracker;
    private String token;
    private SharedPreferences prefs;
    /**
     * The last registration sent; RegistrationRunnable re-sends this field, not the object first
     * passed to threadFacebookLogin.
     */
    private RegistrationObj registration_obj;
    /**
     * Written on the background thread in threadFacebookLogin and read on the main thread by
     * RegistrationRunnable, which runs only after the write has been posted.
     */
    private UserHolder user;
    private ArrayList<String> permissions_publish;
    private ArrayList<String> permissions_read;
    private DialogLoader dialog_loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_facebook);

        // Must exist before registerCallback and before any login starts, because onActivityResult
        // hands every SDK result to this instance.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, this);

        // With a current token the login dialog is skipped and the profile is fetched at once.
        if (AccessToken.getCurrentAccessToken() != null) {
            // already logged in facebook

            getUserDataAndSendToServer();
        } else {
            // Open login Activity

            List<String> permission = Arrays.asList("email", "user_friends", "user_about_me", "user_location", "user_birthday", "public_profile");

            // The outcome comes back through onActivityResult to callbackManager, then to
            // onSuccess, onCancel or onError; a newly granted token also reaches the tracker
            // below.
            LoginManager.getInstance().logInWithReadPermissions(this, permission);
        }

        tracker = new AccessTokenTracker() {

            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                // Going from no token to a token means the read login just finished, so publish
                // permission is asked next. When that grant replaces the token, the old token is
                // non-null and the else branch sends the profile to the server.
                if (oldAccessToken == null && currentAccessToken != null) {
                    getPublishPermissions();
                } else {
                    getUserDataAndSendToServer();
                }
            }
        };
    }

    private void getUserDataAndSendToServer() {

        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A failed request (no network, an expired token) gives no object: the caller
                // hears RESULT_CANCELED, as on a server failure.
                if (object == null) {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    return;
                }
                // The token is read again at callback time, so the server gets whichever token is
                // current once the Graph reply arrives.
                String token = AccessToken.getCurrentAccessToken().getToken();

                registration_obj = parseFacebookResponseToUserRegister(object, token);
                if (registration_obj.EmailAddress == null || registration_obj.EmailAddress.isEmpty()) {
                    registration_obj.EmailAddress = registration_obj.NetworkUserID + "@fbuseremail.com";
                }
                ServerAPI.getInstance().cydetoService.regRequest(registration_obj, new Callback<UserHolder>() {

                    @Override
                    public void success(UserHolder userHolder, Response serverResponse) {
                        // This is the same "com.cydeto" preferences file the other login screens
                        // read UserID and Token from.
                        userHolder.SaveToPref(getSharedPreferences("com.cydeto", MODE_PRIVATE));
                        // The connected flag is written in its own edit, after SaveToPref has
                        // stored the user.
                        getSharedPreferences("com.cydeto", MODE_PRIVATE).edit().putBoolean("com.cydeto.isFacebookConnected", true).apply();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("error", error.getMessage());

                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });
            }
        }).executeAsync();
    }

    /**
     * optString keeps every mapped field non-null: a key absent from the Graph reply becomes "".
     * NetworkName is fixed, and the access token comes from the caller rather than from the JSON.
     */
    private RegistrationObj parseFacebookResponseToUserRegister(JSONObject object, String access_token) {
        RegistrationObj registration = new RegistrationObj();

        registration.Birthday = object.optString("birthday");
        registration.EmailAddress = object.optString("email");
        registration.Gender = object.optString("gender");
        registration.Language = object.optString("locale");
        registration.Name = object.optString("name");
        registration.NetworkUserID = object.optString("id");
        registration.NetworkName = "Facebook";
        registration.NetworkAccessToken = access_token;
        registration.Website = object.optString("link");

        // The large profile picture is addressed by the Facebook user id alone, so no token is
        // embedded in the URL.
        registration.ProfilePictureUrl = "http://graph.facebook.com/" + registration.NetworkUserID + "/picture?type=large";

        return registration;
    }

    private void getPublishPermissions() {
        final List<String> permission = Arrays.asList("publish_actions");

        // The grant comes back through the same CallbackManager and, when it changes the token,
        // through the tracker.
        LoginManager.getInstance().logInWithPublishPermissions(this, permission);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the token callbacks so they no longer call into this destroyed activity.
        if (tracker != null)
            tracker.stopTracking();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the SDK never learns the login result, and none of the
        // FacebookCallback methods run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
    }

    @Override
    public void onCancel() {
        // finish without setResult leaves the Activity default, so the caller sees
        // RESULT_CANCELED.
        finish();
    }

    /**
     * The caller receives RESULT_CANCELED, and the user is told.
     */
    @Override
    public void onError(FacebookException exception) {
        // The application context lets the toast stay visible after this activity finishes.
        Toast.makeText(getApplicationContext(), R.string.server_error_connection, Toast.LENGTH_LONG).show();
        finish();
    }

    private void setConnected(UserHolder userHolder) {
        userHolder.SaveToPref(prefs);
    }

    /**
     * Bound to the thread that constructs the activity, the main thread, so runnables posted from
     * the worker thread run on the UI thread.
     */
    final Handler myHandler = new Handler();
    private boolean first_time = true;

    /**
     * Runs the blocking server.regRequest off the main thread, stores the reply in user, then
     * hands control back to the main thread through myHandler.
     */
    private void threadFacebookLogin(final RegistrationObj regObj) {

        final Thread cur = new Thread() {

            @Override
            public void run() {
                ServerAPI server = ServerAPI.getInstance();
                user = server.regRequest(regObj);

                // The result is examined on the main thread because it finishes the activity and
                // touches the loader.
                myHandler.post(new RegistrationRunnable());
            }
        };
        cur.start();

    }

    // Retries the registration until the server answers
    class RegistrationRunnable implements Runnable {

        @Override
        public void run() {
            if (user != null) {
                // "Created" and "Registered" both count as success; any other Result only hides
                // the loader and leaves the screen open.
                if (user.Result.equals("Created") || user.Result.equals("Registered")) {
                    setConnected(user);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    dialog_loader.hideLoader();
                }
            } else {
                // A null reply starts the next attempt immediately, using the registration_obj
                // field.
                threadFacebookLogin(registration_obj);
            }
        }
    }
}
