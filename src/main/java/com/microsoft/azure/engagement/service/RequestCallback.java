package com.microsoft.azure.engagement.service;

/**
 * The answer to an EventSink request.
 */
interface RequestCallback extends ServiceClient.ResponseCallback {
}
