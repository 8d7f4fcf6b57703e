package com.microsoft.azure.engagement.service;

/**
 * The answer to an EventSink request.
 */
interface Callback2 extends ServiceClient.ResponseCallback {
}
