package com.calsalin.app.car.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Street panorama (job 19): the panorama of a moving car opens at its place and shows the address. */
@RunWith(RobolectricTestRunner.class)
public class BPanoramaActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void thePanoramaFollowsTheCarAndShowsItsAddress() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText("demo_ns");
		((EditText) login.findViewById(R.id.et_pass)).setText("ns2024");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(stub.runFor(10000));

		// as the track tab's panorama button does
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BPanoramaActivity.class);
		intent.putExtra("device", AppUtils.devicesByImei.get("868120201000011"));
		BPanoramaActivity panorama = Robolectric.buildActivity(BPanoramaActivity.class, intent).setup().get();
		stub.runFor(3000);

		String address = ((TextView) panorama.findViewById(R.id.address_tv)).getText().toString();
		assertTrue(address, address.startsWith("广东省深圳市南山区"));
	}
}
