// Stand-in for the Azure Mobile Engagement SDK's EngagementNativePushToken (not served): a push
// registration token and the push service it belongs to.
package com.microsoft.azure.engagement;

public class EngagementNativePushToken {

    public enum Type {
        GCM
    }

    private final String token;
    private final Type type;

    public EngagementNativePushToken(String token, Type type) {
        this.token = token;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public Type getType() {
        return type;
    }
}
