/*
 * Robolectric tests of what CarOnlineApp resolves at start, checked through its statics, its
 * getters and the two preference stores it writes. shared opens the same multi-process preference
 * file the app reads. The tests cover the defaults stored by a fresh English start, stored values
 * winning when onCreate runs again, and the defaults under a zh-rCN locale.
 */
package com.calsalin.app.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import com.calsalin.app.car.appWidget.MultiprocessSharedPreferences;
import com.calsalin.app.framework.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the Application resolves at start: map provider, language and the refresh intervals. */
@RunWith(RobolectricTestRunner.class)
public class CarOnlineAppTest {

	private static SharedPreferences shared(Context context) {
		return MultiprocessSharedPreferences.getSharedPreferences(context, "multi_process_property_file", Context.MODE_PRIVATE);
	}

	@Test
	public void firstEnglishStartUsesGoogleAndStoresTheDefaults() {
		// Robolectric has already created the Application and run its onCreate before the test
		// body, so the start-up values can be read at once.
		CarOnlineApp app = (CarOnlineApp) RuntimeEnvironment.getApplication();

		assertSame(app, CarOnlineApp.getInstance());
		assertEquals("en", CarOnlineApp.language);
		assertEquals("GOOGLE", CarOnlineApp.getMapProvider());
		assertEquals(3, CarOnlineApp.getMapType());
		assertEquals(10, CarOnlineApp.monitorIntervalSeconds);
		assertEquals("10", shared(app).getString("key_list_preference_monitor_interval", null));
		assertEquals("3", shared(app).getString("key_list_preference_map", null));
		assertEquals(1, PrefUtils.getInt("monitorPreferenceChoosed", -1));
		assertEquals(2, PrefUtils.getInt("mapPreferenceChoosed", -1));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void storedChoicesWinOnTheNextStart() {
		CarOnlineApp app = (CarOnlineApp) RuntimeEnvironment.getApplication();
		shared(app).edit().putString("key_list_preference_map", "4")
				.putString("key_list_preference_monitor_interval", "30")
				.putString("key_list_preference_lang", "2").commit();
		PrefUtils.putString("key_list_preference_track_interval", "20");

		// onCreate is run a second time by hand so that it reads the values written above; the
		// first run happened before they existed.
		app.onCreate();

		// The stored language choice "2" outweighs the zh-rCN locale, which on its own gives
		// zh-CN, as the last test shows.
		assertEquals("zh-TW", CarOnlineApp.language);
		assertEquals("AMAP", CarOnlineApp.getMapProvider());
		assertEquals(30, CarOnlineApp.monitorIntervalSeconds);
		assertEquals(20, CarOnlineApp.trackIntervalSeconds);
		assertEquals(3, PrefUtils.getInt("monitorPreferenceChoosed", -1));
		assertEquals(1, PrefUtils.getInt("langPreferenceChoosed", -1));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseStartWithoutAChoiceIsBaidu() {
		assertEquals("zh-CN", CarOnlineApp.language);
		assertEquals("BAIDU", CarOnlineApp.getMapProvider());
		assertEquals(1, CarOnlineApp.getMapType());
	}
}
