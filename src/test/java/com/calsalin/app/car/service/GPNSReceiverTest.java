/*
 * Sends push broadcasts to the app and checks their effects. A channel-id broadcast, sent while
 * the app's static state looks logged in, must end with the id in shared preferences and
 * registered on the server for the bound account. A notification-opened broadcast must start
 * FilterActivity carrying the push message.
 */
package com.calsalin.app.car.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.activity.FilterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: a new channel id is kept and registered for the logged-in account; an opened alarm notification opens the app. */
@RunWith(RobolectricTestRunner.class)
public class GPNSReceiverTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private static Intent push(String action) {
		Application app = RuntimeEnvironment.getApplication();
		// Setting the package and adding the package name as a category limits delivery to this
		// app's receiver.
		return new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
	}

	@Test
	public void aNewChannelIdIsKeptAndRegisteredForTheLoggedInAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The static fields make the app look logged in but not registered, so the receiver
		// registers the new id with these credentials.
		CarOnlineApp.isLoggedIn = true;
		CarOnlineApp.isRegistered = false;
		CarOnlineApp.bindAccount = "fleet";
		CarOnlineApp.bindPassword = "fleet888";
		CarOnlineApp.serverTime = System.currentTimeMillis();

		app.sendBroadcast(push("com.garroria.gpns.intent.CHANNEL_ID").putExtra("channelId", "channel-42"));

		// Polls until the registration flag flips, waiting up to 20 seconds.
		assertTrue(stub.runUntil(() -> CarOnlineApp.isRegistered, 20000));
		assertEquals("channel-42", app.getSharedPreferences("GPNS_REG_ID", 0).getString("GPNS_REG_ID", null));
		assertEquals("channel-42", stub.server.pushId("fleet"));
	}

	@Test
	public void anOpenedAlarmNotificationOpensTheAlarmScreens() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(
				push("com.garroria.gpns.intent.NOTIFICATION_OPENED").putExtra("gnpsPushMsg", "{}").putExtra("content", "超速报警"));

		Intent next = stub.runFor(5000);
		assertNotNull(next);
		assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
		// The push message arrives under gnpsPushMsg and is passed on under the key gnps_msg.
		assertEquals("{}", next.getStringExtra("gnps_msg"));
	}
}
