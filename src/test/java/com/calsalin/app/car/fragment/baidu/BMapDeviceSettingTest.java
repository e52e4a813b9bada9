package com.calsalin.app.car.fragment.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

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

/** Device settings (job 8): overspeed turned on with a speed is stored by the server. */
@RunWith(RobolectricTestRunner.class)
public class BMapDeviceSettingTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private BMapMainActivityFragment openSettings() throws Exception {
		BMapMainActivityFragment host = Robolectric.buildActivity(BMapMainActivityFragment.class).setup().get();
		stub.runFor(2000);
		return host;
	}

	@Test
	public void overspeedTurnedOnWithASpeedIsStoredAndReadBack() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText("demo_ns");
		((EditText) login.findViewById(R.id.et_pass)).setText("ns2024");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(stub.runFor(10000));
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000029"); // stopped car, overspeed off
		CarOnlineApp.startTab = 3;

		BMapMainActivityFragment host = openSettings();
		ToggleButton toggle = host.findViewById(R.id.toggleOverspeed);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_max_speed)).setText("90");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stub.runFor(2000);
		assertEquals("90km/h", ((TextView) host.findViewById(R.id.subtv_overspeed)).getText().toString());

		BMapMainActivityFragment again = openSettings();
		assertTrue(((ToggleButton) again.findViewById(R.id.toggleOverspeed)).isChecked());
		assertEquals("90km/h", ((TextView) again.findViewById(R.id.subtv_overspeed)).getText().toString());
	}
}
