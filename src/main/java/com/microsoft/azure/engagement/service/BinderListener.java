package com.microsoft.azure.engagement.service;

/**
 * Callbacks from the binder: onConnected on reload, onDisconnected on transport release,
 * onConfigured with each config.
 */
public interface BinderListener {

    void onConnected();

    void onConfigured(ConnectionConfig connectionConfig);

    void onDisconnected();
}
