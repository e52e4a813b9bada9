package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** After login the map monitor opens and shows the account's vehicles with their states. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void theMonitorShowsTheAccountsVehicles() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText("fleet");
		((EditText) login.findViewById(R.id.et_pass)).setText("fleet888");
		login.findViewById(R.id.btn_login).performClick();
		Intent next = stub.runFor(30000);
		assertNotNull(next);

		@SuppressWarnings("unchecked")
		Activity monitor = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		stub.runFor(3000);

		assertFalse(monitor.isFinishing());
		assertEquals(2, AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size());
		assertEquals(2, AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id).size());
	}
}
