/*
 * Static helpers that compute distances with Android's Location and convert AMap map coordinates
 * to the point type of the AMap search services.
 */
package com.calsalin.app.framework.util;

import android.content.Context;
import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import org.osmdroid.util.GeoPoint;

/**
 * Distances on the earth between map points, and the AMap search services' point type.
 */
public class GeoUtils {

	/** Called by the AMap screens as they start; the computations here keep no state, so there is nothing to set up. */
	public static void init(Context context) {
	}

	/** Metres between the two points on the WGS84 ellipsoid. */
	public static float distance(GeoPoint from, GeoPoint to) {
		// distanceBetween writes the distance into the first element, and a one-element array asks
		// for nothing else.
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(),
				to.getLongitude(), results);
		return results[0];
	}

	public static LatLonPoint toLatLonPoint(LatLng latLng) {
		// Latitude and longitude are copied in the same order.
		return new LatLonPoint(latLng.latitude, latLng.longitude);
	}
}
