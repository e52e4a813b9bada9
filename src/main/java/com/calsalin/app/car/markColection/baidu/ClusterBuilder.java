/*
 * Turns a list of device states into ClusterDevice groups. It projects each place to screen pixels
 * through the supplied ScreenProjection and compares that pixel with the running centre of each
 * group. Both build methods share cluster; the one given a screen size also drops states whose
 * pixel falls off the screen.
 */
package com.calsalin.app.car.markColection.baidu;

import android.graphics.Point;

import com.calsalin.app.car.bean.DeviceState;

import java.util.ArrayList;

/**
 * Groups device states whose places lie close together on the screen, for the monitors of every
 * map provider. The caller projects places to screen pixels with its own map's projection, so the
 * groups follow the current zoom and centre.
 * <p>
 * The rule is greedy and keeps the order of the states: each state joins the nearest group whose
 * centre on the screen (the mean of its members' pixel positions) is at most radius pixels away,
 * the earlier group on a tie; a state with no such group starts a new one. The same states and
 * the same map view give the same groups.
 */
public class ClusterBuilder {

	/** The pixel position of a place on the map view as it is shown now. */
	public interface ScreenProjection {
		Point toScreenLocation(double lat, double lng);
	}

	private final int radius;
	private final ScreenProjection projection;

	/**
	 * @param radius the greatest distance, in screen pixels, between a state and the centre of
	 *               the group it joins
	 */
	public ClusterBuilder(int radius, ScreenProjection projection) {
		this.radius = radius;
		this.projection = projection;
	}

	/** Groups every state, wherever it lies. */
	public ArrayList<ClusterDevice> build(ArrayList<DeviceState> states) {
		return cluster(states, null);
	}

	/** Groups the states that lie on a screen of this size; the others are left out. */
	public ArrayList<ClusterDevice> build(ArrayList<DeviceState> states, int screenWidth,
			int screenHeight) {
		return cluster(states, new Point(screenWidth, screenHeight));
	}

	private ArrayList<ClusterDevice> cluster(ArrayList<DeviceState> states, Point screenSize) {
		ArrayList<ClusterDevice> clusters = new ArrayList<ClusterDevice>();
		// sums of the members' pixel positions, by group
		ArrayList<double[]> pixelSums = new ArrayList<double[]>();
		// A null list gives an empty result instead of failing.
		if (states == null) {
			return clusters;
		}
		// Squaring the radius lets distances be compared without square roots; long keeps a large
		// radius from overflowing.
		long limit = (long) radius * radius;
		for (DeviceState state : states) {
			if (state == null) {
				continue;
			}
			Point p = projection.toScreenLocation(state.lat, state.lng);
			// The screen test is half-open, so a pixel whose x equals the width counts as outside.
			if (p == null || (screenSize != null && (p.x < 0 || p.y < 0
					|| p.x >= screenSize.x || p.y >= screenSize.y))) {
				continue;
			}
			int nearest = -1;
			double nearestDistance = 0;
			for (int i = 0; i < clusters.size(); i++) {
				double[] sum = pixelSums.get(i);
				// The count is never zero, because a group is created only just before its first
				// state is added below.
				int count = clusters.get(i).getmMarkers().size();
				double dx = sum[0] / count - p.x;
				double dy = sum[1] / count - p.y;
				double distance = dx * dx + dy * dy;
				// With radius 50, a group of one at (100, 100) and a state at (130, 140) give 900
				// + 1600 = 2500, exactly the limit, so the state joins and the centre moves to
				// (115, 120).
				if (distance <= limit && (nearest < 0 || distance < nearestDistance)) {
					nearest = i;
					nearestDistance = distance;
				}
			}
			if (nearest < 0) {
				clusters.add(new ClusterDevice());
				pixelSums.add(new double[2]);
				nearest = clusters.size() - 1;
			}
			clusters.get(nearest).AddMarker(state);
			// Each sum sits at the same index as its group, so both lists must always grow
			// together.
			pixelSums.get(nearest)[0] += p.x;
			pixelSums.get(nearest)[1] += p.y;
		}
		return clusters;
	}
}
