/*
 * onHandleIntent reads the upload object from the CYDETO extra and builds a PendingIntent that
 * restarts this service with that same extra. It posts an indeterminate progress notification with
 * id 0 from a short-lived thread, then starts the upload on another thread. The upload thread
 * stores the server reply in result and posts SendCydetoRunnable to myHandler. On Success that
 * runnable marks notification 0 completed and sets the application's refresh_profile flag;
 * otherwise it marks the upload failed and attaches the retry PendingIntent. The builder, manager,
 * PendingIntent and result are instance fields shared by these threads, so each new intent
 * overwrites them.
 */
package com.cydeto.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cydeto.R;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Send.SendCydetoPlusBitmaps;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.ApplicationHolder;

/**
 * Uploads a cydeto and shows progress in notification 0; after a failure, tapping the
 * notification runs this service again with the same data.
 */
public class ReSendCydetoService extends IntentService {
    /**
     * Created when the service object is built, so it is bound to the main thread's Looper, where
     * Android constructs services; SendCydetoRunnable runs there, not on the upload thread.
     */
    final Handler myHandler = new Handler();
    private PendingIntent pendingIntent;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private ApplicationHolder application;
    /**
     * Written by the upload thread and read by SendCydetoRunnable after the post.
     */
    private DefaultResult result;

    public ReSendCydetoService() {
        super("ReSendCydetoService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing, and no notification appears.
        if(intent != null)
        {
            Log.d("test","tes");
            SendCydetoPlusBitmaps sendCydetoPlusBitmaps = intent.getParcelableExtra("CYDETO");
            Log.d("Cydeto:", sendCydetoPlusBitmaps != null ? sendCydetoPlusBitmaps.toString() : "");
            // A missing CYDETO extra also ends here without any notification.
            if(sendCydetoPlusBitmaps != null)
            {

                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(this);
                application = (ApplicationHolder)getApplicationContext();


                Intent resend_intent = new Intent(this, ReSendCydetoService.class);
                resend_intent.putExtra("CYDETO", sendCydetoPlusBitmaps);
                resend_intent.setAction("com.cydeto.ReSendCydeto");
                // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier matching
                // PendingIntent, so only the latest upload's retry data stays live.
                pendingIntent = PendingIntent.getService(this, 1, resend_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentTitle("Upload cydeto").setContentText("Upload in progress").setSmallIcon(R.drawable.top_wh_icon_white);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Max and progress of 0 with indeterminate set to true shows a spinning
                        // bar with no percentage.
                        mBuilder.setProgress(0, 0, true);
                        try {
                            // A failure to post the progress notification is swallowed, and the
                            // upload still starts.
                            mNotifyManager.notify(0, mBuilder.build());
                        } catch (Exception ex) {

                        }
                    }
                }).start();
                // onHandleIntent returns right after starting the thread, so the IntentService's
                // own stop does not wait for the upload.
                threadSendCydeto(sendCydetoPlusBitmaps);
            }
        }
    }

    private void threadSendCydeto(final SendCydetoPlusBitmaps cydeto)
    {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // A blocking server call, kept off both the caller's thread and the handler's
                // thread.
                result = ServerAPI.getInstance().sendCydeto(cydeto);
                // Hands the stored result to the handler's thread, which updates the notification.
                myHandler.post(new SendCydetoRunnable());
            }
        };
        thread.start();
    }

    class SendCydetoRunnable implements Runnable {

        @Override
        public void run() {
            // Only "Success" counts as success. "Failed", any other value, and a null result or
            // Result all take the failure path. Example: Result "Pending" shows the failed text
            // with the retry intent.
            if (result != null && result.Result != null) {
                if (result.Result.equals("Success")) {
                    // Calling setProgress(0, 0, false) removes the bar. No content intent is set,
                    // so tapping does not retry.
                    mBuilder.setContentText(getString(R.string.upload_completed)).setProgress(0, 0, false);
                    // Sets the application-wide refresh_profile flag only after a successful
                    // upload.
                    application.refresh_profile = true;
                } else if (result.Result.equals("Failed")) {
                    // Tapping the failed notification starts this service again with the same
                    // upload data.
                    mBuilder.setContentIntent(pendingIntent);
                    mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);

                } else {
                    mBuilder.setContentIntent(pendingIntent);
                    mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
                }
            } else {
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
            }
            try {
                // Reusing id 0 replaces the progress notification rather than adding a second one.
                mNotifyManager.notify(0, mBuilder.build());
            } catch (Exception ex) {

            }
        }
    }
}
