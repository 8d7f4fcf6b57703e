package com.cydeto.Utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.microsoft.azure.engagement.EngagementConfiguration;
import com.microsoft.azure.engagement.IEngagementService;
import com.microsoft.azure.engagement.service.EngagementService;
import com.microsoft.azure.engagement.service.LocationReporter;
import com.microsoft.azure.engagement.utils.EngagementUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's analytics: screens, events and user info, reported through the engagement service,
 * which the app binds once for its whole life. Calls made before the service is connected wait in
 * a queue. Without a configured endpoint nothing is reported.
 */
public class AnalyticTracking {

    public enum ActivityStat {
        Start, Stop
    }

    /**
     * One call on the service.
     */
    private interface Call {
        void run(IEngagementService service) throws RemoteException;
    }

    private static final String TAG = "AnalyticTracking";

    private static AnalyticTracking instance;

    private final List<Call> pending = new ArrayList<Call>();
    private IEngagementService service;
    private boolean disabled;
    /**
     * Started and not yet stopped activities. A new activity starts before the old one stops, so
     * the session's screen ends only when the last one stops.
     */
    private int startedActivities;
    private String activityName;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connected(IEngagementService.Stub.asInterface(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connected(null);
        }
    };

    public static synchronized AnalyticTracking getInstance() {
        if (instance == null) {
            instance = new AnalyticTracking();
        }
        return instance;
    }

    /**
     * Binds the engagement service. The connection string ("Endpoint=..;AppId=..;SdkKey=..")
     * comes from the system property "cydeto.engagement" or else the manifest meta-data
     * "engagement:connectionString"; without either, reporting stays off.
     */
    public void init(Context context) {
        Context app = context.getApplicationContext();
        String connectionString = System.getProperty("cydeto.engagement", EngagementUtils.getMetaData(app).getString("engagement:connectionString"));
        synchronized (this) {
            disabled = connectionString == null;
            if (disabled) {
                pending.clear();
                return;
            }
        }
        final EngagementConfiguration configuration = new EngagementConfiguration();
        configuration.setConnectionString(connectionString);
        call(new Call() {
            @Override
            public void run(IEngagementService service) throws RemoteException {
                service.init(configuration);
            }
        });
        app.bindService(new Intent(app, EngagementService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void reportActivityStat(Activity activity, ActivityStat stat) {
        if (stat == ActivityStat.Start) {
            startedActivities++;
            activityName = activity.getClass().getSimpleName();
            startScreen(activityName);
        } else if (startedActivities > 0 && --startedActivities == 0) {
            endActivity();
        }
    }

    /**
     * A fragment's screen replaces its activity's screen until endFragmentScreen.
     */
    public void sendFragmentScreen(Activity activity, String screenName) {
        startScreen(screenName);
    }

    public void endFragmentScreen() {
        if (startedActivities > 0) {
            startScreen(activityName);
        } else {
            // No activity is counted (MainActivity reports none): the screen ends as the last Stop.
            endActivity();
        }
    }

    private void endActivity() {
        call(new Call() {
            @Override
            public void run(IEngagementService service) throws RemoteException {
                service.endActivity();
            }
        });
    }

    /**
     * The action is the event's name; category, label and value (when not null) go with it.
     */
    public void sendEvent(String category, final String action, String label, Integer value) {
        final Bundle extras = new Bundle();
        extras.putString("category", category);
        extras.putString("label", label);
        if (value != null) {
            extras.putInt("value", value);
        }
        call(new Call() {
            @Override
            public void run(IEngagementService service) throws RemoteException {
                service.sendEvent(action, extras);
            }
        });
    }

    /**
     * Reported as app info; the id also names the user in real-time location reports.
     */
    public void reportUserID(final String userID) {
        final Bundle extras = new Bundle();
        extras.putString("userId", userID);
        call(new Call() {
            @Override
            public void run(IEngagementService service) throws RemoteException {
                service.sendAppInfo(extras);
                LocationReporter.getInstance().setUserName(userID);
            }
        });
    }

    public void sendAppInfo(String birthday, String gender, String location, boolean connected) {
        final Bundle extras = new Bundle();
        extras.putString("birthday", birthday);
        extras.putString("gender", gender);
        extras.putString("location", location);
        extras.putBoolean("connected", connected);
        call(new Call() {
            @Override
            public void run(IEngagementService service) throws RemoteException {
                service.sendAppInfo(extras);
            }
        });
    }

    private void startScreen(final String name) {
        call(new Call() {
            @Override
            public void run(IEngagementService service) throws RemoteException {
                service.startActivity(name, null);
            }
        });
    }

    private synchronized void call(Call call) {
        if (disabled) {
            return;
        }
        if (service == null) {
            pending.add(call);
            return;
        }
        try {
            call.run(service);
        } catch (RemoteException e) {
            Log.e(TAG, "engagement service call failed", e);
        }
    }

    /**
     * Runs the waiting calls, in order, once the service is there.
     */
    private synchronized void connected(IEngagementService service) {
        this.service = service;
        if (service != null) {
            List<Call> calls = new ArrayList<Call>(pending);
            pending.clear();
            for (Call call : calls) {
                call(call);
            }
        }
    }
}
