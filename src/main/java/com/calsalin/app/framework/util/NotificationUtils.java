/*
 * Posts a sound-only notification with the launcher icon under a random id and, depending on the
 * device ringer mode and ringer vibrate setting, starts a one-shot vibration through a shared
 * static Vibrator. showNotification must run first because it is what fills that field, and
 * cancelVibration later stops whatever vibration it started.
 */
package com.calsalin.app.framework.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import java.util.Random;

public class NotificationUtils {
	/**
	 * Shared between calls and null until showNotification runs, so cancelVibration does nothing
	 * before then.
	 */
	static Vibrator vibrator;

	public static int showNotification(Context ctx) {
		NotificationManager noman = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		vibrator = (Vibrator) ctx
				.getSystemService(Context.VIBRATOR_SERVICE);
		Notification note = new Notification();
		note.icon = com.calsalin.app.car.R.drawable.ic_launcher;
		note.defaults = Notification.DEFAULT_SOUND;
		// Needs vibrator assigned above, because every vibrating branch of the ringer-mode check
		// calls it directly.
		configureForRingerMode(ctx);
		Random rand = new Random(System.currentTimeMillis());
		// The generator is seeded with the clock, so the id falls in [0, Integer.MAX_VALUE). It is
		// returned so the caller can refer to this notification later. Two calls in the same
		// millisecond get the same id, and the second replaces the first.
		int id = rand.nextInt(Integer.MAX_VALUE);
		noman.notify(id, note);
		return id;
	}

	public static void cancelVibration() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	private static void configureForRingerMode(Context ctx) {
		AudioManager audman = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		Notification note = new Notification();

		// Silent mode never vibrates. Vibrate mode, and normal mode with any ringer vibrate
		// setting except off, play {500, 1000}: wait 500 ms, then vibrate 1000 ms. With repeat
		// index -1 this plays once.
		switch (audman.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			note.sound = null;
			note.vibrate = null;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			note.sound = null;
			note.defaults |= Notification.DEFAULT_VIBRATE;
			vibrator.vibrate(new long[] { 500, 1000 }, -1);
			break;
		case AudioManager.RINGER_MODE_NORMAL: {
			int vibrateSetting = audman
					.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			if (vibrateSetting == AudioManager.VIBRATE_SETTING_OFF) {
				note.vibrate = null;
			} else if (vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
				note.vibrate = null;
				vibrator.vibrate(new long[] { 500, 1000 }, -1);
			} else {
				note.defaults |= Notification.DEFAULT_VIBRATE;
				vibrator.vibrate(new long[] { 500, 1000 }, -1);
			}
			note.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
			break;
		}

	}

}
