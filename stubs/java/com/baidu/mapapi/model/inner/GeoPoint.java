/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): a point held as latitude and longitude in millionths of a degree ("E6"), latitude
 * first, as the fence screen builds and reads it.
 */
package com.baidu.mapapi.model.inner;

public class GeoPoint {
    private double latitudeE6;
    private double longitudeE6;

    public GeoPoint(double latitudeE6, double longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public double getLatitudeE6() {
        return latitudeE6;
    }

    public double getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public String toString() {
        return "GeoPoint: Latitude: " + latitudeE6 + ", Longitude: " + longitudeE6;
    }
}
