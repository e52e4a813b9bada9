/*
 * Holds a group's members together with running sums of their latitudes and longitudes, so finding
 * the centre takes one division instead of a pass over every member.
 */
package com.calsalin.app.car.markColection.baidu;

import com.calsalin.app.car.bean.DeviceState;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One group of device states that the monitors draw as a single marker, with the mean of its
 * members' positions as its centre. It travels in a marker's Bundle, so it is Serializable.
 */
public class ClusterDevice implements Serializable {

	/**
	 * A fixed value, so that a Bundle written by this class can still be read after compatible
	 * changes to it.
	 */
	private static final long serialVersionUID = 1L;

	private final ArrayList<DeviceState> mMarkers = new ArrayList<DeviceState>();
	private double latSum;
	private double lngSum;

	public void AddMarker(DeviceState state) {
		mMarkers.add(state);
		latSum += state.lat;
		lngSum += state.lng;
	}

	/**
	 * Returns the live list; members added to it directly are left out of the sums, so members
	 * should be added through AddMarker.
	 */
	public ArrayList<DeviceState> getmMarkers() {
		return mMarkers;
	}

	/** Mean latitude of the members; 0 for an empty group. */
	public double getCenterLat() {
		return mMarkers.isEmpty() ? 0 : latSum / mMarkers.size();
	}

	/** Mean longitude of the members; 0 for an empty group. */
	public double getCenterLng() {
		return mMarkers.isEmpty() ? 0 : lngSum / mMarkers.size();
	}
}
