/*
 * Sends text through UnderstandSession and returns the JSON string of the result that arrives on
 * the main looper. The assertions look at the rc field and, for the known phrase, at LOCATE.
 */
package com.iflytek.cloud.speech;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A speech understanding session on text, through the bundled library's own classes. */
@RunWith(RobolectricTestRunner.class)
public class UnderstandSessionTest {
	private UnderstanderResult result;

	private String understand(String text) {
		// Cleared first so a result left from an earlier call cannot pass the null check.
		result = null;
		new UnderstandSession(RuntimeEnvironment.getApplication()).understand(text, new UnderstanderResultListener() {
			public void onResult(UnderstanderResult r) {
				result = r;
			}

			// Errors are ignored; result then stays null and assertNotNull fails with no error
			// detail.
			public void onError(SpeechError error) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(result);
		return result.getResultString();
	}

	@Test
	public void whereIsMyCarIsUnderstoodAsLocate() {
		String json = understand("where is my car");
		assertTrue(json, json.contains("\"rc\":0") && json.contains("LOCATE"));
	}

	@Test
	public void unrelatedTextIsNotUnderstood() {
		String json = understand("the weather is nice");
		assertTrue(json, json.contains("\"rc\":4"));
	}
}
