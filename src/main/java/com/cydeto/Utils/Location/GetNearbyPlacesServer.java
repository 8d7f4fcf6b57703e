/*
 * Sends nearby-place and text-search requests through the shared ServerAPI nearbyService, passing
 * the stored key field and a true flag with each call, and returns the LocationResponse the
 * service gives back.
 */
package com.cydeto.Utils.Location;

import com.cydeto.Server.ServerAPI;

public class GetNearbyPlacesServer {

    String key = "YOUR_PLACES_API_KEY";

    @Deprecated
    public LocationResponse getNearbyPlaces(String latitude, String longitude,
            String radius, String type) {

        // Latitude and longitude are joined into one "lat,lng" string, e.g. "32.1" and "34.8" give
        // "32.1,34.8".
        return ServerAPI.getInstance().nearbyService.getNearbyPlaces(latitude + "," + longitude, radius, type, true, key);
    }

    @Deprecated
    public LocationResponse getSearchPlaces(String place_type, String latitude, String longitude, String radius) {

        // Retrofit encodes the query value itself, e.g. "pet store" goes out as "pet%20store".
        return ServerAPI.getInstance().nearbyService.getSearchedPlace(place_type, true, key);
    }
}
