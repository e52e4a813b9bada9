/*
 * Drives the pattern view with synthetic touches on a 300 by 300 layout, so each of the nine
 * points sits in its own 100-pixel cell. The completion listener's string is recorded in completed
 * for the assertions.
 */
package com.calsalin.app.car.patternlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock pattern: points joined in order, skipped middles joined, short patterns held back. */
@RunWith(RobolectricTestRunner.class)
public class LocusPassWordViewTest {
	private LocusPassWordView view;
	private String completed;

	@Before
	public void setUp() {
		view = new LocusPassWordView(RuntimeEnvironment.getApplication(), null);
		// The layout size fixes the grid the draw helper aims at; changing it means changing the
		// 50 and 100 offsets there too.
		view.layout(0, 0, 300, 300);
		view.setPasswordMinLength(4);
		view.setOnCompleteListener(new LocusPassWordView.OnPatternCompleteListener() {
			public void onComplete(String password) {
				completed = password;
			}
		});
	}

	/** Touches the centres of the given points (0 to 8, row by row) in one stroke. */
	private void draw(int... points) {
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Cell centre from the point index: point 5 is column 2, row 1, so x 250 and y 150.
			float x = 50 + 100 * (points[i] % 3);
			float y = 50 + 100 * (points[i] / 3);
			long now = SystemClock.uptimeMillis();
			view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		}
	}

	@Test
	public void aDrawnPatternIsSavedAndThenRecognised() {
		draw(0, 2, 5, 8);
		// The stroke from 0 to 2 passes over point 1, which is not yet used, so it is added: 0, 2,
		// 5, 8 becomes 01258.
		assertEquals("01258", completed);

		view.savePassword(completed);
		assertTrue(view.verifyPassword("01258"));
		// A shorter prefix of the saved pattern is not accepted.
		assertFalse(view.verifyPassword("0125"));
	}

	@Test
	public void aPatternOfFewerThanFourPointsIsHeldBack() {
		draw(0, 1, 4);
		// Three points are below the minimum of four set in setUp, so the listener is not called.
		assertNull(completed);
		draw(6, 4, 2, 1);
		// 6 to 4 to 2 are neighbours on a diagonal and 2 to 1 are adjacent, so nothing is added
		// between them.
		assertEquals("6421", completed);
	}
}
