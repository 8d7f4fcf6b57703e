/*
 * Remembers, per key, the last context, value and time recorded in private SharedPreferences under
 * key.c, key.v and key.t, so callers can skip re-sending a value they already reported.
 */
package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

public final class DedupStore {

    private final SharedPreferences prefs;

    public DedupStore(Context context, String path) {
        this.prefs = context.getSharedPreferences(path, Context.MODE_PRIVATE);
    }

    public final boolean checkAndUpdate(String context, String key, String value) {
        String cachedContext = this.prefs.getString(key + ".c", null); //$NON-NLS-1$
        String cachedValue = this.prefs.getString(key + ".v", null); //$NON-NLS-1$
        long timestamp = this.prefs.getLong(key + ".t", 0L); //$NON-NLS-1$

        // True when nothing is recorded, the context or value differs, or the last record is at
        // least a day old; e.g. the same appId and value recorded 2 hours ago returns false and
        // writes nothing, so the old timestamp keeps ageing toward the one-day mark.
        boolean check = cachedContext == null || cachedContext.equals(context) == false || cachedValue == null
                || cachedValue.equals(value) == false || System.currentTimeMillis() - timestamp >= DateUtils.DAY_IN_MILLIS;
        if (check) {
            // Only a true result stores the new triple and restarts the one-day window.
            this.prefs.edit().putString(key + ".c", context).putString(key + ".v", value).putLong(key + ".t", System.currentTimeMillis()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                    .commit();
        }

        return check;
    }
}
