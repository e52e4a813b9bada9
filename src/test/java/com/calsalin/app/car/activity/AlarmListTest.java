/*
 * Logs in, opens the alarm categories of one device, and checks the second row's name and new
 * count. It then taps that row and checks the first alarm in the list that opens. Rows are read
 * only after a forced measure and layout, because until then the RecyclerView has no child views.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.support.v7.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;

/** A device's alarm categories with their new counts and a category's alarms (an alarm's place: AlarmLocationTest). */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Measures and lays out the list at 1080 by 1920 so the RecyclerView binds its rows.
	 * getChildAt then indexes the laid-out children, which match adapter positions only while the
	 * list is scrolled to its top.
	 */
	private static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void categoriesOpenTheirAlarms() throws Exception {
		stub.logIn("fleet", "fleet888");
		assertNotNull(stub.runFor(5000));

		Activity categories = Robolectric.buildActivity(AlarmCategoryListActivity.class, new Intent()
				.putExtra("FILTER", "dev").putExtra("IMEI", "868120201000060")).setup().get();
		stub.runFor(2000);
		// The stub serves two categories; the one at position 1 is checked below.
		assertEquals(2, ((RecyclerView) categories.findViewById(R.id.alarm_category_list)).getAdapter().getItemCount());
		View overspeed = row((RecyclerView) categories.findViewById(R.id.alarm_category_list), 1);
		assertEquals("超速报警", text(overspeed, R.id.item_alarm_type_name));
		// The expected count goes through the app's own format string with "1", so the check
		// follows whatever that resource holds.
		assertEquals(categories.getString(R.string.alarm_category_new_count, "1"), text(overspeed, R.id.item_new_count));

		overspeed.performClick();
		// The Intent collected by runFor is the one the click started, and it is used to build the
		// alarm list.
		Intent open = stub.runFor(500);
		assertEquals(AlarmCategoryItemListActivity.class.getName(), open.getComponent().getClassName());
		Activity alarms = Robolectric.buildActivity(AlarmCategoryItemListActivity.class, open).setup().get();
		stub.runFor(2000);
		View alarm = row(((PullToRefreshRecyclerView) alarms.findViewById(R.id.recycler_view_wrap)).getRefreshableView(), 0);
		// The check uses endsWith, so the device name only has to come last in the row's text.
		assertTrue(text(alarm, R.id.item_dev_name).endsWith("粤B·6R05G"));
	}
}
