package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The binder's view of its host: the main thread, where every binder call runs, its handler, and
 * the application context.
 */
final class ServiceHelper {

    static Handler getMainHandler() {
        return HandlerProvider.getHandler();
    }

    static Context getContext() {
        return HandlerProvider.getContext();
    }

    static Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }
}
