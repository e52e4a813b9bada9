/*
 * Tests the launch advert and the advert web page in the Chinese locale with native graphics. The
 * first test boots twice. The first boot, with no remembered account, ends at login and leaves
 * launch_ad.png on disk. The second boot shows that image in ad_rl and records one event at the
 * stub, and a tap opens AdverActivity on the advert's page, which records another. The second test
 * calls the WebView's file-chooser callback directly and feeds back a picked file.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.AccountInfo;
import com.calsalin.app.car.bean.Adver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

/** The launch advert (only in the Chinese locale) and the in-app web page with its file input; drawn as the start command's host draws. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdverActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void theAdvertFetchedAtOneStartShowsAtTheNextAndATapOpensItsPage() throws Exception {
		// Removing every remembered account keeps the first boot from logging in, so its runFor
		// ends at the login screen.
		for (AccountInfo info : CarOnlineApp.accountStore.getAccounts()) {
			CarOnlineApp.accountStore.removeAccount(info.accountName);
		}
		// As on a phone, a missing image file decodes to null (Robolectric would make up a bitmap).
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File image = RuntimeEnvironment.getApplication().getFileStreamPath("launch_ad.png");
		Robolectric.buildActivity(BootActivity.class).setup();
		assertNotNull(stub.runFor(8000));
		// The image file can still be missing when the first runFor returns, so the test waits for
		// it separately.
		assertTrue(stub.runUntil(image::exists, 3000));

		BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		assertTrue(stub.runUntil(() -> boot.findViewById(R.id.ad_rl).getVisibility() == View.VISIBLE, 4000));
		assertNotNull(((ImageView) boot.findViewById(R.id.ad_iv)).getDrawable());
		// Showing the advert once must record exactly one event with these arguments at the stub.
		assertEquals(1, stub.server.adverEventCount(1, 2));

		boot.findViewById(R.id.ad_iv).performClick();
		Intent open = shadowOf(boot).getNextStartedActivity();
		AdverActivity page = Robolectric.buildActivity(AdverActivity.class, open).setup().get();
		// The page loads the stub's /adver/1 URL, so the tapped advert's target comes from what
		// the server sent.
		assertEquals("http://" + stub.server.host() + "/adver/1", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		// The event for the tap reaches the stub after the page opens, so the test waits for the
		// count instead of checking it at once.
		assertTrue(stub.runUntil(() -> stub.server.adverEventCount(1, 1) == 1, 3000));
	}

	@Test
	public void aFileInputOfThePageGetsTheFileTheUserPicks() throws Exception {
		Adver adver = new Adver();
		adver.adverType = Adver.AdType.AdTypeHome;
		adver.adverJpumpUrl = "http://" + stub.server.host() + "/adver/2";
		// An Adver built by hand replaces the server fetch; only its type and target URL are set.
		AdverActivity page = Robolectric.buildActivity(AdverActivity.class, new Intent().putExtra("adver", adver)).setup().get();
		WebView webView = page.findViewById(R.id.webview);
		// MediaScanner is registered under the media store authority before the chooser opens,
		// because the chooser flow calls into the media store.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		// What the WebView does when the page's <input type="file"> is tapped (Android 5.0 and later).
		Uri[][] picked = new Uri[1][];
		// onShowFileChooser must return true to take over the request. The params ask for images
		// in open mode with no capture.
		assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		}));
		ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		// The app answers the request by starting a chooser intent for a result.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

		File photo = new File(page.getCacheDir(), "licence.jpg");
		assertTrue(photo.createNewFile());
		// Returning the file's Uri as the chooser's data must reach the WebView callback as a
		// one-element array.
		shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertArrayEquals(new Uri[] { Uri.fromFile(photo) }, picked[0]);
	}

	/** The phone's media store: Android asks it to scan the chooser's camera photo path (the app targets API 22); it finds nothing. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * call returns an empty Bundle, and every other method returns null or zero, so any scan
		 * request succeeds and finds nothing.
		 */
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}
}
