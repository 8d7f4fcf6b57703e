/*
 * Splits a connection string on semicolons into key=value parts and keeps the three recognised
 * values, trimmed, for the getters to return.
 */
package com.microsoft.azure.engagement.service;

/**
 * A connection string "Endpoint=..;AppId=..;SdkKey=..". A missing part reads as null.
 */
public final class ConnectionConfig {

    private String endpoint;
    private String appId;
    private String sdkKey;

    public ConnectionConfig(final String connectionString) {
        for (final String part : connectionString.split(";")) {
            final int equals = part.indexOf('=');
            // Requiring equals > 0 skips parts with no '=' or an empty key, such as "AppId" or
            // "=x"; only the first '=' splits, so "AppId=a=b" yields "a=b".
            if (equals > 0) {
                final String key = part.substring(0, equals).trim();
                final String value = part.substring(equals + 1).trim();
                // Keys match case-sensitively, and a repeated key keeps its last value.
                if ("Endpoint".equals(key)) {
                    endpoint = value;
                } else if ("AppId".equals(key)) {
                    appId = value;
                } else if ("SdkKey".equals(key)) {
                    sdkKey = value;
                }
            }
        }
    }

    public final String getEndpoint() {
        return endpoint;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getSdkKey() {
        return sdkKey;
    }
}
