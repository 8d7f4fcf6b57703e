package com.microsoft.azure.engagement.service;

/**
 * The area of a location (country, region, locality), as the geolocation element sent with
 * location events.
 */
public final class LocationInfo {

    final GeoLocation geoLocation = new GeoLocation();

    public LocationInfo(final String countryCode, final String region, final String locality) {
        geoLocation.setCountryCode(countryCode);
        geoLocation.setRegion(region);
        geoLocation.setLocality(locality);
    }

    public final String getCountryCode() {
        return geoLocation.getCountryCode();
    }

    public final String getRegion() {
        return geoLocation.getRegion();
    }

    public final String getLocality() {
        return geoLocation.getLocality();
    }
}
