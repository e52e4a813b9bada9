package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;

/** After login the chosen provider's map monitor opens and shows the account's vehicles with their states. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MonitorTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private final int mapType;
	private final Class<?> monitor;

	public MonitorTest(int mapType, Class<?> monitor) {
		this.mapType = mapType;
		this.monitor = monitor;
	}

	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		return Arrays.asList(new Object[][] { { 1, BMonitorActivity.class }, { 2, OMonitorActivity.class },
				{ 3, GMonitorActivity.class }, { 4, AMonitorActivity.class }, { 5, TMonitorActivity.class } });
	}

	@Test
	public void theMonitorShowsTheAccountsVehicles() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);
		assertNotNull(next);
		assertEquals(monitor.getName(), next.getComponent().getClassName());

		@SuppressWarnings("unchecked")
		Activity shown = Robolectric.buildActivity((Class<? extends Activity>) monitor, next).setup().get();
		stub.runFor(3000);

		assertFalse(shown.isFinishing());
		assertEquals(2, AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size());
		assertEquals(2, AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id).size());
		MapView osm = find(shown.getWindow().getDecorView(), MapView.class);
		if (osm != null) { // osmdroid is the real library: its overlays can be counted and drawn
			osm.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
			int markers = 0;
			for (Overlay overlay : osm.getOverlays()) {
				markers += overlay instanceof Marker ? 1 : 0;
			}
			assertEquals(2, markers);
		}
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
