package com.microsoft.azure.engagement.service;

/**
 * The one client of a ServiceChannel, told when a closed channel has delivered everything.
 */
public interface ChannelClient {

    void onChannelFlushed();
}
