/*
 * Runs the boot screen against the stub server and checks which screen it starts. Boot opens login
 * when no account is remembered or after a manual logout, the monitor after an automatic login,
 * and the pattern screen when the lock is on. Every test first empties the account store.
 * remember() then stores one account as login would, so each case depends only on the store and
 * the preferences that test sets.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.AccountInfo;
import com.calsalin.app.framework.util.DesCipher;
import com.calsalin.app.framework.util.PrefUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start: the boot screen logs in with the remembered account, or opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Before
	public void forgetAccounts() {
		for (AccountInfo info : CarOnlineApp.accountStore.getAccounts()) {
			CarOnlineApp.accountStore.removeAccount(info.accountName);
		}
	}

	/** Remembers the account as LoginActivity does, the password encrypted the same way. */
	private void remember(String account, String password) {
		AccountInfo info = new AccountInfo();
		info.accountName = account;
		// The password is stored encrypted with DesCipher, in the form the class comment says
		// LoginActivity writes, so boot has to decrypt it to log in.
		info.password = new DesCipher().encrypt("YOUR_ACCOUNT_CIPHER_KEY", password);
		info.time = "2024-01-01 00:00:00";
		CarOnlineApp.accountStore.addAccount(info);
	}

	private Intent boot() throws Exception {
		Robolectric.buildActivity(BootActivity.class).setup();
		// Runs up to eight seconds of stub time for boot to start its next screen; a null Intent
		// fails the test.
		Intent next = stub.runFor(8000);
		assertNotNull(next);
		return next;
	}

	@Test
	public void withoutARememberedAccountBootOpensTheLoginScreen() throws Exception {
		Intent next = boot();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aRememberedAccountIsLoggedInAndTheMonitorOpens() throws Exception {
		remember("fleet", "fleet888");
		Intent next = boot();
		// The test only requires a class name ending in MonitorActivity, and that name is the
		// failure message.
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("MonitorActivity"));
		assertEquals("fleet", CarOnlineApp.account);
		// A non-empty access token shows boot actually logged in, rather than only opening the
		// screen.
		assertTrue(CarOnlineApp.token.access_token.length() > 0);
	}

	@Test
	public void afterALogoutTheRememberedAccountIsNotLoggedInAgain() throws Exception {
		remember("fleet", "fleet888");
		// PrefUtils is initialised with the application before the flag is written.
		PrefUtils.init(RuntimeEnvironment.getApplication());
		PrefUtils.putBoolean("manual_logout", true); // as the switch-account and exit buttons store it
		Intent next = boot();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aSetPatternLockIsAskedBeforeTheMonitor() throws Exception {
		remember("fleet", "fleet888");
		PrefUtils.init(RuntimeEnvironment.getApplication());
		// With this flag on, boot must start ShowPatternPswdActivity even though the remembered
		// account can log in.
		PrefUtils.putBoolean("pattern_lock_toggle", true);
		Intent next = boot();
		assertEquals(ShowPatternPswdActivity.class.getName(), next.getComponent().getClassName());
	}
}
