// Stand-in for Twitter's com.twitter.sdk.android.tweetcomposer.TweetComposer (not served): opens
// the Twitter app's share screen, or the twitter.com tweet web intent when the app is missing.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class TweetComposer {

    public static class Builder {
        private static final String TWITTER_PACKAGE = "com.twitter.android";
        private static final String WEB_INTENT = "https://twitter.com/intent/tweet?text=%s&url=%s";

        private final Context context;
        private String text;
        private URL url;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        /** Starts the app's ACTION_SEND when a Twitter activity takes it, else the web intent. */
        public void show() {
            Intent intent = createTwitterIntent();
            context.startActivity(intent != null ? intent : createWebIntent());
        }

        private Intent createTwitterIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, (text == null ? "" : text) + (url == null ? "" : " " + url));
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setType("image/jpeg");
            } else {
                intent.setType("text/plain");
            }
            PackageManager pm = context.getPackageManager();
            for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (info.activityInfo.packageName.startsWith(TWITTER_PACKAGE)) {
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    return intent;
                }
            }
            return null;
        }

        private Intent createWebIntent() {
            String tweet = String.format(WEB_INTENT, encode(text), encode(url == null ? null : url.toString()));
            return new Intent(Intent.ACTION_VIEW, Uri.parse(tweet));
        }

        private static String encode(String s) {
            try {
                return s == null ? "" : URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
