// Stand-in for com.google.android.gms.plus.PlusShare (not served): builds the ACTION_SEND intent
// addressed to the Google+ app.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
    private static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.apps.plus.CONTENT_DEEP_LINK_ID";
    private static final String PLUS_PACKAGE = "com.google.android.apps.plus";

    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(Intent.ACTION_SEND);
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId) {
            intent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId);
            return this;
        }

        /** The share intent, for the Google+ app only. */
        public Intent getIntent() {
            return new Intent(intent).setPackage(PLUS_PACKAGE);
        }
    }
}
