/*
 * Watches the accelerometer and reports a shake to a listener once enough fast readings arrive
 * close together. start registers at the fastest sensor rate and stop unregisters. Between them,
 * onSensorChanged samples at most every 100 ms, counts samples whose summed-axis change is fast
 * enough, and resets the count after a 500 ms gap. After three such samples it fires the listener
 * at most once per second, vibrating first when setVibrateEnabled(true) was called.
 */
package com.calsalin.app.framework.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

public class ShakeDetector implements SensorEventListener {
	private static final int SHAKE_WINDOW_MS = 500;
	private static final int MIN_SAMPLE_INTERVAL_MS = 100;
	private static final int SHAKE_THRESHOLD = 2000;
	private static final int SHAKE_COUNT_REQUIRED = 3;
	private static final int VIBRATE_COOLDOWN_MS = 1000;
	private static final String LOG_TAG = "ShakeHelper";

	private SensorManager sensorManager;
	private int shakeCount = 0;
	private long lastShakeTime;
	private long lastSampleTime;
	/**
	 * The first sample is compared against a sum of -3. lastSampleTime starts at 0, so the first
	 * event always passes the interval check.
	 */
	private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
	private ShakeListener listener;
	private boolean vibrateEnabled;
	private Vibrator vibrator;
	private long lastVibrateTime;
	/**
	 * Android pattern: wait 200 ms, vibrate 150, pause 200, vibrate 100.
	 */
	private long[] vibratePattern = new long[] { 200, 150, 200, 100 };

	private Context context;

	public interface ShakeListener {
		public void onShake();
	}

	public ShakeDetector(Context context) {
		this.context = context;
		sensorManager = (SensorManager) this.context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setVibrateEnabled(boolean value) {
		vibrateEnabled = value;

		// The Vibrator is fetched only when enabling. Disabling keeps it, and the flag alone gates
		// its use.
		if (vibrator == null && vibrateEnabled)
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void setListener(ShakeListener l) {
		listener = l;
	}

	public void start() {
		if (sensorManager != null) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		if (se.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		long now = System.currentTimeMillis();

		if (now - lastShakeTime > SHAKE_WINDOW_MS) {
			shakeCount = 0;
		}

		if ((now - lastSampleTime) > MIN_SAMPLE_INTERVAL_MS) {
			long diff = now - lastSampleTime;
			float curX = se.values[0];
			float curY = se.values[1];
			float curZ = se.values[2];

			// This is the change in the sum of the three axes per millisecond, scaled by 10000.
			// For example, a sum change of 25 over 120 ms gives 25 / 120 * 10000 ≈ 2083, which is
			// above the 2000 threshold.
			float speed = Math.abs(curX + curY + curZ - lastX - lastY - lastZ)
					/ diff * 10000;
			if (speed > SHAKE_THRESHOLD) {
				if (++shakeCount >= SHAKE_COUNT_REQUIRED) {
					// During the 1000 ms cooldown the count is not reset. Unless a 500 ms gap
					// clears it, the next fast sample after the cooldown fires at once.
					if (now - lastVibrateTime > VIBRATE_COOLDOWN_MS) {
						shakeCount = 0;
						lastVibrateTime = now;
						// Without a listener nothing vibrates, yet the count and cooldown still
						// reset.
						if (listener != null) {
							if (vibrateEnabled && vibrator != null) {
								vibrator.vibrate(vibratePattern, -1);
							}
							listener.onShake();
						}
					}
				}
				// Only fast samples refresh this, so the count survives slower samples as long as
				// fast ones come within 500 ms of each other.
				lastShakeTime = now;
			}
			lastSampleTime = now;
			lastX = se.values[0];
			lastY = se.values[1];
			lastZ = se.values[2];
		}
	}
}
