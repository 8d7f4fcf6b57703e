// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (not served): registration hands
// out a token made once per install and kept in this app's preferences; incoming messages are
// read from the GCM RECEIVE intent as the real client reads them.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String KEY_TOKEN = "registration_id";

    private static GoogleCloudMessaging instance;

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Returns this install's registration token, making and storing it on the first call (or the
     * first call after unregister).
     */
    public synchronized String register(String... senderIds) throws IOException {
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = "APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /** Forgets the token, so the next register makes a new one. */
    public synchronized void unregister() throws IOException {
        prefs.edit().remove(KEY_TOKEN).commit();
    }

    /** The "message_type" extra of a GCM RECEIVE intent ("gcm" when absent); null for others. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
