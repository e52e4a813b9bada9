package com.calsalin.app.car.fragment.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.activity.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Track (job 5): a device's history over a chosen range played back, and the car followed live. */
@RunWith(RobolectricTestRunner.class)
public class BMapTrackTest {
	private static final String RUNNING_CAR = "868120201000011";

	@Rule
	public StubServerRule stub = new StubServerRule();

	private BMapMainActivityFragment openTab(int tab) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText("demo_ns");
		((EditText) login.findViewById(R.id.et_pass)).setText("ns2024");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(stub.runFor(10000));
		// as the monitor's device menu does
		AppUtils.currentDevice = AppUtils.devicesByImei.get(RUNNING_CAR);
		CarOnlineApp.startTab = tab;
		BMapMainActivityFragment host = Robolectric.buildActivity(BMapMainActivityFragment.class).setup().get();
		stub.runFor(1000);
		return host;
	}

	private void pick(BMapMainActivityFragment host, int viewId, Calendar at) {
		host.findViewById(viewId).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theChosenRangeIsShownAndPlayedBack() throws Exception {
		BMapMainActivityFragment host = openTab(2);
		Calendar end = Calendar.getInstance();
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		end.add(Calendar.MINUTE, -1);
		Calendar start = (Calendar) end.clone();
		start.add(Calendar.MINUTE, -60);
		pick(host, R.id.history_start, start);
		pick(host, R.id.history_end, end);
		host.findViewById(R.id.history_query).performClick();
		final SeekBar seek = host.findViewById(R.id.history_seek);
		stub.runUntil(() -> seek.getMax() > 0, 20000);

		String shown = ShadowToast.getTextOfLatestToast();
		assertTrue(shown, shown.matches("\\d+ points, 0 stops"));
		int points = Integer.parseInt(shown.substring(0, shown.indexOf(' ')));
		assertTrue(points > 10);
		assertEquals(points - 1, seek.getMax());

		TextView info = host.findViewById(R.id.history_point_info);
		String first = info.getText().toString();
		host.findViewById(R.id.history_play).performClick();
		stub.runFor(3000);
		assertTrue(seek.getProgress() >= 3);
		assertNotEquals(first, info.getText().toString());
	}

	@Test
	public void theTrackTabFollowsTheCarAtTheChosenInterval() throws Exception {
		BMapMainActivityFragment host = openTab(1);
		MapView map = host.findViewById(R.id.map_view);
		LatLng before = map.getMap().getMapStatus().target;

		host.findViewById(R.id.dropdown).performClick();
		AlertDialog intervals = (AlertDialog) ShadowDialog.getLatestDialog();
		intervals.getListView().performItemClick(null, 1, 1);
		stub.runFor(CarOnlineApp.trackInterval * 1000L + 3000);

		LatLng now = map.getMap().getMapStatus().target;
		assertNotEquals(before.latitude, now.latitude, 1e-6);
		assertEquals(AppUtils.currentDevice.state.lat, now.latitude, 1e-6);
		assertEquals(AppUtils.currentDevice.state.lng, now.longitude, 1e-6);
	}
}
