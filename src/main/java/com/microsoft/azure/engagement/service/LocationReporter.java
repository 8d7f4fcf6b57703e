/*
 * Reports device locations in real time to the service from one shared instance.
 * updateLocationUpdates decides which of two subscriptions to hold, based on application meta-data
 * flags, granted permissions, available providers and whether the app is in the foreground.
 * Network fixes go through a PendingIntent to EngagementService, and GPS fixes come to this
 * listener and on to publishLocation. publishLocation drops stale fixes and posts the newest one
 * from a background task; a 403 or 410 answer calls stop. Nothing is posted until setUserName has
 * given a name and an appId is stored in the preferences.
 */
package com.microsoft.azure.engagement.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.microsoft.azure.engagement.utils.EngagementUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public final class LocationReporter implements LocationListener {

    /**
     * Created when the class is loaded, so the context, preferences, location manager and provider
     * checks below are all captured once, in this constructor.
     */
    private static final LocationReporter instance = new LocationReporter();

    public static LocationReporter getInstance() {
        return instance;
    }

    private final Context context = HandlerProvider.getContext();
    private final EngagementLog log = new EngagementLog();
    /**
     * The appId, sdkKey and endpoint used for reporting are read from here.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("engagement.conf", Context.MODE_PRIVATE);
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * True only when coarse location permission is granted and the device has a network provider;
     * computed once at construction and never re-evaluated.
     */
    private final boolean hasNetwork = context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
        && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
    /**
     * Same check for GPS, which needs fine location permission instead.
     */
    private final boolean hasGps = context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;

    /**
     * Target of network updates: a service intent with the LOCATION_REAL_TIME_CHANGED action, so
     * network fixes are delivered to EngagementService rather than to onLocationChanged.
     */
    private final PendingIntent pendingIntent;

    private String userName;

    private boolean foreground;
    /**
     * Record which subscriptions are active, so the start and stop helpers never register twice or
     * remove a registration that is not there.
     */
    private boolean gpsUpdates, networkUpdates;
    /**
     * Most recent fix accepted by publishLocation; used to drop fixes that are not newer, and
     * cleared by stop.
     */
    private Location lastLocation;

    private LocationReporter() {
        final Intent intent = new Intent(context, EngagementService.class);
        intent.setAction("com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED");
        pendingIntent = PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * True only when both the real-time flag and the real-time background flag are set;
     * Bundle.getBoolean yields false for an absent key, so a missing flag disables it.
     */
    private boolean isRealTimeEnabled() {
        final Bundle metaData = EngagementUtils.getMetaData(context);
        final boolean realTime = metaData.getBoolean("engagement:locationReport:realTime");
        final boolean bgEnabled = metaData.getBoolean("engagement:locationReport:realTime:background");
        return realTime && bgEnabled;
    }

    private void startNetworkUpdates() {

        if (!networkUpdates) {
            // Network fixes with a minimum interval of 60 seconds and a minimum distance of 50
            // metres.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                60000L,
                50.0F,
                pendingIntent);
            networkUpdates = true;
            log.verbose("Real time location report started for provider=" + LocationManager.NETWORK_PROVIDER);
        }
    }

    private void stopNetworkUpdates() {

        if (networkUpdates) {
            // Removes only the PendingIntent registration; the GPS registration on this listener
            // is separate and is removed by stopGpsUpdates.
            locationManager.removeUpdates(pendingIntent);
            networkUpdates = false;
            log.verbose("Real time location report stopped for provider=" + LocationManager.NETWORK_PROVIDER);
        }
    }

    private void stopGpsUpdates() {
        if (gpsUpdates) {
            locationManager.removeUpdates(LocationReporter.this);
            gpsUpdates = false;
            log.verbose("Real time location report stopped for provider=" + LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Brings both subscriptions in line with the current flags and foreground state; it is called
     * from start and resume, and repeated calls do not register twice because the helpers check
     * the active flags.
     */
    private void updateLocationUpdates() {

        // retrieve the application properties
        final Bundle metaData = EngagementUtils.getMetaData(context);
        final boolean realTime = metaData.getBoolean("engagement:locationReport:realTime");
        final boolean realTimeBg = metaData.getBoolean("engagement:locationReport:realTime:background");
        final boolean realTimeFine = metaData.getBoolean("engagement:locationReport:realTime:fine");

        // Network updates run in the foreground, and also in the background when the background
        // flag is set. Example: realTime=true, background=false, foreground=false stops them.
        if (realTime && hasNetwork && (realTimeBg || foreground)) {
            startNetworkUpdates();
        } else {
            stopNetworkUpdates();
        }

        // GPS runs only in the foreground and only with the fine flag, at 10 seconds and 10
        // metres; pause removes it unconditionally.
        if (realTime && realTimeFine && hasGps && foreground) {
            if (!gpsUpdates) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10000L,
                    10.0F,
                    LocationReporter.this);
                gpsUpdates = true;
                log.verbose("Real time location report started for provider=" + LocationManager.GPS_PROVIDER);
            }
        } else {
            stopGpsUpdates();
        }
    }

    @Override
    public final void onLocationChanged(final Location location) {
        publishLocation(location);
    }

    @Override
    public final void onProviderDisabled(final String provider) {
    }

    @Override
    public final void onProviderEnabled(final String provider) {
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    /**
     * Accepts a fix only if it is strictly newer than the last accepted one, then reports it off
     * the main thread.
     */
    public final void publishLocation(final Location location) {

        // Example: after a fix at time 1000, another at 1000 or 900 is ignored; stop clears
        // lastLocation so the next fix is not compared against an old one.
        if (lastLocation != null && location.getTime() <= lastLocation.getTime()) {
            return;
        }
        lastLocation = location;

        log.debug("Real time location triggered: provider=" + location.getProvider() + " lat=" + location.getLatitude() + " lon=" + location.getLongitude() + " accuracy=" + location.getAccuracy());

        new AsyncTask() {

            @Override
            protected final Object doInBackground(final Object[] params) {
                return reportLocation();
            }

            @Override
            protected final void onPostExecute(final Object o) {
                // onPostExecute runs on the main thread, so stop() and its changes to the update
                // flags happen there rather than on the worker.
                final Boolean stop = (Boolean) o;
                if (Boolean.TRUE.equals(stop)) {
                    stop();
                }
            }

            /*
             * @return Boolean.TRUE     => stop
             *         null             => continue
             */
            private Boolean reportLocation() {

                // The fix has already been cached in lastLocation at this point, so a later fix
                // must be newer than this unsent one to be reported.
                if (userName == null) {
                    // not logged in yet
                    return null;
                }
                final String appId = prefs.getString("appId", null);
                final String sdkKey = prefs.getString("sdkKey", "");
                final String endpoint = prefs.getString("endpoint", "");
                // Without a stored appId nothing is sent, and the task returns null, so updates
                // continue.
                if (appId == null) {
                    return null;
                }

                final DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
                try {
                    final HttpPost httpPost = new HttpPost("https://" + endpoint + "/rtloc");

                    // The Basic username is the user name and appId joined by a dot, with the SDK
                    // key as password; for example, user u and app a give username u.a.
                    final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName + "." + appId, sdkKey);

                    httpPost.addHeader(new BasicScheme().authenticate(credentials, httpPost));

                    // Form fields: toffset is the age of the fix in milliseconds at send time
                    // (5000 for a fix taken 5 s ago), and geoloc is a JSON object with lat, lon
                    // and accuracy.
                    final List params = new ArrayList();

                    // time offset of the location
                    params.add(new BasicNameValuePair("toffset", String.valueOf(System.currentTimeMillis() - location.getTime())));

                    // create geoloc argument to post
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("lat", location.getLatitude());
                    jsonObject.put("lon", location.getLongitude());
                    jsonObject.put("accuracy", location.getAccuracy());
                    params.add(new BasicNameValuePair("geoloc", jsonObject.toString()));

                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                    httpClient.execute(httpPost, new BasicResponseHandler());

                    log.info("Real time location sent");

                    // ok
                    return null;

                } catch (final Exception e) {

                    // 403 and 410 are treated as the application being disabled and make the task
                    // return TRUE, which stops both subscriptions; any other failure, transport
                    // errors included, is only logged and updates continue.
                    boolean stop = false;
                    if (e instanceof HttpResponseException) {
                        final int statusCode = ((HttpResponseException) e).getStatusCode();
                        switch (statusCode) {
                            case 403:
                                stop = true;
                                break;
                            case 410:
                                stop = true;
                                break;
                        }
                    }

                    final StringBuilder builder = new StringBuilder();
                    builder.append("Could not report real time location");

                    if (stop) {
                        builder.append(" (application disabled)");
                    }

                    log.error(builder.toString());

                    return stop ? Boolean.TRUE : null;

                } finally {
                    // When HttpClient instance is no longer needed,
                    // shut down the connection manager to ensure
                    // immediate deallocation of all system resources
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.execute();
    }

    public final void setUserName(final String userName) {

        // True when no user name was set before; only that transition can start network updates
        // here, and only when background real-time reporting is enabled.
        final boolean newValue = this.userName == null;
        this.userName = userName;

        // isLoggedIn conditions => start tracking IF we're tracking with GPS/NW
        // AND if it is set to track always on background
        if (newValue && hasNetwork && isRealTimeEnabled()) {
            startNetworkUpdates();
        }
        if (!networkUpdates) {
            stopNetworkUpdates();
        }
    }

    /**
     * Recomputes the subscriptions using the current foreground flag; unlike resume, it does not
     * check for a stored appId.
     */
    public final void start() {
        updateLocationUpdates();
    }

    /**
     * Removes both subscriptions; also reached from the reporting task when the server answers 403
     * or 410.
     */
    public final void stop() {
        stopNetworkUpdates();
        stopGpsUpdates();

        // reset cache to allow re-send on next start
        lastLocation = null;
    }

    /**
     * Sets the foreground flag before reconciling, so that GPS and foreground-only network updates
     * can start; reconciling is skipped while no appId is stored.
     */
    public final void resume() {

        foreground = true;
        if (prefs.getString("appId", null) != null) {
            updateLocationUpdates();
        }
    }

    public final void pause() {
        // Network updates survive pausing only when background real-time reporting is enabled; GPS
        // is removed in every case, and foreground is cleared last.
        if (!isRealTimeEnabled()) {
            stopNetworkUpdates();
        }
        stopGpsUpdates();
        foreground = false;
    }

}
