/*
 * Runs the same geo-fence scenarios once per map type, each pairing a setMapType value with the
 * fence activity for that type. Each test sets the app-wide map type, logs in through the stub
 * server rule, and opens the screen with the device extra the settings tabs pass. stub.runFor then
 * gives the app's background work time to run. Results are checked on screen (radius label, set
 * button state, toasts) and also by reading the fence back through callApi1008 with the current
 * token. If the way the screen saves a fence changes, that call's answer must still match.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.service.CarOnlineApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** Geo-fences: a circle fence turned on and resized on each provider's fence screen is stored and read back. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FenceActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private final int mapType;
	private final Class<? extends Activity> screen;

	public FenceActivityTest(int mapType, Class<? extends Activity> screen) {
		this.mapType = mapType;
		this.screen = screen;
	}

	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		// The number is what setMapType receives and what the test name shows; the class is the
		// fence screen the settings tabs open for that type.
		return Arrays.asList(new Object[][] { { 1, BFenceActivity.class }, { 2, OMapFenceActivity.class },
				{ 3, GFenceActivity.class }, { 4, AMapFenceActivity.class }, { 5, TFenceActivity.class } });
	}

	private Activity openFence() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// the extra the device settings tabs pass; the stopped car has a 500 m fence that is off
		intent.putExtra("IMEI", AppUtils.devicesByImei.get("868120201000029"));
		Activity fence = Robolectric.buildActivity(screen, intent).setup().get();
		// Two seconds of stub time let the screen load the device's stored fence before anything
		// is read.
		stub.runFor(2000);
		return fence;
	}

	@Test
	public void aFenceTurnedOnAndResizedIsStoredAndReadBack() throws Exception {
		// The map type is shared app state, so it is set first and everything after runs under
		// this parameter's provider.
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));

		Activity fence = openFence();
		TextView range = fence.findViewById(R.id.tv_range);
		// The stored fence is off, so the set button starts disabled; it only becomes usable after
		// the switch is turned on.
		assertEquals("Fence radius: 500 m", range.getText().toString());
		assertFalse(fence.findViewById(R.id.btn_set_fence).isEnabled());

		fence.findViewById(R.id.ibtn_switch).performClick();
		stub.runFor(1000);
		assertEquals("Fence on", ShadowToast.getTextOfLatestToast());
		assertTrue(fence.findViewById(R.id.btn_set_fence).isEnabled());

		// One tap on increase takes the radius from 500 to 600 m, so one step adds 100 m here.
		fence.findViewById(R.id.increaseBtn).performClick();
		stub.runFor(1000);
		assertEquals("Fence radius: 600 m", range.getText().toString());
		fence.findViewById(R.id.btn_set_fence).performClick();
		stub.runFor(1500);
		assertEquals("Fence set", ShadowToast.getTextOfLatestToast());
		// A successful set also closes the screen.
		assertTrue(fence.isFinishing());
		// stored round the car, which the screen centres on
		Fence stored = (Fence) new CarOnlineApi(fence).callApi1008(CarOnlineApp.token.access_token, "868120201000029",
				CarOnlineApp.account, String.valueOf(mapType)).mResult;
		// The tolerance is 1e-4 degrees, about 11 m of latitude.
		assertEquals(22.4835, stored.lat, 1e-4);
		assertEquals(113.915, stored.lng, 1e-4);
		assertEquals(600, stored.radius);

		// Reopening reads the stored fence again, so the 600 m label and the enabled button show
		// that both the on state and the size were saved.
		Activity again = openFence();
		assertEquals("Fence radius: 600 m", ((TextView) again.findViewById(R.id.tv_range)).getText().toString());
		assertTrue(again.findViewById(R.id.btn_set_fence).isEnabled());
	}

	@Test
	public void theSwitchOfACarWithNoFenceStaysUsable() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("fleet", "fleet888");
		assertNotNull(stub.runFor(5000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("IMEI", AppUtils.devicesByImei.get("868120201000078")); // no fence stored
		Activity fence = Robolectric.buildActivity(screen, intent).setup().get();
		stub.runFor(2000);

		fence.findViewById(R.id.ibtn_switch).performClick();
		stub.runFor(500);
		assertTrue(fence.findViewById(R.id.ibtn_switch).isEnabled());
	}

	@Test
	public void aFenceIsStoredWhereTheMapIsDraggedTo() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		Activity fence = openFence();
		fence.findViewById(R.id.ibtn_switch).performClick();
		stub.runFor(1000);

		// a finger drags the map up and left: the fence, under the fixed pin, goes south-east of the car
		View map = fence.findViewById(R.id.map_view);
		// The drag starts at the view's centre, under the fixed pin.
		float x = map.getWidth() / 2f;
		float y = map.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// There are ten moves 20 ms apart, each 10 px further left and up, so the finger ends 100
		// px from where it started on both axes.
		for (int i = 1; i <= 10; i++) {
			map.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x - i * 10, y - i * 10, 0));
		}
		// The up event, 220 ms after down at the last move's point, ends the gesture.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x - 100, y - 100, 0));
		stub.runFor(1000);
		fence.findViewById(R.id.btn_set_fence).performClick();
		stub.runFor(1500);
		assertEquals("Fence set", ShadowToast.getTextOfLatestToast());
		Fence stored = (Fence) new CarOnlineApi(fence).callApi1008(CarOnlineApp.token.access_token, "868120201000029",
				CarOnlineApp.account, String.valueOf(mapType)).mResult;
		// Only the direction is checked: south of the car and east of it, each by more than the
		// 1e-4 tolerance, because the pixel-to-degree scale depends on the provider's map.
		assertTrue(stored.lat < 22.4835 - 1e-4);
		assertTrue(stored.lng > 113.915 + 1e-4);
	}
}
