package com.microsoft.azure.engagement.service;

import android.content.Intent;

/**
 * A bound intent as a set key: two intents are the same key when Intent.filterEquals says so, the
 * same test Android uses to tell bindings apart (extras do not count).
 */
final class IntentKey {

    private final Intent intent;

    IntentKey(final Intent intent) {
        this.intent = intent;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof IntentKey && intent.filterEquals(((IntentKey) o).intent);
    }

    @Override
    public final int hashCode() {
        return intent.filterHashCode();
    }
}
