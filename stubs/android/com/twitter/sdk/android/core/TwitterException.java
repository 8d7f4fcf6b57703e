// Stands in for Twitter's sign-in service (Twitter Kit), which can't be reached here.
// Any failure of a Twitter request, sign-in included.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
