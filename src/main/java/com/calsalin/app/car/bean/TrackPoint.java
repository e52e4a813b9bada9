/*
 * Stores one stop's start, end and length in seconds. findStops walks the points once, so each
 * report falls in exactly one group, and appends each stop and its first index to the caller's two
 * lists in step.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 轨迹停留点
 */
public class TrackPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 开始时间，单位：秒 */
	public long startTime;

	/** 结束时间，单位：秒 */
	public long endTime;

	/** 停留时长，单位：秒 */
	public long stayTime;

	/**
	 * The stops of a track (points oldest first, gps_time in seconds) that lasted at least
	 * limitSeconds, each with the index of its first point. A stop is a run of reports at speed 0,
	 * from the first of them to the next report in motion (or to the run's last report when the
	 * track ends there), or a silence between two reports in motion, from the earlier to the
	 * later.
	 */
	public static void findStops(ArrayList<DeviceState> points, long limitSeconds,
			ArrayList<TrackPoint> stops, ArrayList<Integer> firstIndexes) {
		int n = points.size();
		int i = 0;
		while (i < n) {
			DeviceState first = points.get(i);
			int last = i;
			long end;
			// Example: speeds 0, 0, 5 at times 100, 160, 300 make a run of indexes 0 to 1 that
			// ends at 300, a stay of 200 seconds. With a limit of 180 it is kept, with first index
			// 0.
			if (first.speed == 0) {
				while (last + 1 < n && points.get(last + 1).speed == 0) {
					last++;
				}
				end = last + 1 < n ? points.get(last + 1).gps_time : points.get(last).gps_time;
			} else {
				// The last report of the track gives an end equal to its own time, a stay of 0,
				// which is kept only when limitSeconds is 0 or less.
				end = i + 1 < n ? points.get(i + 1).gps_time : first.gps_time;
			}
			if (end - first.gps_time >= limitSeconds) {
				TrackPoint stop = new TrackPoint();
				stop.startTime = first.gps_time;
				stop.endTime = end;
				stop.stayTime = end - first.gps_time;
				stops.add(stop);
				firstIndexes.add(i);
			}
			// The next group starts after the run just handled.
			i = last + 1;
		}
	}
}
