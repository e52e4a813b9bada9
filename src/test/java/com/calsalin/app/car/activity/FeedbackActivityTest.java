/*
 * Checks the feedback screen from typing to display: text in the reply box is sent with the send
 * button, the box is cleared, and the message shows once in the reply list under the user's own
 * name. A second instance of the screen is then built and still shows the message, so the
 * conversation is kept outside any one activity.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalin.app.car.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Feedback: a sent message shows in the conversation, and is still there when the screen opens again. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	private static ListView conversation(FeedbackActivity feedback) {
		ListView list = (ListView) feedback.findViewById(R.id.fb_reply_list);
		// Robolectric does not turn adapter rows into child views by itself; populateItems does,
		// so getChildAt(0) has a row to read.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void aSentMessageShowsInTheConversation() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText content = (EditText) feedback.findViewById(R.id.fb_reply_content);
		content.setText("  轨迹回放很好用  ");
		feedback.findViewById(R.id.fb_send).performClick();
		// Runs the posted main-thread work so the list update and the cleared box are in place
		// before the asserts.
		ShadowLooper.idleMainLooper();

		assertEquals("", content.getText().toString());
		ListView list = conversation(feedback);
		assertEquals(1, list.getAdapter().getCount());
		// The spaces typed around the text are gone here, so the sent message is trimmed.
		assertEquals("轨迹回放很好用", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
		assertEquals(feedback.getString(R.string.me), ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("轨迹回放很好用", ((TextView) conversation(again).getChildAt(0).findViewById(R.id.content)).getText().toString());
	}
}
