package com.microsoft.azure.engagement.service;

import android.os.Handler;

import com.microsoft.azure.engagement.EngagementNativePushToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the binder's events to the service. Events are gathered in a LogBatch; without a burst
 * threshold each event goes out at once, with one the batch goes out that many ms after its first
 * event. Nothing is sent before a connection config is known: events, push tokens and message
 * requests wait until then. close() sends what is waiting and tells the client once no request is
 * in flight.
 */
public final class ServiceChannel {

    private final Handler handler = HandlerProvider.getHandler();
    private final Logger logger = new Logger();
    private final ServiceClient client = new ServiceClient();
    private final String keyId;

    private ChannelClient channelClient;
    private LogBatch batch = new LogBatch();
    private final List waitingRequests = new ArrayList();
    private long burstThreshold;
    private boolean configured;
    private boolean closing;
    private boolean flushScheduled;
    private int inFlight;

    private final Runnable flushTask = new Runnable() {
        @Override
        public final void run() {
            flushScheduled = false;
            flush();
        }
    };

    /**
     * The key id goes into the Basic credentials after the app id; the service passes its device
     * id, so the server knows which device a batch comes from.
     */
    public ServiceChannel(final String keyId) {
        this.keyId = keyId;
    }

    public final void register(final ChannelClient channelClient) {
        this.channelClient = channelClient;
    }

    public final void connect() {
        closing = false;
    }

    public final void close() {
        closing = true;
        handler.removeCallbacks(flushTask);
        flushScheduled = false;
        flush();
        checkFlushed();
    }

    public final void setBurstThreshold(final long burstThreshold) {
        this.burstThreshold = burstThreshold;
    }

    public final void setConnectionConfig(final ConnectionConfig connectionConfig) {
        client.setAppId(connectionConfig.getAppId());
        client.setConfig(new ServiceConfig(connectionConfig.getEndpoint(), keyId, connectionConfig.getSdkKey()));
        configured = true;

        final List requests = new ArrayList(waitingRequests);
        waitingRequests.clear();
        for (int i = 0; i < requests.size(); i++) {
            ((Runnable) requests.get(i)).run();
        }
        scheduleFlush();
    }

    public final void send(final EventBuilder event) {
        batch.getEntries().add(event.getMessage());
        scheduleFlush();
    }

    public final void registerPush(final EngagementNativePushToken token) {
        whenConfigured(new Runnable() {
            @Override
            public final void run() {
                inFlight++;
                client.sendPushToken(token, new ServiceClient.ResponseCallback() {
                    @Override
                    public final void onResponse(final ServiceClient.Response response) {
                        done("token", response);
                    }
                });
            }
        });
    }

    public final void requestMessage(final String id) {
        whenConfigured(new Runnable() {
            @Override
            public final void run() {
                inFlight++;
                client.fetchMessage(id, new ServiceClient.ResponseCallback() {
                    @Override
                    public final void onResponse(final ServiceClient.Response response) {
                        if (response.exception == null) {
                            logger.info("Message " + id + ": " + (response.json != null ? response.json.toString() : response.body));
                        }
                        done("message", response);
                    }
                });
            }
        });
    }

    private void whenConfigured(final Runnable request) {
        if (configured) {
            request.run();
        } else {
            waitingRequests.add(request);
        }
    }

    private void scheduleFlush() {
        if (!configured || batch.getEntries().isEmpty()) {
            return;
        }
        if (burstThreshold <= 0 || closing) {
            flush();
        } else if (!flushScheduled) {
            flushScheduled = true;
            handler.postDelayed(flushTask, burstThreshold);
        }
    }

    /**
     * Hands the waiting batch, if any, to ServiceClient and starts a new one.
     */
    private void flush() {
        if (!configured || batch.getEntries().isEmpty()) {
            return;
        }
        final LogBatch sent = batch;
        batch = new LogBatch();
        inFlight++;
        client.sendLogBatch(sent, new ServiceClient.ResponseCallback() {
            @Override
            public final void onResponse(final ServiceClient.Response response) {
                done("log", response);
            }
        });
    }

    /**
     * ServiceClient itself retries transport errors, timeouts and 5xx; any other failure is
     * final and only logged.
     */
    private void done(final String action, final ServiceClient.Response response) {
        inFlight--;
        if (response.exception != null) {
            logger.error(action + " failed: " + response.code + " " + response.exception.getMessage());
        }
        checkFlushed();
    }

    private void checkFlushed() {
        if (closing && inFlight == 0) {
            closing = false;
            channelClient.onChannelFlushed();
        }
    }
}
