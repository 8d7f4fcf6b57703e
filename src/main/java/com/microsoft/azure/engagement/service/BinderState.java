/*
 * Lifecycle state of the binder; each event method returns the state to switch to.
 */
package com.microsoft.azure.engagement.service;

interface BinderState {
    BinderState bind();

    BinderState unbind();

    BinderState onNetworkState();

    BinderState onChannelFlushed();

    BinderState setLocation(LocationInfo location, String locationId);

    BinderState close();
}
