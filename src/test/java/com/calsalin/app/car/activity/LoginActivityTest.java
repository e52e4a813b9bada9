/*
 * Drives the login and account screens through StubServerRule. A login either moves on to a
 * monitor, whose Intent stub.runFor returns, or returns null and leaves a toast. Some tests set
 * CarOnlineApp's statics (push registration, server time, map type) before acting and then check
 * the same statics afterwards. One test takes the network away and gives it back. One lays offline
 * map files out on external storage. One checks that switching account makes the old token
 * unusable and records a manual logout.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.framework.util.PrefUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

/** Logging in and out on the login and account screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void rightPasswordOpensTheMapOfTheChosenProviderAndRegistersThePushId() throws Exception {
		// The app is marked registered with a known channel id; after login the server must hold
		// that id for fleet.
		CarOnlineApp.isRegistered = true; // as after an earlier account's login in this run
		CarOnlineApp.gpnsRegId = "channel-9";
		stub.logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);

		assertNotNull(next);
		assertEquals(GMonitorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("fleet", CarOnlineApp.account);
		assertTrue(CarOnlineApp.token.access_token.length() > 0);
		assertEquals("channel-9", stub.server.pushId("fleet"));
	}

	@Test
	public void afterAnOfflineStartOneTapFetchesTheServerTimeAndLogsIn() throws Exception {
		// The server time is zeroed first, so the non-zero check at the end shows it was fetched
		// during this test.
		CarOnlineApp.serverTime = 0L;
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The current network info is kept before it is cleared, so the same object can be put
		// back later.
		NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the screen's start runs offline.
		network.setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		// The network comes back only after the screen is up, so the login tap itself must fetch
		// the time and then log in.
		network.setActiveNetworkInfo(online);
		// Logs in on this screen, which started offline, rather than on a fresh one.
		StubServerRule.logIn(login, "fleet", "fleet888");
		Intent next = stub.runFor(30000);

		assertNotNull(next);
		assertEquals(GMonitorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(CarOnlineApp.serverTime != 0L);
	}

	@Test
	public void onBaiduTheLoginScreenCopiesTheSavedOfflineMapsOfEveryLevel() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		String sdk = "Android/data/com.calsalin.app.car/files/BaiduMapSDKNew/vmp";
		// The empty string, /h and /l make three levels. Each gets a config file and a data file
		// whose text names its level, so a file copied into the wrong level fails the read below.
		for (String level : new String[] { "", "/h", "/l" }) {
			File saved = new File(root, "BaiduMap/vmp" + level);
			saved.mkdirs();
			// The destination directories already exist, so only the copying of the files is under
			// test.
			new File(root, sdk + level).mkdirs();
			Files.writeString(new File(saved, "DVUserdat.cfg").toPath(), "[{\"lp\":\"shenzhen\",\"lv\":1,\"lr\":1}]");
			Files.writeString(new File(saved, "shenzhen.dat").toPath(), "map" + level);
		}
		// Type 1 is set only while the login screen is built, and then set back to 3, the value
		// the other test files also restore.
		CarOnlineApp.getInstance().setMapType(1);
		Robolectric.buildActivity(LoginActivity.class).setup();
		// The copy is taken as done when the config file appears in all three SDK directories,
		// waiting up to 3 s.
		stub.runUntil(() -> new File(root, sdk + "/DVUserdat.cfg").exists() && new File(root, sdk + "/h/DVUserdat.cfg").exists()
				&& new File(root, sdk + "/l/DVUserdat.cfg").exists(), 3000);
		CarOnlineApp.getInstance().setMapType(3);

		for (String level : new String[] { "", "/h", "/l" }) {
			assertEquals("map" + level, Files.readString(new File(root, sdk + level + "/shenzhen.dat").toPath()));
		}
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		stub.logIn("demo", "wrong");

		// It waits for any toast, then allows 500 ms more to confirm that no screen was started.
		assertTrue(stub.runUntil(() -> ShadowToast.shownToastCount() > 0, 30000));
		assertNull(stub.runFor(500));
		// The toast text doubles as the failure message, so a failing run shows what the server
		// answered.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("密码错误"));
	}

	@Test
	public void switchingAccountEndsTheSessionAndOpensTheLoginScreen() throws Exception {
		stub.logIn("fleet", "fleet888");
		assertNotNull(stub.runFor(30000));
		// The token is kept before switching so it can be tried against the server afterwards.
		String token = CarOnlineApp.token.access_token;
		// The account page as the monitors' side-menu head opens it.
		AccountCustomerInfoActivity page = Robolectric.buildActivity(AccountCustomerInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AccountCustomerInfoActivity.class)).setup().get();
		stub.runFor(500);
		page.findViewById(R.id.btn_switch_account).performClick();
		Intent next = stub.runFor(5000);

		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The default is true, so only an extra explicitly set to false passes.
		assertFalse(next.getBooleanExtra("fromBoot", true));
		CarOnlineApi api = new CarOnlineApi(RuntimeEnvironment.getApplication());
		assertTrue("the server still takes the old token",
				stub.runUntil(() -> api.callApi1002(token, "fleet", "fleet").statusCode != 1, 5000));
		assertTrue(PrefUtils.getBoolean("manual_logout", false));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void qqSignInThatNeverSignsInTellsTheUserAndStaysOnTheLoginScreen() throws Exception {
		// The QQ sign-in here never completes. The screen must toast the failure, start no other
		// screen within 1 s and stay open.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		View qq = login.findViewById(R.id.qq_login);
		assertTrue(qq.isShown());
		qq.performClick();

		assertTrue(stub.runUntil(() -> ShadowToast.shownToastCount() > 0, 5000));
		assertEquals("QQ授权登录失败", ShadowToast.getTextOfLatestToast());
		assertNull(stub.runFor(1000));
		assertFalse(login.isFinishing());
	}
}
