/*
 * Builds an AMap polygon that follows a circle by computing its edge points on a spherical earth,
 * and lets the caller show or hide it. The polygon is added to the map once, in the constructor.
 * computeOffset is a separate static helper that turns a radius into degrees of longitude.
 */
package com.calsalin.app.car.map.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;

import java.util.ArrayList;

/**
 * A circle fence on an AMap map, in the fence screen's colours. It is drawn as a polygon through
 * points on the circle's edge, so it keeps its place and its size in metres as the camera moves.
 */
public class CircleOverlay {

	private static final double EARTH_RADIUS = 6371009;// 地球半径（米）
	/**
	 * Points around the edge, one for every 5 degrees of bearing.
	 */
	private static final int EDGE_POINTS = 72;

	private final Polygon polygon;

	public CircleOverlay(AMap map, LatLng center, int radius) {
		// Each edge point lies radius metres from the centre along its bearing, on a sphere.
		double angle = radius / EARTH_RADIUS;
		double lat = Math.toRadians(center.latitude);
		double lng = Math.toRadians(center.longitude);
		ArrayList<LatLng> edge = new ArrayList<LatLng>();
		for (int i = 0; i < EDGE_POINTS; i++) {
			// Bearing 0 points north, so the first edge point lies due north of the centre and the
			// points run clockwise from there.
			double bearing = 2 * Math.PI * i / EDGE_POINTS;
			double edgeLat = Math.asin(Math.sin(lat) * Math.cos(angle)
					+ Math.cos(lat) * Math.sin(angle) * Math.cos(bearing));
			double edgeLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat),
					Math.cos(angle) - Math.sin(lat) * Math.sin(edgeLat));
			edge.add(new LatLng(Math.toDegrees(edgeLat), Math.toDegrees(edgeLng)));
		}
		polygon = map.addPolygon(new PolygonOptions().addAll(edge)
				.fillColor(0x665670BB).strokeColor(0xFF5670BB).strokeWidth(3));
	}

	public void show() {
		polygon.setVisible(true);
	}

	public void hide() {
		polygon.setVisible(false);
	}

	/** The degrees of longitude that radius metres span eastwards at the centre's latitude. */
	public static double computeOffset(LatLng center, int radius) {
		// At 45 degrees of latitude, 200 m gives about 0.0018 / 0.707, which is roughly 0.0025
		// degrees.
		return Math.toDegrees(radius / EARTH_RADIUS) / Math.cos(Math.toRadians(center.latitude));
	}
}
