package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

/** Logging in on the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private void logIn(String account, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText(account);
		((EditText) login.findViewById(R.id.et_pass)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void rightPasswordOpensTheMapOfTheChosenProvider() throws Exception {
		logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);

		assertNotNull(next);
		assertEquals(GMonitorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("fleet", CarOnlineApp.account);
		assertTrue(CarOnlineApp.token.access_token.length() > 0);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		logIn("demo", "wrong");

		assertTrue(stub.runUntil(() -> ShadowToast.shownToastCount() > 0, 30000));
		assertNull(stub.runFor(500));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("密码错误"));
	}
}
