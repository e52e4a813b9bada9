/*
 * Logs in as fleet, opens the blacklist, and searches it by setting the box's text and sending the
 * search editor action. One search finds two entries; the test checks the first list row, then
 * opens the second entry's detail page and checks it. A search with no match must hide the list
 * and show the empty view.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Blacklist: search by name, the list of matches, one entry in full. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private BlacklistActivity blacklist;

	/**
	 * Runs before each test, so both start on an open blacklist after a finished login.
	 */
	@Before
	public void logInAndOpen() throws Exception {
		stub.logIn("fleet", "fleet888");
		assertNotNull(stub.runFor(5000));
		blacklist = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
		stub.runFor(300);
	}

	private ListView search(String text) throws Exception {
		EditText box = (EditText) blacklist.findViewById(R.id.search_ev);
		box.setText(text);
		// The search is started by the keyboard's search action, sent here as it would be when a
		// user presses it.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		stub.runFor(1000);
		return (ListView) blacklist.findViewById(R.id.list);
	}

	@Test
	public void aSearchListsTheMatchesAndOneOpensInFull() throws Exception {
		ListView list = search("马");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// The ListView has no child views until it is populated, so getChildAt(0) would return
		// null without this call.
		shadowOf(list).populateItems();
		assertEquals("马东", ((TextView) list.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());

		// The detail page is checked right after setup with no stub time run, so its name and
		// incident text must already be available when the screen is built.
		shadowOf(list).performItemClick(1);
		Intent next = stub.runFor(100);
		assertEquals(BlacklistDetailActivity.class.getName(), next.getComponent().getClassName());
		BlacklistDetailActivity detail = Robolectric.buildActivity(BlacklistDetailActivity.class, next).setup().get();
		assertEquals("马强", ((TextView) detail.findViewById(R.id.tv_user_name)).getText().toString());
		assertEquals("车辆被抵押，拒不归还", ((TextView) detail.findViewById(R.id.tv_incident_des)).getText().toString());
	}

	@Test
	public void noMatchShowsTheEmptyView() throws Exception {
		ListView list = search("nobody");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, blacklist.findViewById(R.id.empty).getVisibility());
	}
}
