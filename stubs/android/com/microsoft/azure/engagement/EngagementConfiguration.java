// Stand-in for the Azure Mobile Engagement SDK's EngagementConfiguration (not served): holds the
// connection string "Endpoint=..;AppId=..;SdkKey=..".
package com.microsoft.azure.engagement;

public class EngagementConfiguration {

    private String connectionString;

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }
}
