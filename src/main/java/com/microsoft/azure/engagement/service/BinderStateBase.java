/*
 * A default BinderState for subclasses to extend: each of the six handlers returns the receiver,
 * so a subclass overrides only the events that move it to another state.
 */
package com.microsoft.azure.engagement.service;

/**
 * A state that handles nothing: every handler keeps the current state.
 */
class BinderStateBase implements BinderState {

    @Override
    public BinderState bind() {
        return this;
    }

    @Override
    public BinderState unbind() {
        return this;
    }

    @Override
    public BinderState onNetworkState() {
        return this;
    }

    @Override
    public BinderState onChannelFlushed() {
        return this;
    }

    @Override
    public BinderState setLocation(final LocationInfo location, final String locationId) {
        // The location and its id are dropped.
        return this;
    }

    @Override
    public BinderState close() {
        return this;
    }
}
