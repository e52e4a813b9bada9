/*
 * JUnit rule that, before each test, starts a TrackingServer, routes osmdroid through it and
 * stores its host under CarOnlineApi.HOST_KEY. It also registers a live CarOnlineAppService as the
 * binder that bindService returns, and stops the server after the test. Tests drive screens with
 * logIn and advance time with runUntil and runFor. These alternate real sleeps, for the app's
 * worker threads, with idling the main looper, for its handlers and timers.
 */
package com.calsalin.app.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calsalin.app.car.activity.LoginActivity;

import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.car.service.CarOnlineAppService;
import com.calsalin.stubserver.TrackingServer;

import org.junit.rules.ExternalResource;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server, points the app at it and lets screens bind CarOnlineAppService. */
public class StubServerRule extends ExternalResource {
	public TrackingServer server;

	@Override
	protected void before() {
		// Each test has a server of its own, maybe on a port an earlier one had: no pooled connections.
		System.setProperty("http.keepAlive", "false");
		server = TrackingServer.start(0);
		// osmdroid fetches its tiles through the stand-in server, which has none: no tile leaves this machine.
		Configuration.getInstance().setHttpProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
		Application app = RuntimeEnvironment.getApplication();
		// The host is stored before any activity is built, so every screen created in the test
		// reads server.host() under that key.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CarOnlineApi.HOST_KEY, server.host()).commit();
		// The service is created through Robolectric and its onBind result registered for its
		// component, so bindService from any screen connects to this one instance.
		CarOnlineAppService service = Robolectric.setupService(CarOnlineAppService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarOnlineAppService.class),
				service.onBind(new Intent(app, CarOnlineAppService.class)));
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Types the account and password on a new login screen and taps the login button, as a user does. */
	public void logIn(String account, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The 500 ms run lets the new login screen finish its start-up work before its fields are
		// filled.
		runFor(500);
		logIn(login, account, password);
	}

	/** Types the account and password on the given login screen and taps the login button. */
	public static void logIn(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.et_account)).setText(account);
		((EditText) login.findViewById(R.id.et_pass)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Lets the app's threads and timers run until done is true or about the given time is over. */
	public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// The wait goes in 50 ms steps: each step sleeps so background threads can progress, then
		// advances the main looper's clock by the same 50 ms. done is checked once more after the
		// last step, so a budget of 0 still tests it once.
		for (long waited = 0; waited < millis; waited += 50) {
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return done.getAsBoolean();
	}

	/** Runs the app for about the given time; returns the first activity it starts, if any. */
	public Intent runFor(long millis) throws InterruptedException {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] next = new Intent[1];
		runUntil(() -> {
			// Each poll removes the intent it returns; started intents without a component are
			// dropped, and the first one with a component ends the wait.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				next[0] = started;
			}
			return next[0] != null;
		}, millis);
		return next[0];
	}
}
