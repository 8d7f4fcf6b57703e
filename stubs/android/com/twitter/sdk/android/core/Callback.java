// Stands in for Twitter's sign-in service (Twitter Kit), which can't be reached here.
// Twitter Kit's callback: one answer per request, a result or a failure.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
