package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

/** Logging in on the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void rightPasswordOpensTheMapOfTheChosenProvider() throws Exception {
		stub.logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);

		assertNotNull(next);
		assertEquals(GMonitorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("fleet", CarOnlineApp.account);
		assertTrue(CarOnlineApp.token.access_token.length() > 0);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		stub.logIn("demo", "wrong");

		assertTrue(stub.runUntil(() -> ShadowToast.shownToastCount() > 0, 30000));
		assertNull(stub.runFor(500));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("密码错误"));
	}
}
