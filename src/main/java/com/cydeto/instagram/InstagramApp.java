package com.cydeto.instagram;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydeto.instagram.objects.PostData;
import com.cydeto.instagram.objects.RootObject;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Talks to Instagram: signs the user in (OAuth, token in the redirect) and searches recent media
 * by tag, one page at a time. The token is kept in the "com.cydeto" preferences, so the sign-in
 * is shown only until one is held.
 */
public class InstagramApp {

    private static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    private static final String REDIRECT_URI = "http://localhost/instagram_redirect";
    private static final String TOKEN_KEY = "com.cydeto.instagram.token";
    /**
     * The system property "cydeto.server" points the calls at another host, such as a local
     * stand-in.
     */
    private static final String server = System.getProperty("cydeto.server");
    private static final String API_URL = server == null ? "https://api.instagram.com" : server + "/instagram";

    /**
     * "" while no token is held. A search that Instagram refuses (HTTP 400, a bad or expired
     * token) sets it back to "", which tells the caller to sign in again.
     */
    public String authToken = "";
    private String nextUrl;
    private SharedPreferences prefs;
    private final Gson gson = new Gson();

    public void auhtorize(Activity activity, final InstagramAuthCallback callback) {
        prefs = activity.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        authToken = prefs.getString(TOKEN_KEY, "");
        if (!authToken.isEmpty()) {
            callback.OnSuccess();
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Backing out of the sign-in counts as a failure.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.OnFail();
            }
        });
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                // Instagram sends the user back to REDIRECT_URI#access_token=TOKEN, or
                // REDIRECT_URI?error=... when the user refused.
                dialog.dismiss();
                String fragment = Uri.parse(url).getFragment();
                if (fragment != null && fragment.startsWith("access_token=")) {
                    authToken = fragment.substring("access_token=".length());
                    prefs.edit().putString(TOKEN_KEY, authToken).commit();
                    callback.OnSuccess();
                } else {
                    callback.OnFail();
                }
                return true;
            }
        });
        webView.loadUrl(API_URL + "/oauth/authorize/?client_id=" + CLIENT_ID + "&redirect_uri="
                + Uri.encode(REDIRECT_URI) + "&response_type=token");
        dialog.setContentView(webView);
        dialog.show();
    }

    /**
     * First page of the recent media with this tag; null when the request failed. Blocks, so it
     * runs off the main thread.
     */
    public ArrayList<PostData> searchImagesByTag(String tag) {
        nextUrl = null;
        return getPage(API_URL + "/v1/tags/" + Uri.encode(tag) + "/media/recent?access_token=" + authToken);
    }

    /**
     * True when the last page named a next one.
     */
    public boolean gotNext() {
        return nextUrl != null;
    }

    /**
     * The page after the last one; null when the request failed.
     */
    public ArrayList<PostData> getNext() {
        return getPage(nextUrl);
    }

    private ArrayList<PostData> getPage(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                // Instagram answers 400 to a token it no longer accepts.
                authToken = "";
                prefs.edit().remove(TOKEN_KEY).commit();
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            RootObject root = gson.fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"),
                    RootObject.class);
            nextUrl = root.pagination != null ? root.pagination.next_url : null;
            return root.data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
