/*
 * Thin wrappers over android.util.Log at the verbose, debug, info and error levels, all under one
 * tag.
 */
package com.microsoft.azure.engagement.service;

import android.util.Log;

/**
 * Writes to the Android log under the "Engagement" tag.
 */
class EngagementLog {

    static final String TAG = "Engagement";

    final void verbose(final String message) {
        Log.v(TAG, message);
    }

    final void debug(final String message) {
        Log.d(TAG, message);
    }

    final void info(final String message) {
        Log.i(TAG, message);
    }

    final void error(final String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(message));
    }
}
