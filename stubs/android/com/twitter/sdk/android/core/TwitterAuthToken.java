// Stands in for Twitter's sign-in service (Twitter Kit), which can't be reached here.
// The OAuth 1.0a token of a signed-in user.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;

    public TwitterAuthToken(String token) {
        this.token = token;
    }
}
