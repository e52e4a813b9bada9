/*
 * Logs in as demo and opens the device list. It checks the all, online and offline counts and the
 * number of device rows. It then picks the 南山车队 sub-account in the tree and checks the narrowed
 * counts. Finally it types a search that leaves one row.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device list after logging in as demo: sub-accounts, state counts and search. */
@RunWith(RobolectricTestRunner.class)
public class CarListActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private CarListActivity openListAsDemo() throws Exception {
		stub.logIn("demo", "123456");
		// Polls in 100 ms steps, at most 50 times or about five seconds, until the login has
		// filled the device states for group "0". The list is built only after they exist.
		for (int i = 0; i < 50 && (AppUtils.deviceStatesByGroup == null || AppUtils.deviceStatesByGroup.get("0") == null); i++) {
			stub.runFor(100);
		}
		assertNotNull(AppUtils.deviceStatesByGroup.get("0"));
		CarListActivity list = Robolectric.buildActivity(CarListActivity.class).setup().get();
		stub.runFor(1000);
		return list;
	}

	private static String text(CarListActivity list, int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	/**
	 * Adds up the children of every group in the expandable list, so the result counts devices,
	 * not groups.
	 */
	private static int rows(CarListActivity list) {
		ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.list)).getExpandableListAdapter();
		int rows = 0;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			rows += adapter.getChildrenCount(g);
		}
		return rows;
	}

	@Test
	public void showsCountsSwitchesToASubAccountAndSearches() throws Exception {
		CarListActivity list = openListAsDemo();
		// The stub serves five devices: two online and three offline, which also makes five rows.
		assertEquals("(5)", text(list, R.id.tv_allDeviceVew_sub));
		assertEquals("(2)", text(list, R.id.tv_allDeviceOnVew_sub));
		assertEquals("(3)", text(list, R.id.tv_allDeviceOffVew_sub));
		assertEquals(5, rows(list));

		ListView tree = (ListView) list.findViewById(R.id.id_tree);
		int position = -1;
		// Each row view is built through the adapter to read its name. The last match wins, and if
		// no row matches, position stays -1 and the click below fails.
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			TextView name = (TextView) tree.getAdapter().getView(i, null, tree).findViewById(R.id.text1);
			if ("南山车队".contentEquals(name.getText())) {
				position = i;
			}
		}
		// The position is passed as both the position and the id of the clicked item.
		tree.performItemClick(tree.getAdapter().getView(position, null, tree), position, position);
		stub.runFor(3000);

		assertEquals("南山车队", text(list, R.id.tv_current_account));
		// Both of the sub-account's two devices are online.
		assertEquals("(2)", text(list, R.id.tv_allDeviceVew_sub));
		assertEquals("(2)", text(list, R.id.tv_allDeviceOnVew_sub));
		assertEquals(2, rows(list));

		((EditText) list.findViewById(R.id.autoShowTvList)).setText("7l30");
		assertEquals(1, rows(list));
	}
}
