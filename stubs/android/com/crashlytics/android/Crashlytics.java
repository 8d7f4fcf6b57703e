// Stand-in for com.crashlytics.android.Crashlytics (not served): crash and non-fatal reports go
// to android.util.Log together with the custom keys, instead of Crashlytics' servers.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new LinkedHashMap<String, String>();

    /** Logs uncaught exceptions with the keys, then hands them to the previous handler. */
    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "Crash in " + thread.getName() + ", keys " + keysText(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /** Records a non-fatal exception. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception, keys " + keysText(), throwable);
    }

    /** Sets a key attached to every later report. */
    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    private static String keysText() {
        synchronized (keys) {
            return keys.toString();
        }
    }
}
