package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

/** Geo-fences (job 6): a circle fence turned on and resized on the Baidu fence screen is stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class BFenceActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private BFenceActivity openFence() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BFenceActivity.class);
		// as the device settings tab does; the stopped car has a 500 m fence that is off
		intent.putExtra("IMEI", AppUtils.devicesByImei.get("868120201000029"));
		BFenceActivity fence = Robolectric.buildActivity(BFenceActivity.class, intent).setup().get();
		stub.runFor(2000);
		return fence;
	}

	@Test
	public void aFenceTurnedOnAndResizedIsStoredAndReadBack() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText("demo_ns");
		((EditText) login.findViewById(R.id.et_pass)).setText("ns2024");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(stub.runFor(10000));

		BFenceActivity screen = openFence();
		TextView range = screen.findViewById(R.id.tv_range);
		assertEquals("Fence radius: 500 m", range.getText().toString());
		assertFalse(screen.findViewById(R.id.btn_set_fence).isEnabled());

		screen.findViewById(R.id.ibtn_switch).performClick();
		stub.runFor(1000);
		assertEquals("Fence on", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.btn_set_fence).isEnabled());

		screen.findViewById(R.id.increaseBtn).performClick();
		stub.runFor(1000);
		assertEquals("Fence radius: 600 m", range.getText().toString());
		screen.findViewById(R.id.btn_set_fence).performClick();
		stub.runFor(1500);
		assertEquals("Fence set", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		BFenceActivity again = openFence();
		assertEquals("Fence radius: 600 m", ((TextView) again.findViewById(R.id.tv_range)).getText().toString());
		assertTrue(again.findViewById(R.id.btn_set_fence).isEnabled());
	}
}
