package com.microsoft.azure.engagement.service;

import android.util.Log;

/**
 * The binder's log. debugEnabled tells whether debug output of the "Engagement" tag is shown, so
 * costly debug lines can be skipped.
 */
final class Logger extends EngagementLog {

    static final boolean debugEnabled = Log.isLoggable(TAG, Log.DEBUG);
}
