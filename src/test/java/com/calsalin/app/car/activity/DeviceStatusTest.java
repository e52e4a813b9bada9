/*
 * Logs in as fleet, sets AppUtils.currentDevice to one device, and opens the message tab host,
 * which shows that device. It checks the name, address, open date and expiry date. It then taps
 * the device info view and expects the alarm categories screen for that device's IMEI.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.tbhost.TabHostMsgActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The status page of a device chosen after login: name, address, dates and the link to its alarms. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void showsTheDeviceWithItsAddressAndDatesAndLinksToItsAlarms() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The dates are compared as displayed text, so the default time zone is fixed to
		// Asia/Shanghai first. The finally block restores the previous zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			stub.logIn("fleet", "fleet888");
			assertNotNull(stub.runFor(5000));
			// Nothing is passed to the tab host, so the device it shows has to be set in AppUtils
			// before it is built.
			AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000078");

			TabHostMsgActivity page = Robolectric.buildActivity(TabHostMsgActivity.class).setup().get();
			stub.runFor(2000);

			assertEquals("粤B·8S47H", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
			assertEquals("广东省深圳市南山区前海大道前海湾附近38米", ((TextView) page.findViewById(R.id.pop_address)).getText().toString());
			assertEquals("2024-01-01 08:00:00", ((TextView) page.findViewById(R.id.open_date)).getText().toString());
			assertEquals("2030-01-01 00:00:00", ((TextView) page.findViewById(R.id.expiry_date)).getText().toString());

			page.findViewById(R.id.currentDeviceInfoView).performClick();
			Intent alarms = stub.runFor(500);
			assertEquals(AlarmCategoryListActivity.class.getName(), alarms.getComponent().getClassName());
			assertEquals("868120201000078", alarms.getStringExtra("IMEI"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
