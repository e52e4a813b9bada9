/*
 * Checks that choices made in the settings screen and its alarm sub-screen are saved and read back
 * by the application's start-up code. The usual pattern is to pick a value with choose(), confirm
 * any restart dialog, then call app.onCreate(). That runs start-up again in this process, and the
 * test asserts on CarOnlineApp's statics and on a freshly built screen. Dialogs are reached
 * through ShadowAlertDialog's latest dialog, and the main looper is idled by hand so each helper
 * leaves no posted work behind. Tests that change the map type set it back to 3 at the end because
 * it is shared across tests.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.fragment.omap.OMapMainActivityFragment;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** Settings: what the user chooses here is kept, and the next start of the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * The application Robolectric created. It is used to read started Intents and to run onCreate
	 * again.
	 */
	private final CarOnlineApp app = (CarOnlineApp) RuntimeEnvironment.getApplication();

	@Test
	public void aChosenMapProviderIsUsedByTheRestartAndTheNextStart() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Item 3 of the map list is the AMAP provider, as the asserts below read.
		choose(settings, R.id.rl_setting_usemap, 3);
		confirm();

		// Confirming the map change starts BootActivity, the app's restart.
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(BootActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals("AMAP", CarOnlineApp.getMapProvider()); // the restart in this process
		// A second onCreate acts as the next start, so the provider has to come back from saved
		// settings and not only from memory.
		app.onCreate();
		assertEquals("AMAP", CarOnlineApp.getMapProvider());
	}

	@Test
	public void onBaiduTheOfflineMapRowOpensTheBaiduOfflineMaps() {
		// The type is 1 only while the screen is built. The row must still open
		// OfflineBMapActivity after the type is reset to 3, so the choice is fixed when the screen
		// is built.
		CarOnlineApp.getInstance().setMapType(1);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CarOnlineApp.getInstance().setMapType(3);
		View offline = settings.findViewById(R.id.rl_setting_offlinemap);
		assertEquals(View.VISIBLE, offline.getVisibility());
		offline.performClick();
		assertEquals(OfflineBMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshIntervalsAndPushAreKeptForTheNextStart() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Item 3 of the monitor list is 30 s and item 2 of the track list is 20 s, as the labels
		// below show.
		choose(settings, R.id.rl_setting_monitorinterval, 3);
		choose(settings, R.id.rl_trackinterval, 2);
		assertEquals("30 s", text(settings, R.id.subtv_monitorinterval));
		assertEquals("20 s", text(settings, R.id.subtv_trackinterval));
		settings.findViewById(R.id.rl_alarm_setting).performClick();
		Intent alarms = shadowOf(app).getNextStartedActivity();
		// One tap on the push row turns alarm push off, which the last check expects after a
		// restart.
		Robolectric.buildActivity(AlarmSettingActivity.class, alarms).setup().get().findViewById(R.id.rl_alarm_push).performClick();

		app.onCreate();
		assertEquals(30, CarOnlineApp.monitorIntervalSeconds); // the monitors' countdown
		assertEquals(20, CarOnlineApp.trackInterval); // the track screens' countdown
		// Both track fields must hold the same 20.
		assertEquals(20, CarOnlineApp.trackIntervalSeconds);
		// A new screen must show the saved intervals in its labels.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("30 s", text(settings, R.id.subtv_monitorinterval));
		assertEquals("20 s", text(settings, R.id.subtv_trackinterval));
		// The screen is built from the same Intent the alarm row started, so it reads the saved
		// push setting.
		ToggleButton push = Robolectric.buildActivity(AlarmSettingActivity.class, alarms).setup().get().findViewById(R.id.toggleAlarmPush);
		assertFalse(push.isChecked());
	}

	@Test
	public void aChosenLanguageIsAppliedFromTheNextStart() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// There is no locale qualifier here, so the screen starts in English.
		assertEquals("Settings", text(settings, R.id.title_text));
		// Item 0 is simplified Chinese. Confirming it leads to LoginActivity, not to BootActivity.
		choose(settings, R.id.rl_setting_chooselang, 0);
		confirm();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		app.onCreate();
		// The choice is kept as zh-CN, and a new screen's title and language label come out in
		// that language.
		assertEquals("zh-CN", CarOnlineApp.language);
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("设置", text(settings, R.id.title_text));
		assertEquals("简体中文", text(settings, R.id.subtv_chooseLang));

		choose(settings, R.id.rl_setting_chooselang, 1); // 繁體中文（台灣）
		confirm();
		app.onCreate();
		assertEquals("zh-TW", CarOnlineApp.language);
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("設定", text(settings, R.id.title_text));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void withEnglishChosenTheSettingsLabelsAreEnglish() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// label() reads the row's left text, which is Chinese first because of the zh-rCN
		// qualifier.
		assertEquals("监控刷新间隔", label(settings, R.id.rl_setting_monitorinterval));
		choose(settings, R.id.rl_setting_chooselang, 3); // English
		confirm();
		// After the restart, the English choice wins over the zh-rCN device locale.
		app.onCreate();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("Monitor refresh interval", label(settings, R.id.rl_setting_monitorinterval));
		assertEquals("Map", label(settings, R.id.rl_setting_usemap));
		assertEquals("Language", label(settings, R.id.rl_setting_chooselang));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chosenInterestPointsAreWhatTheNextStartSearches() {
		CarOnlineApp.getInstance().setMapType(1);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The interest point row opens a multi-choice dialog; idling lets it show.
		settings.findViewById(R.id.setting_item_InterestPoint).performClick();
		idle();
		AlertDialog kinds = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Position 3 holds 银行 in the zh-rCN list, which the clicks below rely on.
		assertEquals("银行", kinds.getListView().getItemAtPosition(3).toString());
		kinds.getListView().performItemClick(null, 0, 0); // parking off
		kinds.getListView().performItemClick(null, 3, 3); // banks on
		kinds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		CarOnlineApp.interestPointSet = new HashSet<>(); // a new process
		app.onCreate();
		// Start-up must restore exactly the kept set: parking removed, and banks added to the two
		// that were already on.
		assertEquals(new HashSet<>(Arrays.asList("加油站", "维修厂", "银行")), CarOnlineApp.interestPointSet);
		CarOnlineApp.getInstance().setMapType(3);
	}

	@Test
	public void withoutFullScreenTheTrackScreenKeepsItsBars() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// One tap on the fullscreen row turns it off here, and onCreate reads it back as false.
		settings.findViewById(R.id.setting_item_fullscreen).performClick();
		app.onCreate();
		assertFalse(CarOnlineApp.fullScreen);

		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000011");
		GTrackActivity track = Robolectric.buildActivity(GTrackActivity.class).setup().get();
		// Fifteen seconds of main-looper time pass, and the action bar must still be visible
		// afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(View.VISIBLE, track.findViewById(R.id.actionbar).getVisibility());
	}

	@Test
	public void aChosenTrackIntervalIsTheTencentPanoramasRefresh() throws Exception {
		CarOnlineApp.getInstance().setMapType(5);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		choose(settings, R.id.rl_trackinterval, 2); // 20 s
		Intent intent = new Intent(app, TPanoramaActivity.class);
		intent.putExtra("device", AppUtils.devicesByImei.get("868120201000011")); // a moving car
		Activity panorama = Robolectric.buildActivity(TPanoramaActivity.class, intent).setup().get();
		stub.runFor(1000);
		// The Tencent MapView's centre is what the panorama moves when it polls the car.
		TencentMap map = ((com.tencent.tencentmap.mapsdk.map.MapView) panorama.findViewById(R.id.map_view)).getMap();
		double start = map.getMapCenter().getLatitude();

		// 1 + 14 + 1.5 = 16.5 s so far, still short of the 20 s interval, so no poll may have
		// moved the centre yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		stub.runFor(1500);
		assertEquals(start, map.getMapCenter().getLatitude(), 0); // not polled before 20 s
		// Another 5 s makes 21.5 s, past 20 s, so a poll is due and the moving car shifts the
		// centre.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		stub.runUntil(() -> map.getMapCenter().getLatitude() != start, 5000);
		assertNotEquals(start, map.getMapCenter().getLatitude(), 1e-9); // polled: the car has moved
		CarOnlineApp.getInstance().setMapType(3);
	}

	@Test
	public void withFullScreenATapOnTheOsmTrackMapTogglesTheBarsAndALongPressClosesTheCarsWindow() throws Exception {
		// Type 2 gives the osmdroid MapView read below, and startTab 1 is set before the fragment
		// screen is built.
		CarOnlineApp.getInstance().setMapType(2);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000011");
		CarOnlineApp.startTab = 1;
		Activity track = Robolectric.buildActivity(OMapMainActivityFragment.class).setup().get();
		stub.runFor(1000);
		MapView map = track.findViewById(R.id.map_view);
		// The car's info window is open when the screen starts.
		assertEquals(1, InfoWindow.getOpenedInfoWindowsOn(map).size());

		touch(map, 50); // a tap away from the car
		assertEquals(View.GONE, track.findViewById(R.id.actionbar).getVisibility());
		touch(map, 50);
		assertEquals(View.VISIBLE, track.findViewById(R.id.actionbar).getVisibility());
		assertEquals(1, InfoWindow.getOpenedInfoWindowsOn(map).size());
		touch(map, 1000); // a long press
		assertEquals(0, InfoWindow.getOpenedInfoWindowsOn(map).size());
		// The long press closes the window without hiding the bars.
		assertEquals(View.VISIBLE, track.findViewById(R.id.actionbar).getVisibility());
		CarOnlineApp.getInstance().setMapType(3);
	}

	/** Puts a finger on the map's lower left corner for the given time and lifts it. */
	private static void touch(View map, long millis) {
		// 10 px in from the left and bottom edges keeps the point inside the view.
		float x = 10, y = map.getHeight() - 10;
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The looper clock moves by the hold time between down and up, so 50 ms acts as a tap and
		// 1000 ms as a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // no second tap follows
	}

	/** Taps a row of single choices, picks one and confirms it. */
	private static void choose(SettingActivity settings, int row, int item) {
		settings.findViewById(row).performClick();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// clickOnItem picks a single-choice row; the positive button applies it, and idle runs
		// what that posts.
		shadowOf(choice).clickOnItem(item);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Answers yes to the restart question. */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Runs everything already due on the main looper without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The label on the left of a settings row. */
	private static String label(SettingActivity settings, int row) {
		// Assumes the row's first child is a group whose first child is the label TextView; a
		// change to the row layout breaks this helper.
		ViewGroup line = (ViewGroup) ((ViewGroup) settings.findViewById(row)).getChildAt(0);
		return ((TextView) line.getChildAt(0)).getText().toString();
	}

	private static String text(SettingActivity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}
}
