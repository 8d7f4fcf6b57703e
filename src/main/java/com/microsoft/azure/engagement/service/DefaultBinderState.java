/*
 * Gives every EventSink method a do-nothing body that returns this, with isRunning reporting
 * false, so a subclass overrides only the calls it reacts to; an unhandled call hands back the
 * same sink.
 */
package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementNativePushToken;

abstract class DefaultBinderState implements EventSink {

    @Override
    public EventSink close() {
        return this;
    }

    @Override
    public EventSink request(int httpMethod, RequestCallback callback) {
        return this;
    }

    @Override
    public EventSink registerPush(EngagementNativePushToken token) {
        return this;
    }

    @Override
    public EventSink setConnectionConfig(ConnectionConfig connectionConfig) {
        return this;
    }

    @Override
    public EventSink fetch(RequestCallback callback) {
        return this;
    }

    @Override
    public EventSink sendDelayed(EventBuilder event, long delayMillis) {
        return this;
    }

    @Override
    public EventSink requestMessage(String id) {
        return this;
    }

    @Override
    public EventSink requestMessage(String id, RequestCallback callback) {
        return this;
    }

    public EventSink setEnabled(boolean enabled) {
        return this;
    }

    @Override
    public EventSink bind() {
        return this;
    }

    @Override
    public EventSink unbind() {
        return this;
    }

    @Override
    public EventSink onNetworkState() {
        return this;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public EventSink pause() {
        return this;
    }

    @Override
    public EventSink resume() {
        return this;
    }

    @Override
    public EventSink destroy() {
        return this;
    }
}
