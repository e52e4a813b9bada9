/*
 * Checks the About screen's version label, and its new-version label once a login through the stub
 * server has set CarOnlineApp.updateInfo. The second test has to go through boot, then login, then
 * a wait, because the About screen reads the update result that the login leaves behind.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import android.content.Intent;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About: the app's version, and whether the server has a newer one. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void theAppsVersionIsShown() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("V2.0.1", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void theVersionCheckFindsNoNewerVersion() throws Exception {
		// Emptying the accounts table stops boot from logging in with a remembered account, so
		// boot leads to the login screen, and runFor returns the Intent used to build it.
		CarOnlineApp.accountStore.getWritableDatabase().delete("accounts", null, null);
		Robolectric.buildActivity(BootActivity.class).setup();
		Intent login = stub.runFor(20000);
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		// Without this wait, the About screen could be built before updateInfo is set, and the
		// label would not reflect the check.
		stub.runUntil(() -> CarOnlineApp.updateInfo != null, 20000);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(about.getString(R.string.new_version_text), ((TextView) about.findViewById(R.id.new_version)).getText().toString());
	}
}
