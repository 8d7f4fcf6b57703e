package com.microsoft.azure.engagement.service;

/**
 * Callbacks from the binder: onConnected on transport release, onDisconnected on reload,
 * onConfigured with each config.
 */
public interface BinderListener {

    void onConnected();

    void onConfigured(ConnectionConfig connectionConfig);

    void onDisconnected();
}
