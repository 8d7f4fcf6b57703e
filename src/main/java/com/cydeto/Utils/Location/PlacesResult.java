/*
 * Holds one place from a places reply: icon URL, name, address lines, and nested geometry with
 * latitude and longitude.
 */
package com.cydeto.Utils.Location;

public class PlacesResult {

    public String icon;
    public String name;
    public Geometry geometry;
    public String formatted_address;
    public String vicinity;

    public class Geometry {

        public Location location;

        public class Location {

            public double lat;
            public double lng;
        }
    }
}
