/*
 * Runs the same alarm path once for each of the five map types, and each type must open its own
 * location activity. After login, the test sets the map type and clears the address cache so every
 * run looks up the address again. The tapped alarm's screen must then show a window with the
 * device name, alarm type and address. shownWindow finds that window either in the view tree or in
 * a private field of the map object. The @After hook puts back map type 3, because the type is set
 * on the shared app instance.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.google.android.gms.maps.SupportMapFragment;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

/** An alarm's place: a tapped alarm opens the chosen provider's map with the alarm's window and its address. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlarmLocationTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private final int mapType;
	private final Class<? extends Activity> screen;

	public AlarmLocationTest(int mapType, Class<? extends Activity> screen) {
		this.mapType = mapType;
		this.screen = screen;
	}

	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		// Each pair is a map type and the activity the alarm tap must open for it; the test name
		// shows the type.
		return Arrays.asList(new Object[][] { { 1, BAlarmLocationActivity.class }, { 2, OAlarmLocationActivity.class },
				{ 3, GAlarmLocationActivity.class }, { 4, AMapAlarmLocationActivity.class }, { 5, TAlarmLocationActivity.class } });
	}

	@After
	public void back() {
		CarOnlineApp.getInstance().setMapType(3);
	}

	@Test
	public void theAlarmsWindowShowsItsDeviceTypeAndAddress() throws Exception {
		stub.logIn("fleet", "fleet888");
		assertNotNull(stub.runFor(5000));
		CarOnlineApp.getInstance().setMapType(mapType);
		// Clearing the cache makes this run look up the address itself instead of reusing one from
		// an earlier parameter.
		CarOnlineApp.addressCache.clear();

		Activity categories = Robolectric.buildActivity(AlarmCategoryListActivity.class, new Intent()
				.putExtra("FILTER", "dev").putExtra("IMEI", "868120201000060")).setup().get();
		stub.runFor(2000);
		// Position 1 is the overspeed category, the same row AlarmListTest opens.
		row((RecyclerView) categories.findViewById(R.id.alarm_category_list), 1).performClick(); // overspeed
		Activity alarms = Robolectric.buildActivity(AlarmCategoryItemListActivity.class, stub.runFor(500)).setup().get();
		stub.runFor(2000);
		row(((PullToRefreshRecyclerView) alarms.findViewById(R.id.recycler_view_wrap)).getRefreshableView(), 0)
				.findViewById(R.id.item_content_layout).performClick();
		Intent open = stub.runFor(500);
		assertEquals(screen.getName(), open.getComponent().getClassName());

		Activity place = Robolectric.buildActivity(screen, open).setup().get();
		stub.runFor(2000);
		View window = shownWindow(place);
		assertNotNull(window);
		assertEquals("粤B·6R05G", text(window, R.id.device_name));
		assertEquals("超速报警", text(window, R.id.alarm_type));
		String address = text(window, R.id.alarm_address);
		// The address doubles as the failure message, so a mismatch shows the text that was on
		// screen.
		assertTrue(address, address.startsWith("广东省深圳市"));
	}

	/**
	 * The same forced measure and layout as in AlarmListTest; children match positions only while
	 * the list is at its top.
	 */
	private static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	private static String text(View window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	/** The window on the map: a child of the map view, or the view the Google and AMap maps keep to show. */
	private static View shownWindow(Activity place) throws Exception {
		// When the window is part of the screen's layout, alarm_address is found and its parent is
		// the window.
		View inTree = place.findViewById(R.id.alarm_address);
		if (inTree != null) {
			return (View) inTree.getParent();
		}
		Object map;
		// Otherwise the window is held by the map object. The Google screen gets its map from the
		// fragment, and any other screen is treated as an AMap MapView.
		if (place instanceof GAlarmLocationActivity) {
			map = ((SupportMapFragment) ((FragmentActivity) place).getSupportFragmentManager()
					.findFragmentById(R.id.map_view)).getMap();
		} else {
			map = ((com.amap.api.maps.MapView) place.findViewById(R.id.map_view)).getMap();
		}
		// The two maps keep the shown view in differently named private fields. A missing name
		// moves on to the next, so a null result means neither field exists.
		for (String name : new String[] { "infoView", "windowView" }) {
			try {
				Field field = map.getClass().getDeclaredField(name);
				field.setAccessible(true);
				return (View) field.get(map);
			} catch (NoSuchFieldException e) {
				// the other map's name
			}
		}
		return null;
	}
}
