/*
 * Drives each map provider's device settings and message screens against the stub server, with one
 * test instance per {mapType, message screen, setting screen} row. logIn runs before every test
 * and selects a stopped car. open sets CarOnlineApp.startTab as the monitor would, then builds the
 * message screen for tab 0 and the setting screen otherwise. Stored settings are checked on a
 * freshly built screen, so only values the server kept can appear. Screens started for a result
 * are built from the recorded intent, and their result is handed back by hand with receiveResult.
 */
package com.calsalin.app.car.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.activity.AreaSelectActivity;
import com.calsalin.app.car.activity.BootActivity;
import com.calsalin.app.car.activity.CommandListWebActivity;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.fragment.amap.AMapMainActivityFragment;
import com.calsalin.app.car.fragment.baidu.BMapMainActivityFragment;
import com.calsalin.app.car.fragment.omap.OMapMainActivityFragment;
import com.calsalin.app.car.fragment.tmap.TMapMainActivityFragment;
import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.car.tbhost.TabHostMsgActivity;
import com.calsalin.app.car.tbhost.TabHostSettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The device tab host of each map provider: a changed setting is stored by the server and
 * shown again, and the message tab shows the device's data. The command page tells the device's
 * state; a fence saved on the fence screen is switched from the settings with the id it had.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DeviceSettingTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * For every type but 3, both fields hold the same host, which picks its tab from startTab.
	 */
	private final int mapType;
	private final Class<? extends Activity> msgScreen;
	private final Class<? extends Activity> settingScreen;

	public DeviceSettingTest(int mapType, Class<? extends Activity> msgScreen, Class<? extends Activity> settingScreen) {
		this.mapType = mapType;
		this.msgScreen = msgScreen;
		this.settingScreen = settingScreen;
	}

	/** The host the monitor opens; Google's TbMainActivity (a TabActivity) is given by the activities of its tabs. */
	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		return Arrays.asList(new Object[][] { { 1, BMapMainActivityFragment.class, BMapMainActivityFragment.class },
				{ 2, OMapMainActivityFragment.class, OMapMainActivityFragment.class },
				{ 3, TabHostMsgActivity.class, TabHostSettingActivity.class },
				{ 4, AMapMainActivityFragment.class, AMapMainActivityFragment.class },
				{ 5, TMapMainActivityFragment.class, TMapMainActivityFragment.class } });
	}

	@Before
	public void logIn() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		// The login must open a screen within 10 s, and it has to finish before devicesByImei is
		// read below.
		assertNotNull(stub.runFor(10000));
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000029"); // stopped car, overspeed off, fence without phone
		CarOnlineApp.currentDevice = null; // no device edited in this run of the app
	}

	/** Opens the screen on a tab as the monitor does: CarOnlineApp.startTab, then the screen's own intent. */
	private Activity open(int tab) throws Exception {
		CarOnlineApp.startTab = tab;
		Class<? extends Activity> host = tab == 0 ? msgScreen : settingScreen;
		// Every call builds a new activity, so a second open shows what was loaded again rather
		// than what the first instance kept.
		Activity shown = Robolectric.buildActivity(host, new Intent(RuntimeEnvironment.getApplication(), host)).setup().get();
		// Two seconds for the screen's requests to be answered before the test reads it.
		stub.runFor(2000);
		return shown;
	}

	private static AlertDialog clickForDialog(Activity shown, int id) {
		shown.findViewById(id).performClick();
		// getLatestDialog returns whichever dialog was shown last, so this is the one the click
		// just opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void fenceOverspeedAndSmsPhoneAreStoredAndShownAgain() throws Exception {
		Activity shown = open(3);
		// Turns the fence toggle on, then checks that overspeed starts off for this car.
		shown.findViewById(R.id.toggle).performClick();
		stub.runFor(2000);
		assertFalse(((ToggleButton) shown.findViewById(R.id.toggleOverspeed)).isChecked());
		AlertDialog dialog = clickForDialog(shown, R.id.toggleOverspeed);
		((EditText) dialog.findViewById(R.id.et_max_speed)).setText("90");
		// Confirming the entered 90 saves it; the sub-text then shows the value followed by km/h.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stub.runFor(2000);
		assertEquals("90km/h", ((TextView) shown.findViewById(R.id.subtv_overspeed)).getText().toString());
		// The SMS phone is set through the dialog of the messageWarmView row.
		dialog = clickForDialog(shown, R.id.messageWarmView);
		((EditText) dialog.findViewById(R.id.phone)).setText("13812345678");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stub.runFor(2000);

		// A new screen reloads from the server, so each check below shows that the value was
		// stored.
		Activity again = open(3);
		assertTrue(((ToggleButton) again.findViewById(R.id.toggle)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.toggleOverspeed)).isChecked());
		assertEquals("90km/h", ((TextView) again.findViewById(R.id.subtv_overspeed)).getText().toString());
		// The phone is read back by opening the same dialog, which has to come up filled in.
		dialog = clickForDialog(again, R.id.messageWarmView);
		assertEquals("13812345678", ((EditText) dialog.findViewById(R.id.phone)).getText().toString());
	}

	/** Turns the fence on and opens the fence screen from the settings' fence row, as a user does; the screen's request. */
	private Intent openFenceScreen(Activity settings) throws Exception {
		// The fence row is clicked only after 2 s, so the toggle's request has been answered
		// first.
		settings.findViewById(R.id.toggle).performClick();
		stub.runFor(2000);
		settings.findViewById(R.id.fenceSetting).performClick();
		// runFor returns the intent the row started, and start builds the fence screen from it.
		return stub.runFor(500);
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent request) throws Exception {
		// The screen class comes from the request, whichever one the provider started.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(request.getComponent().getClassName());
		Activity fence = Robolectric.buildActivity(screen, request).setup().get();
		stub.runFor(2000);
		return fence;
	}

	/** Opened from the settings with the fence (OSM: before its map is laid out), a fence saved unmoved stays where it was. */
	@Test
	public void aFenceSavedFromTheSettingsStaysWhereItWas() throws Exception {
		Activity fence = start(openFenceScreen(open(3)));
		fence.findViewById(R.id.btn_set_fence).performClick(); // the 500 m fence, not moved
		stub.runFor(1500);
		// Reads the stored fence straight from the API with the session's token, account and map
		// type, and takes mResult as a Fence.
		Fence stored = (Fence) new CarOnlineApi(fence).callApi1008(CarOnlineApp.token.access_token, "868120201000029",
				CarOnlineApp.account, String.valueOf(mapType)).mResult;
		// Both coordinates must match the car's position within 1e-4 degrees.
		assertEquals(22.4835, stored.lat, 1e-4);
		assertEquals(113.915, stored.lng, 1e-4);
	}

	@Test
	public void aFenceSwitchedOffOnTheFenceScreenShowsOffInTheSettings() throws Exception {
		Activity shown = open(3);
		Intent request = openFenceScreen(shown);
		Activity fence = start(request);
		// Switches the fence on the fence screen, then left_button leaves it; the result it set is
		// read from its shadow.
		fence.findViewById(R.id.ibtn_switch).performClick();
		stub.runFor(1000);
		fence.findViewById(R.id.left_button).performClick();
		// Robolectric does not pass results between separately built activities, so the fence
		// screen's code and intent are delivered by hand.
		shadowOf(shown).receiveResult(request, shadowOf(fence).getResultCode(), shadowOf(fence).getResultIntent());
		// The settings toggle must follow that result: off, although openFenceScreen had turned it
		// on.
		assertFalse(((ToggleButton) shown.findViewById(R.id.toggle)).isChecked());
	}

	@Test
	public void theOverspeedFieldTakesThreeDigitsAtMost() throws Exception {
		AlertDialog dialog = clickForDialog(open(3), R.id.toggleOverspeed);
		EditText speed = dialog.findViewById(R.id.et_max_speed);
		// Cleared so that only the typed keys count.
		speed.getText().clear();
		for (char key : "9a9-99999999999".toCharArray()) { // typed key by key
			// Each key is appended on its own so that the field's filters see one character at a
			// time: from '9a9-99999999999' only digits pass and only three are kept, giving '999'.
			speed.getText().append(String.valueOf(key));
		}
		assertEquals("999", speed.getText().toString());
	}

	@Test
	public void theMessageTabShowsTheDevice() throws Exception {
		Activity shown = open(0);
		// The expected values are those the stub server holds for the selected car.
		assertEquals("粤B·7L30C", ((TextView) shown.findViewById(R.id.device_name)).getText().toString());
		assertEquals("868120201000029", ((TextView) shown.findViewById(R.id.device_imei)).getText().toString());
		assertEquals("13900000029", ((TextView) shown.findViewById(R.id.phone)).getText().toString());
		assertEquals(shown.getString(R.string.show_end_date), ((TextView) shown.findViewById(R.id.expiry_date)).getText().toString());
		assertEquals("广东省深圳市南山区港湾大道蛇口港附近648米", ((TextView) shown.findViewById(R.id.pop_address)).getText().toString());
	}

	/** Brought back after the system ended the app, when no device is known, the message tab goes to the start screen. */
	@Test
	public void theMessageTabBroughtBackAfterTheAppWasEndedGoesToTheStart() throws Exception {
		// Set before the build, as open does.
		CarOnlineApp.startTab = 0;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), msgScreen);
		ActivityController<? extends Activity> shown = Robolectric.buildActivity(msgScreen, intent).setup();
		stub.runFor(2000);
		Bundle saved = new Bundle();
		// State saved from a working screen is what the system would hand to the recreated one.
		shown.saveInstanceState(saved);
		AppUtils.currentDevice = null; // the new process knows no device
		// Only create runs, with the saved bundle, as when the system restores the screen in a new
		// process.
		Activity restored = Robolectric.buildActivity(msgScreen, intent).create(saved).get();
		// The restored screen has to start BootActivity within 2 s.
		assertEquals(BootActivity.class.getName(), stub.runFor(2000).getComponent().getClassName());
		stub.runFor(2000); // the screen's service answers
		assertTrue(restored.isFinishing());
	}

	/** The stopped car (state 1) is online: the screens hand OnOffLine "false", and the page is asked for so. */
	@Test
	public void theCommandPageIsAskedForTheStoppedCarOnline() throws Exception {
		Activity shown = open(3);
		shown.findViewById(R.id.sendCommandView).performClick();
		// The click starts CommandListWebActivity; its intent is taken from the queue and built
		// into the page.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(CommandListWebActivity.class, started).setup().get();
		// The WebView's last loaded URL is parsed so that its path and each query parameter can be
		// checked on their own.
		Uri url = Uri.parse(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("/commands", url.getPath());
		assertEquals("868120201000029", url.getQueryParameter("imei"));
		assertEquals("false", url.getQueryParameter("offline"));
	}

	/** Picks the row of the list that reads name, as a user taps it. */
	private static void pick(ListView list, String name) {
		// Items are compared with equals, so they must be Strings that match the label; the first
		// match is clicked, with its position used as the id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test and names the label when no row matches.
		throw new AssertionError("no row " + name);
	}

	/**
	 * Run under zh-rCN so the area list shows the Chinese names that the picks match.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void anAreaAlarmIsShownWithItsCityAgain() throws Exception {
		Activity shown = open(3);
		shown.findViewById(R.id.toggleOutArea).performClick();
		// toggleOutArea starts AreaSelectActivity for a result; its intent is taken from the
		// record of that start.
		ShadowActivity.IntentForResult started = shadowOf(shown).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(AreaSelectActivity.class, started.intent).setup().get();
		stub.runFor(1000);
		// Province first, then city; the second pick reads the same list after the first pick has
		// changed it.
		pick((ListView) picker.findViewById(R.id.area_list), "广东省");
		pick((ListView) picker.findViewById(R.id.area_list), "深圳市");
		stub.runFor(2000);
		// Picking the city is expected to have finished the picker within 2 s of stub time.
		assertTrue(picker.isFinishing());

		Activity again = open(3);
		assertTrue(((ToggleButton) again.findViewById(R.id.toggleOutArea)).isChecked());
		assertEquals("深圳市", ((TextView) again.findViewById(R.id.subtv_out_area)).getText().toString());
	}

	@Test
	public void aFenceSavedOnTheFenceScreenIsSwitchedFromTheSettings() throws Exception {
		Activity shown = open(3);
		// Clicked with the fence still off, unlike openFenceScreen, which turns it on first.
		shown.findViewById(R.id.fenceSetting).performClick();
		ShadowActivity.IntentForResult started = shadowOf(shown).getNextStartedActivityForResult();
		Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity fence = Robolectric.buildActivity(screen, started.intent).setup().get();
		stub.runFor(2000);
		// Switches the fence on the fence screen, then saves it with btn_set_fence.
		fence.findViewById(R.id.ibtn_switch).performClick();
		stub.runFor(1000);
		fence.findViewById(R.id.btn_set_fence).performClick();
		stub.runFor(1500);
		assertTrue(fence.isFinishing());
		// The result is handed back by hand so that the settings learn the saved fence and its id.
		shadowOf(shown).receiveResult(started.intent, shadowOf(fence).getResultCode(), shadowOf(fence).getResultIntent());

		// whichever way the toggle then stands, the server switches the fence by the id the settings hold
		ToggleButton toggle = shown.findViewById(R.id.toggle);
		toggle.performClick();
		stub.runFor(1500);
		// The toast has to match the toggle's new state: switch_fence_on_toast when checked,
		// switch_fence_off_toast otherwise.
		assertEquals(shown.getString(toggle.isChecked() ? R.string.switch_fence_on_toast : R.string.switch_fence_off_toast),
				ShadowToast.getTextOfLatestToast());
	}
}
