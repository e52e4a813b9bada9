package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The monitor uploads the app's log when the server's policy asks for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LogUploadTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void theLogIsUploadedWhenTheServerAsksForIt() throws Exception {
		stub.server.setLogPolicy(true, false);
		stub.logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);
		assertEquals(BMonitorActivity.class.getName(), next.getComponent().getClassName());

		Robolectric.buildActivity(BMonitorActivity.class, next).setup();

		assertTrue(stub.runUntil(() -> !stub.server.uploadedLogs().isEmpty(), 30000));
		assertTrue(stub.server.uploadedLogs().get(0).contains("fleet"));
	}
}
