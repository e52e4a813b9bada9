/*
 * Runs the history tab's query-and-playback flow once per map provider, each run built from a map
 * type and the host activity the monitor would open. openHistory logs in against the stub server,
 * selects the running car and builds the host on tab 2, going down into the tab's own activity
 * when the host is a TabActivity. query then drives pick through the date and time dialogs for
 * start and end, and presses the query button. The tests read the outcome from the latest toast
 * and the seek bar, so ShadowToast is reset before each query.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.fragment.amap.AMapMainActivityFragment;
import com.calsalin.app.car.fragment.baidu.BMapMainActivityFragment;
import com.calsalin.app.car.fragment.omap.OMapMainActivityFragment;
import com.calsalin.app.car.fragment.tmap.TMapMainActivityFragment;
import com.calsalin.app.car.tbhost.TbMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

/** Track: a device's history over a chosen range played back, on every provider's history tab. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackHistoryTest {
	/**
	 * The first test expects this car to have reported often over the past hour, more than ten
	 * points, all while moving.
	 */
	private static final String RUNNING_CAR = "868120201000011";

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Provider code passed to setMapType, and the activity class built for it; for type 3 that
	 * class is a TabActivity, and the activity of its current tab is built instead.
	 */
	private final int mapType;
	private final Class<? extends Activity> host;

	public TrackHistoryTest(int mapType, Class<? extends Activity> host) {
		this.mapType = mapType;
		this.host = host;
	}

	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		// Each row is {mapType, host}; the runner builds one test instance per row and names it by
		// the map type.
		return Arrays.asList(new Object[][] { { 1, BMapMainActivityFragment.class }, { 2, OMapMainActivityFragment.class },
				{ 3, TbMainActivity.class }, { 4, AMapMainActivityFragment.class }, { 5, TMapMainActivityFragment.class } });
	}

	/** Logs in, then opens the history tab of the running car as the monitor's device menu does. */
	private Activity openHistory() throws Exception {
		// Set first so that the login and the host build both run under this provider.
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		// runFor returns an Intent started while it runs, so a non-null result means the login
		// went on to open a screen within 10 s.
		assertNotNull(stub.runFor(10000));
		// devicesByImei is filled by the login, so this lookup has to come after the runFor above.
		AppUtils.currentDevice = AppUtils.devicesByImei.get(RUNNING_CAR);
		// Set before the build so that the host comes up on its history tab.
		CarOnlineApp.startTab = 2;
		Activity shown = Robolectric.buildActivity(host).setup().get();
		if (shown instanceof TabActivity) { // Robolectric starts no tab's activity: the chosen tab's own is built
			// The current tab spec's content intent names the tab's activity class and carries its
			// extras, so building from it gives that activity what the TabHost would have passed.
			Intent tab = shadowOf(shadowOf(((TabActivity) shown).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
			shown = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab)
					.setup().get();
		}
		// Lets the stub server answer the requests the screen made on start.
		stub.runFor(1000);
		return shown;
	}

	/** Picks the range from minutesAgo - 60 to minutesAgo and asks for it. */
	private void query(Activity shown, int minutesAgo) {
		Calendar end = Calendar.getInstance();
		// Times are whole minutes because the pickers only take hour and minute; at 10:30:45 with
		// minutesAgo 1, end becomes 10:29:00 and start 09:29:00, on the previous day's date when
		// that crosses midnight.
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		end.add(Calendar.MINUTE, -minutesAgo);
		Calendar start = (Calendar) end.clone();
		start.add(Calendar.MINUTE, -60);
		// Start is picked before end, each through its own date dialog and then its time dialog.
		pick(shown, R.id.history_start, start);
		pick(shown, R.id.history_end, end);
		// Cleared just before the click so that any toast seen afterwards comes from this query.
		ShadowToast.reset();
		shown.findViewById(R.id.history_query).performClick();
	}

	/**
	 * Calendar.MONTH is passed unchanged because both Calendar and updateDate count months from 0;
	 * the main looper is idled after each confirm so that the next dialog is showing before
	 * getLatestDialog reads it.
	 */
	private void pick(Activity shown, int viewId, Calendar at) {
		shown.findViewById(viewId).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled again so that the field holds the chosen time before the next pick or the query
		// click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theChosenRangeIsShownAndPlayedBack() throws Exception {
		Activity shown = openHistory();
		query(shown, 1);
		final SeekBar seek = shown.findViewById(R.id.history_seek);
		// Any toast ends the wait, since query reset ShadowToast just before the click.
		stub.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		String toast = ShadowToast.getTextOfLatestToast();
		// The result must have the form '<points> points, 0 stops', so the hour held no stop.
		assertTrue(toast, toast.matches("\\d+ points, 0 stops"));
		// The count is the text before the first space: '37 points, 0 stops' gives 37.
		int points = Integer.parseInt(toast.substring(0, toast.indexOf(' ')));
		assertTrue(points > 10);
		// One seek step per point, indexed from 0, so 37 points give a max of 36.
		assertEquals(points - 1, seek.getMax());

		TextView info = shown.findViewById(R.id.history_point_info);
		String first = info.getText().toString();
		shown.findViewById(R.id.history_play).performClick();
		stub.runFor(3000);
		// Three seconds of playback must move at least three points, and the info line must have
		// changed from the first point's.
		assertTrue(seek.getProgress() >= 3);
		assertNotEquals(first, info.getText().toString());
	}

	@Test
	public void aRangeWithoutReportsSaysSo() throws Exception {
		Activity shown = openHistory();
		query(shown, 4 * 60); // the car has been driving for three hours only
		assertTrue(stub.runUntil(() -> "No track in this period".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// An empty range leaves the seek bar at max 0 with play disabled.
		assertEquals(0, ((SeekBar) shown.findViewById(R.id.history_seek)).getMax());
		assertFalse(shown.findViewById(R.id.history_play).isEnabled());
	}
}
