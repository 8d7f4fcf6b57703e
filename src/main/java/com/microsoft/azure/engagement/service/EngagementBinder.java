/*
 * Turns the IEngagementService calls into events (info, session, activity, job, event, error,
 * crash, location, app info, reach feedback) sent through the given ServiceChannel. Its lifecycle
 * is a state machine driven by registered intents: the first registration reloads configuration
 * and becomes Bound, removing the last goes Unbound and posts a delayed close into Closing, and
 * the channel's flush callback releases the transport into Closed; kill tears down from Bound,
 * Unbound, Closing or Closed. Public API work runs on the main thread via runOnBinderThread, and
 * session idle and end timers run through the TaskScheduler. Configuration, job ids and dedup
 * records persist in SharedPreferences.
 */
package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.microsoft.azure.engagement.EngagementConfiguration;
import com.microsoft.azure.engagement.EngagementNativePushToken;
import com.microsoft.azure.engagement.IEngagementService;
import com.microsoft.azure.engagement.utils.EngagementBundleToJSON;
import com.microsoft.azure.engagement.utils.EngagementUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

public final class EngagementBinder extends IEngagementService.Stub implements ChannelClient {

    /**
     * Main-thread handler shared by all instances; it runs the posted close task and the work
     * forwarded by runOnBinderThread.
     */
    private static Handler handler = ServiceHelper.getMainHandler();

    private Logger logger;

    /**
     * Keys of the currently registered intents; when it becomes empty, unbinding starts the close
     * countdown.
     */
    private final Set intents;

    /**
     * Current lifecycle state; every transition is written as state = state.xxx(), so each state
     * method returns the state to move to.
     */
    private BinderState state;

    private final Bundle baseBundle;

    private Bundle extraBundle;

    /**
     * Last info built by sendInfo: the base bundle, then extra bundle entries overriding equal
     * keys, then version code and name.
     */
    private Bundle infoBundle;

    /**
     * Hash of the last info bundle, attached to crash, job, event and error events; cleared on an
     * app change so sendInfo reconsiders sending.
     */
    private String infoId;

    private TaskScheduler scheduler;

    private ServiceChannel channel;

    private BinderListener listener;

    private Integer versionCode;

    private String versionName;

    /**
     * Read from the lazyArea metadata flag on each reload; setLocation reports a location right
     * away only while it is true.
     */
    private boolean locationReportEnabled;

    /**
     * Milliseconds between scheduleSessionEnd and the session end; reload keeps it at 1000 or
     * more.
     */
    private long sessionTimeout;

    /**
     * True from scheduleSessionEnd until startActivity resumes the session or resetSession clears
     * it; while true, endActivity refuses and crashes or unbinding don't reschedule the end.
     */
    private boolean sessionIdle;

    private LocationInfo location;

    private String locationId;

    /**
     * Location kept aside by setPendingLocation; attachLocation reports and attaches it when no
     * enabled current location exists. It is never cleared here.
     */
    private LocationInfo pendingLocation;

    private String pendingLocationId;

    private String sessionId;

    private String activityName;

    private Bundle activityExtras;

    /**
     * engagement.conf holds the appId, sdkKey and endpoint written by init, plus lastAppId used to
     * detect an application change.
     */
    private final SharedPreferences prefs;

    /**
     * Maps each started job name to its generated job id, persisted until endJob, endAllJobs or an
     * app change removes it.
     */
    private final SharedPreferences jobPrefs;

    /**
     * Suppresses repeated location and info events carrying the same value for the same appId
     * within a day.
     */
    private final DedupStore idStore;

    private final String deviceId;

    private ConnectionConfig connectionConfig;

    /**
     * Runs 1000 ms after scheduleSessionEnd; if the session is still idle it forgets the current
     * activity and sends an idle event, but keeps the session id so a resume before the timeout
     * continues the same session.
     */
    private final DelayedTask idleTask = new DelayedTask() {
        @Override
        public final void run() {
            if (EngagementBinder.this.sessionIdle && EngagementBinder.this.sessionId != null) {
                // An empty name rather than null makes any later startActivity, even with the
                // previous name or a null name, differ from the cached name and send a fresh
                // activity event.
                EngagementBinder.this.activityName = "";
                EngagementBinder.this.activityExtras = null;

                EventBuilder event = new EventBuilder("idle");
                event.setAttribute("id", generateId());
                event.setAttribute("sid", EngagementBinder.this.sessionId); //$NON-NLS-1$

                EngagementBinder.this.logger.info("Session idled");
                EngagementBinder.this.channel.send(event);
            }
        }
    };

    /**
     * Runs sessionTimeout ms after scheduleSessionEnd and ends the session if one still exists.
     */
    private final DelayedTask endSessionTask = new DelayedTask() {
        @Override
        public final void run() {
            if (EngagementBinder.this.sessionId != null) {
                EngagementBinder.this.sendEndSession();
            }
        }
    };

    /**
     * Posted by boundState.unbind; does nothing once a bind has left Unbound. Otherwise it moves
     * to Closing, ends any open session so its event precedes the channel close, and then waits
     * for onChannelFlushed.
     */
    private final Runnable closeTask = new Runnable() {
        @Override
        public final void run() {
            if (EngagementBinder.this.state == EngagementBinder.this.unboundState) {
                EngagementBinder.this.state = EngagementBinder.this.closingState;
                if (EngagementBinder.this.sessionId != null) {
                    EngagementBinder.this.sendEndSession();
                }

                EngagementBinder.this.channel.close();
            }
        }
    };

    // ///////////////////////////////////////////////////////////////////////
    // BINDER STATE
    // ///////////////////////////////////////////////////////////////////////

    private final BinderState destroyedState = new BinderStateBase();

    /**
     * Transport already released: a new bind reloads straight back to Bound, and close only needs
     * to destroy.
     */
    private final BinderState closedState = new BinderStateBase() {

        @Override
        public final BinderState bind() {
            return EngagementBinder.this.reload();
        }

        @Override
        public final BinderState unbind() {
            // junit's Assert.fail throws, so unbinding here surfaces as an AssertionFailedError to
            // the caller of onIntentUnregistered, after the intent was already removed from the
            // set.
            Assert.fail("Cannot unregister intent when binder closed");
            return this;
        }

        @Override
        public final BinderState close() {
            return EngagementBinder.this.destroy();
        }

        @Override
        public final String toString() {
            return ("Closed"); //$NON-NLS-1$
        }
    };

    /**
     * Channel is closing after the close task ran; it waits for onChannelFlushed to release the
     * transport, while a bind in the meantime reloads to Bound.
     */
    private final BinderState closingState = new BinderStateBase() {

        @Override
        public final BinderState bind() {
            return EngagementBinder.this.reload();
        }

        @Override
        public final BinderState unbind() {
            Assert.fail("Cannot unregister intent when binder closing");
            return this;
        }

        @Override
        public final BinderState onChannelFlushed() {
            return EngagementBinder.this.releaseTransport();
        }

        @Override
        public final BinderState close() {
            // Releases the transport first so the listener hears onDisconnected before destroy
            // drops it.
            EngagementBinder.this.releaseTransport();
            return EngagementBinder.this.destroy();
        }

        @Override
        public final String toString() {
            return ("Closing"); //$NON-NLS-1$
        }
    };

    /**
     * Active state: network updates recompute info and location updates become location events.
     */
    private final BinderState boundState = new BinderStateBase() {

        @Override
        public final BinderState unbind() {
            // Only when the last registered intent is gone does the binder start closing;
            // otherwise it stays Bound.
            if (EngagementBinder.this.intents.isEmpty()) {
                // The close delay is at least 30 s and, with a session open, also covers the
                // session timeout so the end timer can fire first; e.g. sessionTimeout 10000 gives
                // 30000, 60000 gives 60000.
                long timeout = EngagementBinder.this.sessionId == null ? 30000 : Math.max(30000, EngagementBinder.this.sessionTimeout);

                EngagementBinder.handler.postDelayed(EngagementBinder.this.closeTask, timeout);

                // An active session is moved onto the idle and end timers; an already idle one
                // keeps the timers it has.
                if (EngagementBinder.this.sessionId != null && !EngagementBinder.this.sessionIdle) {
                    EngagementBinder.this.scheduleSessionEnd();
                }

                return EngagementBinder.this.unboundState;
            }

            return this;
        }

        @Override
        public final BinderState onNetworkState() {
            EngagementBinder.this.sendInfo();
            return this;
        }

        @Override
        public final BinderState setLocation(LocationInfo location, String locationId) {
            // Sends only when the location id differs from the one stored for this appId or the
            // record is a day old; e.g. the same id reported twice within an hour yields one
            // event.
            if (EngagementBinder.this.idStore.checkAndUpdate(getAppId(), "locid", locationId)) { //$NON-NLS-1$
                EventBuilder event = new EventBuilder("location");
                event.setAttribute("id", generateId());
                event.setAttribute("locid", locationId); //$NON-NLS-1$
                event.setGeoLocation(location);

                // The address parts are read only for the debug log.
                if (Logger.debugEnabled) {
                    String countryCode = location.getCountryCode();
                    String region = location.getRegion();
                    String locality = location.getLocality();

                    EngagementBinder.this.logger.info("Location triggered: countryCode=" + countryCode + " region=" + region + " locality=" + locality); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }

                EngagementBinder.this.channel.send(event);
            }

            return this;
        }

        @Override
        public final BinderState close() {
            EngagementBinder.this.releaseTransport();
            return EngagementBinder.this.destroy();
        }

        @Override
        public final String toString() {
            return ("Bound"); //$NON-NLS-1$
        }
    };

    /**
     * Initial state, and the state after the last intent is unregistered while the close task is
     * pending.
     */
    private final BinderState unboundState = new BinderStateBase() {

        @Override
        public final BinderState bind() {
            // Binding from Unbound is a first registration, so exactly one intent must be present;
            // removing the pending close keeps it from closing the channel that reload reconnects.
            Assert.assertEquals(1, EngagementBinder.this.intents.size());
            EngagementBinder.handler.removeCallbacks(EngagementBinder.this.closeTask);
            return EngagementBinder.this.reload();
        }

        @Override
        public final BinderState unbind() {
            Assert.fail("Cannot unregister intent when binder unbound.");
            return this;
        }

        @Override
        public final BinderState close() {
            EngagementBinder.this.releaseTransport();
            return EngagementBinder.this.destroy();
        }

        @Override
        public final String toString() {
            return ("Unbound"); //$NON-NLS-1$
        }
    };

    /**
     * Starts Unbound with a 10000 ms session timeout; nothing connects until the first
     * onIntentRegistered.
     */
    public EngagementBinder(String deviceId, Bundle baseBundle, Bundle extraBundle, ServiceChannel channel,
            BinderListener listener) {
        this.intents = new HashSet();

        this.logger = new Logger();

        // Evaluates to 10000, a starting value that reload replaces with the metadata setting.
        this.sessionTimeout = Math.max(10000, 1000);
        this.sessionIdle = false;

        this.listener = listener;
        this.state = this.unboundState;

        this.deviceId = deviceId;
        this.baseBundle = baseBundle;
        this.extraBundle = extraBundle;

        Context context = ServiceHelper.getContext();
        this.scheduler = new TaskScheduler(context, "binder");
        this.prefs = context.getSharedPreferences("engagement.conf", Context.MODE_PRIVATE);
        this.jobPrefs = context.getSharedPreferences("engagement.jobs", Context.MODE_PRIVATE);
        this.idStore = new DedupStore(context, "engagement.ids"); //$NON-NLS-1$

        this.channel = channel;
        // Registers this binder as the channel's client so the channel can deliver client
        // callbacks such as onChannelFlushed.
        channel.register(this);
    }

    /**
     * Records the intent and lets the current state react: from Unbound, Closing or Closed this
     * reloads into Bound.
     */
    public final void onIntentRegistered(Intent intent) {
        this.intents.add(new IntentKey(intent));
        this.state = this.state.bind();
    }

    /**
     * Removes the intent and lets the state react; Bound starts closing once no intents remain,
     * while Unbound, Closing and Closed fail an assertion.
     */
    public final void onIntentUnregistered(Intent intent) {
        this.intents.remove(new IntentKey(intent));
        this.state = this.state.unbind();
    }

    // //////////////////////////////////////////////////////////////////////
    // LOCATION
    // //////////////////////////////////////////////////////////////////////

    public final boolean isLocationReportEnabled() {
        return this.locationReportEnabled;
    }

    /**
     * Stores the latest location; it is reported now only if reporting is enabled, otherwise
     * reload reports it once the metadata flag turns on.
     */
    public final void setLocation(LocationInfo location, String locationId) {
        this.location = location;
        this.locationId = locationId;

        if (this.locationReportEnabled) {
            notifyLocationChanged(this.location, this.locationId);
        }
    }

    /**
     * Only stored; nothing is sent until an outgoing event calls attachLocation.
     */
    public final void setPendingLocation(LocationInfo location, String locationId) {
        this.pendingLocation = location;
        this.pendingLocationId = locationId;
    }

    /**
     * Routes through the state; Bound turns it into a deduplicated location event.
     */
    private void notifyLocationChanged(LocationInfo location, String locationId) {
        this.state = this.state.setLocation(location, locationId);
    }

    /**
     * Adds a location id to an event: the enabled current location wins, otherwise a pending
     * location is reported first and its id attached. With neither, no id is added.
     */
    private void attachLocation(EventBuilder event) {
        if (this.location != null && this.locationReportEnabled) {
            event.setAttribute("locid", this.locationId); //$NON-NLS-1$
        } else if (this.pendingLocation != null) {
            notifyLocationChanged(this.pendingLocation, this.pendingLocationId);
            event.setAttribute("locid", this.pendingLocationId); //$NON-NLS-1$
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // CRASHES AND ERRORS
    // //////////////////////////////////////////////////////////////////////

    public final void sendCrash(String stacktrace, String underscoretrace, String crashName) {
        // The crash id is derived from the stack trace joined with the second trace when present,
        // so identical traces give the same id.
        String crashId = Hasher.hash(underscoretrace != null ? stacktrace + underscoretrace : stacktrace);
        // Caps the name at 4096 characters: a 5000-character name becomes its first 4093
        // characters plus "...".
        if (crashName.length() > 4096) {
            crashName = crashName.substring(0, 4093) + "..."; //$NON-NLS-1$
        }

        EventBuilder event = new EventBuilder("crash");
        event.setAttribute("id", generateId());
        event.setAttribute("infoid", this.infoId); //$NON-NLS-1$
        event.setAttribute("sid", this.sessionId); //$NON-NLS-1$
        event.setAttribute("crashid", crashId); //$NON-NLS-1$
        event.setText(crashName, false);

        this.logger.info("Crash triggered:\n" + crashName); //$NON-NLS-1$

        this.channel.send(event);

        // A crash puts an active session onto the idle and end timers, as if its activity ended.
        if (this.sessionId != null && (this.sessionIdle == false)) {
            this.scheduleSessionEnd();
        }
    }

    /**
     * Tears down through the current state's close; from Bound, Unbound or Closing this also
     * notifies onDisconnected before destroy.
     */
    public final void kill() {
        this.state = this.state.close();
    }

    /**
     * Tells the listener the transport is gone and yields Closed.
     */
    private BinderState releaseTransport() {
        this.listener.onDisconnected();
        return this.closedState;
    }

    /**
     * Drops the listener, channel and scheduler and cancels the session timers. Nothing that uses
     * those fields may run after this.
     */
    private BinderState destroy() {
        this.listener = null;
        this.channel = null;
        this.scheduler = null;
        this.cancelTasks();
        return this.destroyedState;
    }

    /**
     * Reconnects the channel, rereads package info and metadata, then reports connection, info and
     * location. The state is set to Bound first so that location notifications made during the
     * reload go through Bound and are sent.
     */
    private BinderState reload() {
        this.state = this.boundState;
        this.channel.connect();

        Context context = ServiceHelper.getContext();
        Bundle metaBundle = EngagementUtils.getMetaData(context);

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // Without package info the version code falls back to 0, and the metadata,
            // configuration and listener steps below are skipped.
            this.versionCode = 0;
        }

        if (packageInfo != null) {
            this.versionCode = packageInfo.versionCode;
            this.versionName = packageInfo.versionName;

            boolean enabled = metaBundle.getBoolean("engagement:locationReport:lazyArea", false); //$NON-NLS-1$
            // Reporting has just switched on and a location is known, so it is reported now.
            if (!this.locationReportEnabled && enabled && this.location != null) {
                this.notifyLocationChanged(this.location, this.locationId);
            }
            this.locationReportEnabled = enabled;

            // Negative values fall back to 10000 and anything below 1000 is raised to it: e.g. -5
            // gives 10000, 500 gives 1000, 20000 stays 20000.
            this.sessionTimeout = metaBundle.getInt("engagement:sessionTimeout", 10000);

            if (this.sessionTimeout < 0) {
                this.sessionTimeout = 10000;
            }

            this.sessionTimeout = Math.max(1000, this.sessionTimeout);

            // Missing metadata gives 0, passed to the channel unchanged.
            long burstThreshold = metaBundle.getInt("engagement:burstThreshold", 0);
            this.channel.setBurstThreshold(burstThreshold);

            // When init has not run on this instance, the configuration is rebuilt from the values
            // init persisted, provided an appId was stored.
            if (this.connectionConfig == null) {
                String appId = this.getAppId();
                if (appId != null) {
                    String connectionStrings = "Endpoint=" + this.prefs.getString("endpoint", null) + ";AppId=" + appId + ";SdkKey=" + this.prefs.getString("sdkKey", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    this.connectionConfig = new ConnectionConfig(connectionStrings);
                    this.checkAppChange();
                }
            }

            // Notifies the listener, then sends the info event, which sendInfo skips when nothing
            // changed.
            this.listener.onConnected();
            this.sendInfo();
        }

        // Reports the enabled location on every reload; the dedup store drops it when the same id
        // was already reported for this appId within a day.
        if (this.locationReportEnabled && this.locationId != null) {
            this.notifyLocationChanged(this.location, this.locationId);
        }

        return this.state;
    }

    // //////////////////////////////////////////////////////////////////////
    // SESSION AND ACTIVITY
    // //////////////////////////////////////////////////////////////////////

    private void sendStartSession() {
        EventBuilder event = new EventBuilder("startSession");
        event.setAttribute("infoid", this.infoId);
        event.setAttribute("sid", this.sessionId);

        this.channel.send(event);
    }

    private void sendActivity() {
        EventBuilder event = new EventBuilder("activity");
        event.setAttribute("id", generateId());
        event.setAttribute("sid", this.sessionId);
        event.setAttribute("name", this.activityName);
        attachExtras("startActivity", event, this.activityExtras);

        this.channel.send(event);
    }

    /**
     * The event is sent before resetSession because it reads sessionId, which reset clears.
     */
    private void sendEndSession() {
        EventBuilder event = new EventBuilder("endSession");
        event.setAttribute("sid", this.sessionId);
        attachLocation(event);

        this.logger.info("Session ended");

        this.channel.send(event);
        this.resetSession();
    }

    /**
     * Clears every session field; callers cancel pending timers themselves where needed.
     */
    private void resetSession() {
        SessionManager.getInstance().pause();
        this.sessionId = null;
        this.activityName = null;
        this.activityExtras = null;
        this.sessionIdle = false;
    }

    // //////////////////////////////////////////////////////////////////////
    // JOBS
    // //////////////////////////////////////////////////////////////////////

    private void sendEndJob(String jobId) {
        EventBuilder event = new EventBuilder("endJob");
        event.setAttribute("jobid", jobId); //$NON-NLS-1$
        attachLocation(event);

        this.channel.send(event);
    }

    // //////////////////////////////////////////////////////////////////////
    // UTILS
    // //////////////////////////////////////////////////////////////////////

    private void cancelTasks() {
        if (this.idleTask.isScheduled()) {
            this.idleTask.cancel();
        }
        if (this.endSessionTask.isScheduled()) {
            this.endSessionTask.cancel();
        }
    }

    /**
     * Runs inline when already on the main thread, otherwise posts to the main handler. On both
     * paths RuntimeExceptions, including the validation errors thrown by the API methods, are
     * logged and not passed back to the caller.
     */
    private void runOnBinderThread(final Runnable runnable) {
        try {
            if (Thread.currentThread() == ServiceHelper.getMainThread()) {
                runnable.run();
            } else {
                EngagementBinder.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            runnable.run();
                        } catch (RuntimeException re) {
                            EngagementBinder.this.logger.error(re.getMessage());
                        }
                    }
                });
            }
        } catch (RuntimeException re) {
            this.logger.error(re.getMessage());
        }
    }

    private String getAppId() {
        return this.prefs.getString("appId", null); //$NON-NLS-1$
    }

    /**
     * Pushes the current configuration to the channel and listener, then compares the stored appId
     * with the one seen last. On a change, state tied to the old app is replayed or dropped: info
     * is resent, the location reported, an idle session discarded or an active one restarted with
     * its activity, and stored jobs cleared. lastAppId is updated in every case.
     */
    private void checkAppChange() {
        this.channel.setConnectionConfig(this.connectionConfig);
        this.listener.onConfigured(this.connectionConfig);

        String appId = this.getAppId();
        String lastAppId = this.prefs.getString("lastAppId", null); //$NON-NLS-1$

        // A first-ever run with no lastAppId counts as no change, so nothing is replayed.
        if (lastAppId != null && lastAppId.equals(appId) == false) {
            // Clearing infoId makes sendInfo see a new hash even for an unchanged bundle, and the
            // dedup store, seeing a different appId, lets the event through.
            this.infoId = null;
            this.sendInfo();

            if (this.locationReportEnabled && this.locationId != null) {
                notifyLocationChanged(this.location, this.locationId);
            }

            // An idle session is dropped without an end event; an active one is announced again
            // under the new app.
            if (this.sessionIdle) {
                this.cancelTasks();
                this.resetSession();
            } else if (this.sessionId != null) {
                this.sendStartSession();
                if (this.activityName != null) {
                    this.sendActivity();
                }
            }

            this.jobPrefs.edit().clear().commit();
        }

        this.prefs.edit().putString("lastAppId", appId).commit(); //$NON-NLS-1$
    }

    /**
     * Builds the info bundle and hashes its values. Nothing happens when the hash equals infoId;
     * when it differs infoId is updated even if the dedup store then suppresses the event, so
     * later events still carry the new id.
     */
    private void sendInfo() {
        this.infoBundle = new Bundle(this.baseBundle);
        this.infoBundle.putAll(this.extraBundle);

        this.infoBundle.putInt("applicationVersionCode", this.versionCode); //$NON-NLS-1$
        this.infoBundle.putString("applicationVersionName", this.versionName); //$NON-NLS-1$

        StringBuilder sb = new StringBuilder();
        // Only values are concatenated, in the bundle's key iteration order.
        for (String key : this.infoBundle.keySet()) {
            sb.append(this.infoBundle.get(key));
        }

        String infoId = Hasher.hash(sb.toString());

        if (!infoId.equals(this.infoId)) {
            this.infoId = infoId;

            boolean isDuplicate = !this.idStore.checkAndUpdate(this.getAppId(), "infoid", infoId); //$NON-NLS-1$
            if (isDuplicate) {
                // don't send duplicate info.
                return;
            }

            EventBuilder event = new EventBuilder("info");
            event.setAttribute("id", generateId());
            event.setAttribute("infoid", infoId); //$NON-NLS-1$
            event.setText(EngagementBundleToJSON.toString(this.infoBundle), false);

            this.channel.send(event);
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // IEngagementService IMPLEMENTATION
    // //////////////////////////////////////////////////////////////////////

    private static String generateId() {
        // A random UUID without dashes: 32 hexadecimal characters.
        return UUID.randomUUID().toString().replaceAll("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Null passes only when the name is optional; otherwise a name needs 1 to 64 characters, e.g.
     * a 65-character name throws.
     */
    private static void validateName(String name, String methodName, boolean isRequired) {
        if (name == null) {
            if (isRequired) {
                throw new IllegalArgumentException(methodName + ": name cannot be null"); //$NON-NLS-1$
            }

            return;
        }

        int length = name.length();
        if (length == 0) {
            throw new IllegalArgumentException(methodName + ": name cannot be empty"); //$NON-NLS-1$
        }

        if (length > 64) {
            throw new IllegalArgumentException(methodName + ": name cannot exceed 64 characters"); //$NON-NLS-1$
        }
    }

    private static void validateKeys(String methodName, Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Keys must start with an ASCII letter and continue with letters, digits or
                // underscores: "score_2" passes, while "2score" and "my-key" throw.
                if (key.matches("^[a-zA-Z][a-zA-Z_0-9]*$") == false) {
                    throw new IllegalArgumentException(methodName + ": invalid key '" + key + "', keys must match '^[a-zA-Z][a-zA-Z_0-9]*$'");
                }
            }
        }
    }

    /**
     * Validates keys first, then rejects extras whose JSON form exceeds 1024 characters; null
     * extras add nothing.
     */
    private static void attachExtras(String methodName, EventBuilder event, Bundle extras) {
        validateKeys(methodName, extras);

        if (extras != null) {
            String extrasData = EngagementBundleToJSON.toString(extras);
            if (extrasData.length() > 1024) {
                throw new IllegalArgumentException("extras are limited to 1024 characters.");
            }

            event.setText(extrasData, true);
        }
    }

    @Override
    public final void startActivity(final String name, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "startActivity", false); //$NON-NLS-1$

                // Resuming an idle session cancels both timers so the same session id continues.
                if (EngagementBinder.this.sessionIdle) {
                    EngagementBinder.this.logger.debug("Session resumed"); //$NON-NLS-1$
                    if (EngagementBinder.this.idleTask.isScheduled()) {
                        EngagementBinder.this.idleTask.cancel();
                    }
                    EngagementBinder.this.endSessionTask.cancel();
                    EngagementBinder.this.sessionIdle = false;
                }

                // With no session (first activity, or the previous session ended) a new id is
                // generated and announced before the activity is reported.
                if (EngagementBinder.this.sessionId == null) {
                    EngagementBinder.this.sessionId = generateId();
                    EngagementBinder.this.sendStartSession();

                    if (name == null) {
                        EngagementBinder.this.logger.info("Session started (default activity)");
                    } else {
                        EngagementBinder.this.logger.info("Session started");
                    }

                    SessionManager.getInstance().resume();
                }

                String cachedExtras = EngagementBinder.this.activityExtras == null ? null
                        : EngagementBundleToJSON.toString(EngagementBinder.this.activityExtras);
                String extrasString = extras != null ? EngagementBundleToJSON.toString(extras) : null;

                // Compares name and extras JSON through String.valueOf so nulls compare as equal;
                // an activity event goes out only when either changed, e.g. startActivity("Home",
                // null) twice sends one activity event.
                if (String.valueOf(name).equals(String.valueOf(EngagementBinder.this.activityName)) == false
                        || String.valueOf(extrasString).equals(String.valueOf(cachedExtras)) == false) {
                    EngagementBinder.this.activityName = name;
                    EngagementBinder.this.activityExtras = extras;
                    EngagementBinder.this.sendActivity();
                    EngagementBinder.this.logger.info("Activity '" + (name == null ? "default" : name) + "' started");
                }
            }
        });
    }

    @Override
    public final void endActivity() {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                // Thrown inside the runnable, these errors are only logged by runOnBinderThread.
                if (EngagementBinder.this.sessionId == null) {
                    throw new IllegalStateException("Cannot end activity, no activity started");
                }

                if (EngagementBinder.this.sessionIdle) {
                    throw new IllegalStateException("Activity already ended (session is idle), " + "this is not an error if you see this when leaving a tab activity.");
                }

                EngagementBinder.this.scheduleSessionEnd();
            }
        });
    }

    /**
     * Schedules the end after sessionTimeout and the idle event after 1000 ms, marking the session
     * idle at once; with a 10000 ms timeout, idle is sent after 1 s and the session ends after 10
     * s unless startActivity resumes it.
     */
    private void scheduleSessionEnd() {
        this.scheduler.schedule(this.endSessionTask, this.sessionTimeout);

        this.sessionIdle = true;
        this.scheduler.schedule(this.idleTask, 1000);

        this.logger.debug("Session will be idle in 1000 ms"); //$NON-NLS-1$
        this.logger.debug("Session will be ended in " + this.sessionTimeout + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public final void startJob(final String name, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "startJob", true); //$NON-NLS-1$

                String jobId = generateId();

                EventBuilder event = new EventBuilder("startJob");
                event.setAttribute("infoid", EngagementBinder.this.infoId);
                event.setAttribute("jobid", jobId);
                event.setAttribute("name", name);
                attachExtras("startJob", event, extras);

                // Stores the job id under its name; starting a job with the same name again
                // replaces the id, so endJob ends the newest one.
                EngagementBinder.this.jobPrefs.edit().putString(name, jobId).commit();

                EngagementBinder.this.logger.info("Job '" + name + "' started");
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final void endJob(final String name) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                // The id comes from jobPrefs, so a job started on an earlier run can still be
                // ended; it is removed before the end event is sent.
                String jobId = EngagementBinder.this.jobPrefs.getString(name, null);
                if (jobId == null) {
                    throw new IllegalArgumentException("Cannot end job '" + name + "' : not started");
                }

                EngagementBinder.this.jobPrefs.edit().remove(name).commit();

                EngagementBinder.this.logger.info("Job '" + name + "' ended");
                EngagementBinder.this.sendEndJob(jobId);
            }
        });
    }

    @Override
    public final void sendEvent(final String name, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "sendEvent", true); //$NON-NLS-1$

                EventBuilder event = new EventBuilder("event");
                event.setAttribute("id", generateId());
                event.setAttribute("infoid", EngagementBinder.this.infoId);
                attachLocation(event);
                event.setAttribute("name", name);
                attachExtras("sendEvent", event, extras);

                EngagementBinder.this.logger.info("Event '" + name + "' triggered");
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final void sendSessionEvent(final String name, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "sendSessionEvent", true); //$NON-NLS-1$

                // Needs an open session; an idle session still counts because sessionId is kept
                // until the end timer fires.
                if (EngagementBinder.this.sessionId == null) {
                    throw new IllegalStateException("Cannot send session event: session not started");
                }

                EventBuilder event = new EventBuilder("event");
                event.setAttribute("id", generateId());
                event.setAttribute("infoid", EngagementBinder.this.infoId);
                attachLocation(event);
                event.setAttribute("sid", EngagementBinder.this.sessionId);
                event.setAttribute("name", name);
                attachExtras("sendSessionEvent", event, extras);

                EngagementBinder.this.logger.info("Event '" + name + "' (for Session) triggered");
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final void sendJobEvent(final String name, final String jobName, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "sendJobEvent", true); //$NON-NLS-1$

                // The job is looked up by name in jobPrefs, so only started and not yet ended jobs
                // resolve.
                String jobId = EngagementBinder.this.jobPrefs.getString(jobName, null);
                if (jobId == null) {
                    throw new IllegalArgumentException("Cannot send job event, no such job: '" + jobName + "'");
                }

                EventBuilder event = new EventBuilder("event");
                event.setAttribute("id", generateId());
                event.setAttribute("infoid", EngagementBinder.this.infoId);
                attachLocation(event);
                event.setAttribute("jobid", jobId);
                event.setAttribute("name", name);
                attachExtras("sendJobEvent", event, extras);

                EngagementBinder.this.logger.info("Event '" + name + "' (for Job '" + jobName + "') triggered");
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final void sendError(final String name, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "sendError", true); //$NON-NLS-1$

                EventBuilder event = new EventBuilder("error");
                event.setAttribute("id", generateId());
                event.setAttribute("infoid", EngagementBinder.this.infoId);
                attachLocation(event);
                event.setAttribute("name", name);
                attachExtras("sendError", event, extras);

                EngagementBinder.this.logger.info("Error '" + name + "' triggered");
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final void sendSessionError(final String name, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "sendSessionError", true); //$NON-NLS-1$

                if (EngagementBinder.this.sessionId == null) {
                    throw new IllegalStateException("Cannot send session error: session not started");
                }

                EventBuilder event = new EventBuilder("error");
                event.setAttribute("id", generateId());
                event.setAttribute("infoid", EngagementBinder.this.infoId);
                attachLocation(event);
                event.setAttribute("sid", EngagementBinder.this.sessionId);
                event.setAttribute("name", name);
                attachExtras("sendSessionError", event, extras);

                EngagementBinder.this.logger.info("Error '" + name + "' (for Session) triggered");
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final void sendJobError(final String name, final String jobName, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EngagementBinder.validateName(name, "sendJobError", true); //$NON-NLS-1$

                String jobId = EngagementBinder.this.jobPrefs.getString(jobName, null);
                if (jobId == null) {
                    throw new IllegalArgumentException("Cannot send job error, no such job: '" + jobName + "'");
                }

                EventBuilder event = new EventBuilder("error");
                event.setAttribute("id", generateId());
                event.setAttribute("infoid", EngagementBinder.this.infoId);
                attachLocation(event);
                event.setAttribute("jobid", jobId);
                event.setAttribute("name", name);
                attachExtras("sendJobError", event, extras);

                EngagementBinder.this.logger.info("Error '" + name + "' (for Job '" + jobName + "') triggered");
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public final void sendAppInfo(final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EventBuilder event = new EventBuilder("appInfo");
                // The 1024-character limit is checked on the JSON before the keys are validated,
                // and the text is set with false rather than the true used by attachExtras.
                String extrasData = EngagementBundleToJSON.toString(extras);
                if (extrasData.length() > 1024) {
                    throw new IllegalArgumentException("appInfo data is limited to 1024 characters.");
                }

                EngagementBinder.validateKeys("sendAppInfo", extras);
                event.setText(extrasData, false);
                EngagementBinder.this.logger.info("AppInfo triggered: " + extrasData);
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    /**
     * Forwards reach feedback without validating its fields; extras are attached as JSON only when
     * present.
     */
    @Override
    public final void sendReachFeedback(final String kind, final String contentId, final String status, final Bundle extras) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                EventBuilder event = new EventBuilder("reach");
                event.setAttribute("kind", kind);
                event.setAttribute("contentid", contentId);
                event.setAttribute("status", status);

                String bundleString = null;
                if (extras != null) {
                    bundleString = EngagementBundleToJSON.toString(extras);
                    event.setText(bundleString, false);
                }

                EngagementBinder.this.logger.info("Reach feedback: kind=" + kind + " contentid=" + contentId + " status=" + status + " extras=" + bundleString);
                EngagementBinder.this.channel.send(event);
            }
        });
    }

    @Override
    public final void init(final EngagementConfiguration configuration) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                // Persists appId, sdkKey and endpoint so a later reload can rebuild the
                // configuration without init, then applies it through checkAppChange.
                EngagementBinder.this.connectionConfig = new ConnectionConfig(configuration.getConnectionString());
                EngagementBinder.this.prefs.edit().putString("appId", EngagementBinder.this.connectionConfig.getAppId()) //$NON-NLS-1$
                        .putString("sdkKey", EngagementBinder.this.connectionConfig.getSdkKey()) //$NON-NLS-1$
                        .putString("endpoint", EngagementBinder.this.connectionConfig.getEndpoint()).commit(); //$NON-NLS-1$
                EngagementBinder.this.checkAppChange();
            }
        });
    }

    @Override
    public final void registerNativePush(final EngagementNativePushToken token) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                // A token needs a non-empty value and a type before it is handed to the channel.
                if (TextUtils.isEmpty(token.getToken()) == true) {
                    throw new IllegalArgumentException("token value must not be empty.");
                }

                if (token.getType() == null) {
                    throw new IllegalArgumentException("token type is invalid.");
                }

                EngagementBinder.this.channel.registerPush(token);
            }
        });
    }

    @Override
    public final void getMessage(final String id) {
        this.runOnBinderThread(new Runnable() {
            @Override
            public final void run() {
                // Null or empty ids are rejected before the request reaches the channel.
                if (TextUtils.isEmpty(id) == true) {
                    throw new IllegalArgumentException("id value must not be empty.");
                }

                EngagementBinder.this.channel.requestMessage(id);
            }
        });
    }

    // //////////////////////////////////////////////////////////////////////
    // TRANSPORT CLIENT CALLBACK IMPLEMENTATION
    // //////////////////////////////////////////////////////////////////////

    @Override
    public final void onChannelFlushed() {
        // In Closing this releases the transport and moves to Closed.
        this.state = this.state.onChannelFlushed();
    }

    /**
     * Replaces the extra bundle merged into info; in Bound, sendInfo then runs and sends only if
     * the resulting hash changed.
     */
    public final void onNetworkStateUpdated(Bundle extraBundle) {
        this.extraBundle = extraBundle;

        this.state = this.state.onNetworkState();
    }

    /**
     * Ends the open session, cancelling its timers first so they cannot fire after the reset, then
     * sends an end event for every stored job and clears them all.
     */
    public final void endAllJobs() {
        if (this.sessionId != null) {
            this.cancelTasks();
            this.sendEndSession();
        }

        Map<String, ?> jobs = this.jobPrefs.getAll();
        for (Map.Entry<String, ?> job : jobs.entrySet()) {
            this.logger.info("Job " + job.getKey() + " ended");
            this.sendEndJob(job.getValue().toString());
        }

        this.jobPrefs.edit().clear().commit();
    }
}
