/*
 * Retrofit interface for two place-search endpoints: each method sends a blocking GET built from
 * its arguments as query parameters and returns the JSON body parsed into a LocationResponse.
 */
package com.cydeto.Server.SendRecieve;

import com.cydeto.Utils.Location.LocationResponse;

import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleNearbyService {
    @GET("/api/place/nearbysearch/json")
    LocationResponse getNearbyPlaces(@Query("location") String location, @Query("types") String types, @Query("radius") String radius, @Query("sensor") boolean sensor, @Query("key") String apiKey);
    
    @GET("/api/place/textsearch/json")
    LocationResponse getSearchedPlace(@Query("query") String query, @Query("sensor") boolean sensor, @Query("key") String apiKey);
}
