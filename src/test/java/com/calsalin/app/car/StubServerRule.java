package com.calsalin.app.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.car.service.CarOnlineAppService;
import com.calsalin.stubserver.TrackingServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the stand-in server, points the app at it and lets screens bind CarOnlineAppService. */
public class StubServerRule extends ExternalResource {
	public TrackingServer server;

	@Override
	protected void before() {
		server = TrackingServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CarOnlineApi.HOST_KEY, server.host()).commit();
		CarOnlineAppService service = Robolectric.setupService(CarOnlineAppService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarOnlineAppService.class),
				service.onBind(new Intent(app, CarOnlineAppService.class)));
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Lets the app's threads and timers run for about the given time; returns the next activity started. */
	public Intent runFor(long millis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (long waited = 0; waited < millis; waited += 50) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				return next;
			}
		}
		return null;
	}
}
