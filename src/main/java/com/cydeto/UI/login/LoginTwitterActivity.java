package com.cydeto.UI.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.cydeto.R;
import com.cydeto.Server.Send.RegistrationObj;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.WhBaseActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs in with Twitter, registers the profile with the server, then returns RESULT_OK on a
 * server reply or RESULT_CANCELED on a Twitter or server failure.
 */
public class LoginTwitterActivity extends WhBaseActivity {
    protected static final String TAG = "com.cydeto";

    private TwitterAuthClient authClient;
    private RegistrationObj registration_obj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_twitter);

        authClient = new TwitterAuthClient();

        // Opens the Twitter login; its outcome comes back through onActivityResult.
        authClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {

            @Override
            public void success(Result<TwitterSession> result) {
                sendUserToServer(result.data);
            }

            @Override
            public void failure(TwitterException exception) {
                Log.d(TAG, "Twitter login failed: " + exception.getMessage());

                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    private void sendUserToServer(TwitterSession session) {
        registration_obj = parseTwitterSessionToUserRegister(session);
        // Twitter gives no e-mail, so one is made from the Twitter user id, as for Facebook.
        registration_obj.EmailAddress = registration_obj.NetworkUserID + "@twuseremail.com";

        ServerAPI.getInstance().cydetoService.regRequest(registration_obj, new Callback<UserHolder>() {

            @Override
            public void success(UserHolder userHolder, Response serverResponse) {
                SharedPreferences prefs = getSharedPreferences("com.cydeto", MODE_PRIVATE);
                userHolder.SaveToPref(prefs);
                // Sharing to Twitter needs no further login once this is set.
                prefs.edit().putBoolean("com.cydeto.isTwitterEnabled", true).apply();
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

    /**
     * The session holds only the user id, the screen name and the OAuth token, so the screen
     * name also serves as the user's name.
     */
    private RegistrationObj parseTwitterSessionToUserRegister(TwitterSession session) {
        RegistrationObj registration = new RegistrationObj();

        registration.Name = session.getUserName();
        registration.UserName = session.getUserName();
        registration.NetworkUserID = String.valueOf(session.getUserId());
        registration.NetworkName = "Twitter";
        registration.NetworkAccessToken = session.getAuthToken().token;

        return registration;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the login callback would not hear the outcome of the Twitter
        // login screen.
        authClient.onActivityResult(requestCode, resultCode, data);
    }
}
