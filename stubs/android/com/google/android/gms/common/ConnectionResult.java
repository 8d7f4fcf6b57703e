// Stand-in for com.google.android.gms.common.ConnectionResult: the error code handed to
// GoogleApiClient.OnConnectionFailedListener.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
