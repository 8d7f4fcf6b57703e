package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The application context, set by EngagementService when it is created, and a handler on the
 * main thread.
 */
public final class HandlerProvider {

    private static Context context;
    private static Handler handler;

    static void setContext(final Context context) {
        HandlerProvider.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
