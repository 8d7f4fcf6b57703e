package com.cydeto.Utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.cydeto.R;
import com.cydeto.Server.DataManager;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.contacts.Contact;
import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The application: the signed-in user from the "com.cydeto" preferences, the shared Picasso,
 * the one DataManager and the data screens hand to each other.
 */
public class ApplicationHolder extends Application {

    public Picasso picasso;
    /**
     * The image attached when the app itself is shared.
     */
    public Uri image_uri;
    /**
     * Set when the user's own profile changed and should be fetched again.
     */
    public boolean refresh_profile = false;
    public ApplicationData appData = new ApplicationData();

    private DataManager dataManager;
    private int votesOnFeed;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        picasso = new Picasso.Builder(this).build();
        Picasso.setSingletonInstance(picasso);
        image_uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.ic_launcher);
        dataManager = new DataManager(this);
        AnalyticTracking.getInstance().init(this);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
    }

    public String getUserID() {
        return getPrefs().getString("com.cydeto.UserID", "");
    }

    public String getUserToken() {
        return getPrefs().getString("com.cydeto.Token", "");
    }

    public boolean isUserConnected() {
        return getPrefs().getBoolean("com.cydeto.connected", false);
    }

    /**
     * The feed shows the related posts after every third vote, so a vote does not cover it
     * each time.
     */
    public boolean showRelated() {
        return votesOnFeed++ % 3 == 0;
    }

    /**
     * What one screen leaves for the next: the post being shown and the contacts of a send.
     */
    public static class ApplicationData {
        public Cydeto currentCydeto;
        public ArrayList<Contact> friends = new ArrayList<Contact>();
        public ArrayList<Contact> recents = new ArrayList<Contact>();
        public ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
    }
}
