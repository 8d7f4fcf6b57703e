package com.microsoft.azure.engagement.service;

/**
 * Where and as whom ServiceClient calls: the host (with or without its scheme), and the key id and
 * secret that follow the app id in the Basic credentials "appId.keyId:secret".
 */
public final class ServiceConfig {

    private final String host;
    private final String keyId;
    private final String secret;

    public ServiceConfig(final String host, final String keyId, final String secret) {
        this.host = host;
        this.keyId = keyId;
        this.secret = secret;
    }

    public final String getHost() {
        return host;
    }

    public final String getKeyId() {
        return keyId;
    }

    public final String getSecret() {
        return secret;
    }
}
