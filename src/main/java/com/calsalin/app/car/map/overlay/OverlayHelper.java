/*
 * Adds a Google Maps circle for a fence in its constructor and keeps it so the screen can show or
 * hide it; the static helper needs no instance.
 */
package com.calsalin.app.car.map.overlay;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

/**
 * A circle fence on a Google map, in the fence screen's colours, and the conversion from metres
 * to degrees of longitude that the Google fence screen fits its camera with.
 */
public class OverlayHelper {

	private static final double EARTH_RADIUS = 6371009;// 地球半径（米）

	private final Circle circle;

	public OverlayHelper(GoogleMap map, LatLng center, int radius) {
		// Google Maps takes the radius directly in metres, so no edge points are computed here.
		circle = map.addCircle(new CircleOptions().center(center).radius(radius)
				.fillColor(0x665670BB).strokeColor(0xFF5670BB).strokeWidth(3));
	}

	public void show() {
		circle.setVisible(true);
	}

	public void hide() {
		circle.setVisible(false);
	}

	/**
	 * The degrees of longitude that radius metres span eastwards at the centre's latitude, on a
	 * sphere: 200 m is about 0.0018 degrees at the equator and twice that at 60 degrees.
	 */
	public static double radiusToLongitude(LatLng center, int radius) {
		// Near the poles the cosine approaches zero and the result grows very large.
		return Math.toDegrees(radius / EARTH_RADIUS) / Math.cos(Math.toRadians(center.latitude));
	}
}
