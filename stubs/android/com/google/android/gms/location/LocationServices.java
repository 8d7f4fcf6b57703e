// Stand-in for com.google.android.gms.location.LocationServices (not served): the location API
// a GoogleApiClient is built with and the fused provider that reads it.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
