/*
 * onReceive stores the Context, ignores send-error and deleted messages, and hands the payload
 * extra of every other message to a new Notification, with this receiver as its callback. In
 * onNotificationLoaded the receiver builds a notification with the sender image scaled to 98x98.
 * It drops the notification when a ReceiverID is present and differs from the saved user id. Sound
 * is chosen from two preference flags and the message's own flag, and the result is posted under
 * the message's id. ctx is shared between the two steps, so onNotificationLoaded relies on
 * onReceive having stored it first.
 */
package com.cydeto.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Notification;

/**
 * Turns GCM messages into notifications; onNotificationLoaded is the callback handed to Notification.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver implements Notification.onNotifcationLoadComplate{
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    Context ctx;
    static int notifId = 0;
    static final String TAG = "GCMDemo";


    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Stored so onNotificationLoaded can reach a Context.
        ctx = context;
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Requires the intent to carry extras, since getExtras() is used here without a check.
        Log.d(TAG, messageType + "-" + intent.getExtras().toString());
        // Send errors and deleted messages get no notification; every other type, including a null
        // type, goes to sendNotification.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        } else {
            sendNotification(intent.getStringExtra("payload"));
        }
        // Every path that reaches this line reports RESULT_OK, including the ignored message
        // types.
        setResultCode(Activity.RESULT_OK);
    }



    // Put the message into a notification and post it.
    // The JSON comes in the "payload" extra. Any failure is swallowed.
    private void sendNotification(String json) {
        try {
            Log.d("RECEIVER", json);
            // The created object is not stored; this receiver is passed as the callback that
            // onNotificationLoaded implements.
            Notification notification = new Notification(json, ctx, this);
        }
        catch (Exception ex)
        {

        }

    }

    @Override
    public void onNotificationLoaded(Notification notification)
    {
        String msg = notification.getMessage();
        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx);
        Bitmap bmp = notification.UserImage;
        // Always scaled to a fixed 98x98 pixels with filtering off, whatever the source size.
        bmp = Bitmap.createScaledBitmap(bmp, 98, 98, false);
        String receiverID = null;
        try
        {
            receiverID = notification.ReceiverID;
        }
        catch (Exception ex)
        {

        }

        // Auto-cancel removes the notification once it is tapped; the badge number comes from the
        // message.
        mBuilder.setNumber(notification.number)
                .setSmallIcon(R.drawable.top_wh_icon_white)
                .setContentTitle("Cydeto")
                .setLargeIcon(bmp)
                .setContentText(msg)
                .setAutoCancel(true);
        SharedPreferences shared_preferences = ctx.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        // A message for another user is dropped after the builder work above. Example: saved id
        // "7" and ReceiverID "9" return here without posting. A null ReceiverID always shows.
        if(receiverID != null && !shared_preferences.getString("com.cydeto.UserID", "").equals(receiverID))
            return;
        // Both flags default to true when unset. Sound plays only when both flags and the
        // message's useSound are true; otherwise setSound(null) clears it.
        boolean areSoundsEnabled = shared_preferences.getBoolean("com.cydeto.AreSoundsEnabled", true);
        boolean areNotifyEnabled = shared_preferences.getBoolean("com.cydeto.AreNotificationSoundsEnabled", true);
        if(areSoundsEnabled && areNotifyEnabled && notification.useSound)
        {
            Uri sound_uri = Uri.parse("android.resource://com.cydeto/2131558401");
            mBuilder.setSound(sound_uri);
        }
        else
        {
            mBuilder.setSound(null);
        }

        mBuilder.setContentIntent(notification.getIntentForNotification());


        // Posting under getId() means a later message with the same id replaces this notification
        // instead of adding another one.
        mNotificationManager.notify(notification.getId(), mBuilder.build());
    }
}
