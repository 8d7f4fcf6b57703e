package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementNativePushToken;

/**
 * A sink of events and requests whose handlers, like BinderState's, return the sink to use next.
 */
interface EventSink {

    EventSink close();

    EventSink request(int httpMethod, RequestCallback callback);

    EventSink registerPush(EngagementNativePushToken token);

    EventSink setConnectionConfig(ConnectionConfig connectionConfig);

    EventSink fetch(RequestCallback callback);

    EventSink sendDelayed(EventBuilder event, long delayMillis);

    EventSink requestMessage(String id);

    EventSink requestMessage(String id, RequestCallback callback);

    EventSink bind();

    EventSink unbind();

    EventSink onNetworkState();

    boolean isRunning();

    EventSink pause();

    EventSink resume();

    EventSink destroy();
}
