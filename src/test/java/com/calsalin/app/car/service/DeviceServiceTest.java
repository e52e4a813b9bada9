/*
 * Starts the tracking server on a free port, points the API host preference at it and binds
 * DeviceService to a CarOnlineAppService built by Robolectric. Results come back to this class as
 * the FenceCallback. Each request returns an id at once, and its answer arrives later on the main
 * looper, so await idles that looper until the answer for that id appears. In setUp the host is
 * written before the service is created, and the bind answer is registered before start() binds.
 */
package com.calsalin.app.car.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.framework.app.Result;
import com.calsalin.stubserver.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** Screens' requests through DeviceService and CarOnlineAppService to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest implements DeviceService.FenceCallback {
	private TrackingServer server;
	private DeviceService deviceService;
	private boolean ready;
	/**
	 * Results keyed by the request id that each DeviceService call returns; a second answer for
	 * the same id replaces the first.
	 */
	private final HashMap<Integer, Result> results = new HashMap<Integer, Result>();

	@Before
	public void setUp() {
		// Port 0 lets the server choose a free port; host() gives the address that is actually in
		// use.
		server = TrackingServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CarOnlineApi.HOST_KEY, server.host()).commit();
		CarOnlineAppService service = Robolectric.setupService(CarOnlineAppService.class);
		// Robolectric answers bindService for this component with the service's own binder, so
		// calls reach the service in the same process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarOnlineAppService.class),
				service.onBind(new Intent(app, CarOnlineAppService.class)));
		deviceService = new DeviceService(app, this);
		deviceService.start();
		// Delivers the queued bind callback so that onServiceReady has run before any test asserts
		// ready.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		deviceService.stop();
		server.stop();
	}

	@Override
	public void onServiceReady() {
		ready = true;
	}

	@Override
	public void onResult(int requestId, Result result) {
		results.put(requestId, result);
	}

	private Result await(int requestId) throws InterruptedException {
		// Up to 200 rounds of 20 ms, about four seconds in all. Each round sleeps so the network
		// side can answer, then idles the main looper to deliver the callback.
		for (int i = 0; i < 200 && !results.containsKey(requestId); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Result result = results.get(requestId);
		assertNotNull("no answer for request " + requestId, result);
		return result;
	}

	@Test
	public void loginThenDeviceStatesComeBackThroughTheCallback() throws Exception {
		assertTrue(ready);
		Result login = await(deviceService.login("demo", "123456", "account", "gpns", System.currentTimeMillis()));
		assertEquals(1, login.statusCode);
		assertEquals(1001, login.apiCode);
		Token token = (Token) login.mResult;
		assertFalse(token.access_token.isEmpty());

		Result states = await(deviceService.requestDeviceStates("demo", "demo", token.access_token, 1));
		assertEquals(1, states.statusCode);
		assertEquals(1005, states.apiCode);
		@SuppressWarnings("unchecked")
		ArrayList<DeviceState> list = (ArrayList<DeviceState>) states.mResult;
		assertFalse(list.isEmpty());
		assertNotNull(list.get(0).imei);
	}

	@Test
	public void requestsWithoutASessionAreSessionErrors() throws Exception {
		// Uses a token the server never issued; any statusCode below -10 passes, which keeps it
		// apart from the -10 expected for an unreachable server.
		Result states = await(deviceService.requestDeviceStates("demo", "demo", "no-such-token", 1));
		assertTrue(states.statusCode < -10);
	}

	@Test
	public void anUnreachableServerIsANetworkError() throws Exception {
		// The server is stopped before the request, so the connection cannot be made.
		server.stop();
		Result login = await(deviceService.login("demo", "123456", "account", "gpns", 0));
		assertEquals(-10, login.statusCode);
	}
}
