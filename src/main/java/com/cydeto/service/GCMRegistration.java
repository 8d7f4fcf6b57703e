/*
 * Registers the device for push messages and reports the registration id to the server.
 * getInstance keeps one shared instance tied to the first Context it receives. registerDeviceToGCM
 * reads the saved session token, user id and registration id from the app's private preferences.
 * Then, on a new thread, it reuses the saved id or asks GoogleCloudMessaging for one, saves it,
 * and sends all three values through ServerAPI. The caller returns at once, and failures on the
 * worker thread are only printed.
 */
package com.cydeto.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cydeto.R;
import com.cydeto.Server.Send.PushTokenToServer;
import com.cydeto.Server.ServerAPI;

public class GCMRegistration {
    private static GCMRegistration instance = null;
    private Context ctx;

    public static GCMRegistration getInstance(Context ctx)
    {
        // Later calls return the same instance and ignore their Context argument.
        if(instance == null) instance = new GCMRegistration(ctx);
        return instance;
    }

    public GCMRegistration(Context ctx)
    {
        this.ctx = ctx;
    }

    public void registerDeviceToGCM()
    {
        // Preferences are read once on the calling thread, so the worker uses these snapshots and
        // not any later changes.
        final SharedPreferences shared_preferences = ctx.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        final String token = shared_preferences.getString("com.cydeto.Token", "");
        final String userID = shared_preferences.getString("com.cydeto.UserID", "");
        final String regId = shared_preferences.getString("com.cydeto.GCMRegId", "");

        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try
                {
                    String registrationId = "";
                    // An empty saved id, as left after three failed attempts, makes this call try
                    // registration again.
                    if (regId == null || regId.isEmpty() == true) {
                        // The wait doubles after each attempt: 5000, then 10000, then 20000 ms.
                        // The sleep follows every attempt, including a successful one.
                        long backOffMs = 5000L;
                        boolean registered = false;
                        for (int i = 0; i < 3 && !registered; i++) {
                            registrationId = gcm.register(ctx.getResources().getString(R.string.gcm_app_id));
                            // The loop ends as soon as register returns a non-empty id, or after
                            // three attempts.
                            registered = registrationId.isEmpty() == false;
                            try {
                                Thread.sleep(backOffMs);
                                backOffMs *= 2;
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // Saved even when empty, so an empty result is retried on the next call
                        // instead of being reused.
                        shared_preferences.edit().putString("com.cydeto.GCMRegId", registrationId).commit();

                    }
                    else
                    {
                        registrationId = regId;
                    }
                    // Runs with either the saved or the new id; if register throws, control jumps
                    // to the catch blocks and nothing is sent.
                    sendRegIdToServer(token, userID, registrationId);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            private void sendRegIdToServer(String token, String userID, String registrationId)
            {
                PushTokenToServer pushTokenToServer = new PushTokenToServer();
                pushTokenToServer.Token = token;
                pushTokenToServer.UserID = userID;
                pushTokenToServer.PushToken = registrationId;
                ServerAPI.getInstance().cydetoService.sendPushTokenToServer(pushTokenToServer);
            }
        }).start();

    }
}
