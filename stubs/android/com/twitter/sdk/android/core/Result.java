// Stands in for Twitter's sign-in service (Twitter Kit), which can't be reached here.
// A successful answer: the data the request asked for.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
