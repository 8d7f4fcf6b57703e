// Stands in for Twitter's sign-in service (Twitter Kit), which can't be reached here.
// Instead of Twitter's OAuth screens, authorize answers at once with the account named by the
// system properties twitter.userId and twitter.userName (its token from twitter.token); with
// either of the first two unset, sign-in fails.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /**
     * Signs the user in and answers the callback with the session, or with a failure when no
     * Twitter account is set.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        String userId = System.getProperty("twitter.userId");
        String userName = System.getProperty("twitter.userName");
        if (userId == null || userName == null) {
            callback.failure(new TwitterException("Twitter sign-in is not available"));
            return;
        }

        TwitterAuthToken authToken = new TwitterAuthToken(System.getProperty("twitter.token"));
        callback.success(new Result<TwitterSession>(
                new TwitterSession(authToken, Long.parseLong(userId), userName)));
    }

    /**
     * Twitter's client completes a pending sign-in here from its OAuth screen's result. This
     * stand-in answers in authorize and opens no screen, so no sign-in is ever pending and any
     * result is ignored, as Twitter's client does when none is pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is pending: authorize has already answered.
    }
}
