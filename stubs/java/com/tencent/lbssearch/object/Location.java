/*
 * Stand-in for the Tencent search SDK's Location (the SDK is not served: its searches are the
 * vendor's cloud). A latitude/longitude pair in degrees, as the search takes and gives places.
 */
package com.tencent.lbssearch.object;

public class Location {
    public float lat;
    public float lng;

    public Location(float lat, float lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
