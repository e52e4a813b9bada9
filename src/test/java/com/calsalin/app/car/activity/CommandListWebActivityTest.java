/*
 * Logs in as fleet, then opens the command page with a device taken from AppUtils.devicesByImei.
 * It checks that the WebView's last loaded URL is the stub's /commands page for that device's
 * IMEI.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The command page loads the server's /commands page of the device for the logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class CommandListWebActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void loadsTheServersCommandPageOfTheDevice() throws Exception {
		stub.logIn("fleet", "fleet888");
		assertNotNull(stub.runFor(5000));

		// devicesByImei is filled by the login above, so this lookup must come after it.
		CommandListWebActivity page = Robolectric.buildActivity(CommandListWebActivity.class, new Intent()
				.putExtra("DEVICE", AppUtils.devicesByImei.get("868120201000060")).putExtra("OnOffLine", "true")).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// The check uses startsWith, so more query text may follow the IMEI; the URL itself is the
		// failure message.
		assertTrue(url, url.startsWith("http://" + stub.server.host() + "/commands?imei=868120201000060"));
	}
}
