package com.microsoft.azure.engagement.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Hosts the EngagementBinder. Every bound intent is registered with the binder. Once the binder
 * has loaded its config the service keeps itself started, so that after the last unbind the binder
 * can still end the session and flush its channel; it stops when the binder releases the
 * transport. The service also gives the binder the device and network info, this process's
 * crashes, and the area of the real-time location fixes that LocationReporter sends here.
 */
public class EngagementService extends Service {

    private final Logger logger = new Logger();

    private EngagementBinder binder;

    private Thread.UncaughtExceptionHandler previousHandler;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            binder.onNetworkStateUpdated(getNetworkBundle());
        }
    };

    private final BinderListener listener = new BinderListener() {

        @Override
        public final void onConnected() {
            startService(new Intent(EngagementService.this, EngagementService.class));
        }

        @Override
        public final void onConfigured(final ConnectionConfig connectionConfig) {
            LocationReporter.getInstance().start();
        }

        @Override
        public final void onDisconnected() {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerProvider.setContext(this);

        // The device id is made once and kept with the connection settings.
        final SharedPreferences prefs = getSharedPreferences("engagement.conf", MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replaceAll("-", "");
            prefs.edit().putString("deviceId", deviceId).commit();
        }

        binder = new EngagementBinder(deviceId, getDeviceBundle(), getNetworkBundle(), new ServiceChannel(deviceId), listener);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(final Thread thread, final Throwable e) {
                final String trace = Log.getStackTraceString(e);
                binder.sendCrash(trace, null, trace);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                }
            }
        });
    }

    @Override
    public IBinder onBind(final Intent intent) {
        binder.onIntentRegistered(intent);
        return binder;
    }

    @Override
    public void onRebind(final Intent intent) {
        binder.onIntentRegistered(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        binder.onIntentUnregistered(intent);
        return true;
    }

    /**
     * Real-time location fixes come here from LocationReporter's PendingIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED".equals(intent.getAction())) {
            final Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                onLocation(location);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        binder.kill();
        super.onDestroy();
    }

    /**
     * Publishes the fix in real time and gives the binder its area: sent at once when lazy-area
     * reporting is on, otherwise with the next event.
     */
    private void onLocation(final Location location) {
        LocationReporter.getInstance().publishLocation(location);
        try {
            final List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                final Address address = addresses.get(0);
                final LocationInfo info = new LocationInfo(address.getCountryCode(), address.getAdminArea(), address.getLocality());
                final String locationId = Hasher.hash(info.getCountryCode() + "/" + info.getRegion() + "/" + info.getLocality());
                if (binder.isLocationReportEnabled()) {
                    binder.setLocation(info, locationId);
                } else {
                    binder.setPendingLocation(info, locationId);
                }
            }
        } catch (final Exception e) {
            logger.error("Cannot resolve location area: " + e.getMessage());
        }
    }

    private static Bundle getDeviceBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString("deviceManufacturer", Build.MANUFACTURER);
        bundle.putString("deviceModel", Build.MODEL);
        bundle.putString("osVersion", Build.VERSION.RELEASE);
        bundle.putInt("osApiLevel", Build.VERSION.SDK_INT);
        bundle.putString("locale", Locale.getDefault().toString());
        return bundle;
    }

    private Bundle getNetworkBundle() {
        final NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final Bundle bundle = new Bundle();
        bundle.putString("networkType", info == null ? "none" : info.getTypeName());
        bundle.putString("networkSubtype", info == null ? null : info.getSubtypeName());
        return bundle;
    }
}
