/*
 * Runs device states through ClusterBuilder with a fixed projection so that pixel distances are
 * exact. The tests check how many clusters come out, how many states each holds and where the
 * first one is centred.
 */
package com.calsalin.app.car.markColection.baidu;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.calsalin.app.car.bean.DeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The monitors' marker clusters: devices close on screen share one, the rest stand alone. */
@RunWith(RobolectricTestRunner.class)
public class ClusterBuilderTest {
	/**
	 * One pixel per thousandth of a degree, so lat 0.12, lng 0.14 maps to x 140, y 120.
	 */
	private static final ClusterBuilder.ScreenProjection PIXELS_PER_MILLIDEGREE = new ClusterBuilder.ScreenProjection() {
		public Point toScreenLocation(double lat, double lng) {
			return new Point((int) Math.round(lng * 1000), (int) Math.round(lat * 1000));
		}
	};

	private static DeviceState state(double lat, double lng) {
		DeviceState state = new DeviceState();
		state.lat = lat;
		state.lng = lng;
		return state;
	}

	@Test
	public void nearbyDevicesShareAClusterCentredOnThem() {
		ArrayList<DeviceState> states = new ArrayList<DeviceState>();
		states.add(state(0.100, 0.100));
		states.add(state(0.120, 0.140));
		states.add(state(0.500, 0.500));

		// With range 90, the first two points at (100,100) and (140,120) are about 45 px apart and
		// merge, while (500,500) is far off and stands alone. The centre 0.110, 0.120 is the mean
		// of the two merged states.
		ArrayList<ClusterDevice> clusters = new ClusterBuilder(90, PIXELS_PER_MILLIDEGREE).build(states);

		assertEquals(2, clusters.size());
		assertEquals(2, clusters.get(0).getmMarkers().size());
		assertEquals(0.110, clusters.get(0).getCenterLat(), 1e-9);
		assertEquals(0.120, clusters.get(0).getCenterLng(), 1e-9);
		assertEquals(1, clusters.get(1).getmMarkers().size());
	}

	@Test
	public void devicesOffTheScreenAreLeftOut() {
		ArrayList<DeviceState> states = new ArrayList<DeviceState>();
		states.add(state(0.100, 0.100));
		states.add(state(0.100, 2.000));

		// On a 1080 by 1920 screen, lng 2.0 projects to x 2000, past the width, so only the first
		// device is clustered.
		ArrayList<ClusterDevice> clusters = new ClusterBuilder(90, PIXELS_PER_MILLIDEGREE).build(states, 1080, 1920);

		assertEquals(1, clusters.size());
	}
}
