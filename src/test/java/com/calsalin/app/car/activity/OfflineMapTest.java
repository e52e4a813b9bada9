/*
 * Runs the offline-map flow on two providers' screens. Each provider has its own background
 * service, its own status text for a finished city and its own expected visibility for the
 * update-all button. open() sets AppUtils.currentActivity to a settings screen and registers the
 * service's binder with the shadow application, so the screen's bindService gets that binder.
 * startDownload searches for one city and starts its download, and awaitDownloaded waits for the
 * finish notification. From there the tests work in the downloads tab to delete or update the
 * city. Separately, a test checks that the screen closes when there is no storage card.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.service.OfflineAMapService;
import com.calsalin.app.car.service.OfflineMapService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Offline maps: a city found by search is downloaded, listed as done, updated to a newer map and deleted. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OfflineMapTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private final Class<? extends Activity> screen;
	private final Class<? extends Service> service;
	private final int doneText;
	private final int updateAll;

	/**
	 * The provider name only appears in the test name, so it is not stored.
	 */
	public OfflineMapTest(String provider, Class<? extends Activity> screen, Class<? extends Service> service, int doneText,
			int updateAll) {
		this.screen = screen;
		this.service = service;
		this.doneText = doneText;
		this.updateAll = updateAll;
	}

	@Parameters(name = "{0}")
	public static Collection<Object[]> providers() {
		// doneText is the status a finished city's row shows on that provider; updateAll is the
		// update-all button's expected visibility.
		return Arrays.asList(new Object[][] {
				{ "Baidu", OfflineBMapActivity.class, OfflineMapService.class, R.string.download_finish, View.VISIBLE },
				{ "AMap", OfflineAMapActivity.class, OfflineAMapService.class, R.string.status_downloaded, View.GONE } });
	}

	/**
	 * Opens the screen with the intent SettingActivity builds; its service needs the screen below
	 * (AppUtils.currentActivity, the monitor in the app) and is bound as in StubServerRule.
	 */
	private Activity open() {
		Application app = RuntimeEnvironment.getApplication();
		AppUtils.currentActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Robolectric.setupService creates the service and runs its onCreate. Any bindService for
		// this component then receives the binder its onBind returned.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
				Robolectric.setupService(service).onBind(null));
		// The Intent is built with the settings screen as its context, as the settings row builds
		// it.
		return Robolectric.buildActivity(screen, new Intent(AppUtils.currentActivity, screen)).setup().get();
	}

	/** Finds 杭州 by the search box and taps its download button. */
	private static void startDownload(Activity offline) {
		((EditText) offline.findViewById(R.id.cte_search)).setText("杭州");
		ListView found = offline.findViewById(R.id.lv_search);
		// Setting the text alone must show the result list, with no search button pressed, and 杭州
		// must match exactly one city.
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(1, found.getAdapter().getCount());
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("杭州市", ((TextView) row.findViewById(R.id.lblListItem)).getText().toString());
		View download = row.findViewById(R.id.ibtn_indicator);
		if (download.isClickable()) { // else a tap on it is the row's
			download.performClick();
		} else {
			// performItemClick goes to the list's item click listener, which has to start the
			// download in this case.
			found.performItemClick(row, 0, found.getAdapter().getItemId(0));
		}
	}

	/** Waits for the notice that the downloads are done. */
	private void awaitDownloaded(Activity offline) throws InterruptedException {
		NotificationManager notices = offline.getSystemService(NotificationManager.class);
		assertTrue(stub.runUntil(() -> {
			List<Notification> all = shadowOf(notices).getAllNotifications();
			// Only the first notification is read. Its ticker must be download_finish on both
			// providers, even though the row status texts differ.
			return !all.isEmpty() && offline.getString(R.string.download_finish).equals(all.get(0).tickerText);
		}, 10000));
		// An extra half second lets the list updates that follow the notice run.
		stub.runFor(500);
	}

	@Test
	public void aSearchedCityIsDownloadedListedAndDeleted() throws Exception {
		// Storage must read as mounted, or the screen closes at start as the last test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity offline = open();
		stub.runFor(500);
		startDownload(offline);
		awaitDownloaded(offline);
		TextView downloadsTab = offline.findViewById(R.id.titlebar_rbtn_left);
		assertEquals(offline.getString(R.string.download_manager), downloadsTab.getText().toString());
		// The left title bar button switches to the list of downloaded cities.
		downloadsTab.performClick();
		ListView downloads = offline.findViewById(R.id.lv_update);
		assertEquals(View.VISIBLE, downloads.getVisibility());
		assertEquals(1, downloads.getAdapter().getCount());
		View row = downloads.getAdapter().getView(0, null, downloads);
		assertEquals("杭州市", ((TextView) row.findViewById(R.id.lblListItem)).getText().toString());
		assertEquals(offline.getString(doneText), ((TextView) row.findViewById(R.id.tv_status)).getText().toString());

		// The tap expands the row's actions. getView is called again with no convert view so the
		// new row shows the expanded state.
		downloads.performItemClick(row, 0, downloads.getAdapter().getItemId(0));
		row = downloads.getAdapter().getView(0, null, downloads);
		assertEquals(View.VISIBLE, row.findViewById(R.id.offline_actions).getVisibility());
		row.findViewById(R.id.offline_btn_delete).performClick();
		// Deletion can finish later, so the row count is polled for up to 3 s.
		assertTrue(stub.runUntil(() -> downloads.getAdapter().getCount() == 0, 3000));
	}

	@Test
	public void aCityWhoseMapGotNewerIsUpdatedFromItsRow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity offline = open();
		stub.runFor(500);
		startDownload(offline);
		// the vendor puts out a newer map of the city while the older one downloads
		if (service == OfflineMapService.class) {
			MKOfflineMap.publishNewVersion("杭州市");
		} else {
			OfflineMapManager.publishNewVersion("杭州市");
		}
		awaitDownloaded(offline);
		offline.findViewById(R.id.titlebar_rbtn_left).performClick();
		assertEquals(updateAll, offline.findViewById(R.id.update_all_btn).getVisibility()); // only Baidu's screen looks updates up
		ListView downloads = offline.findViewById(R.id.lv_update);
		// No row view is passed; the expansion is read from a fresh view the adapter builds below.
		downloads.performItemClick(null, 0, downloads.getAdapter().getItemId(0));
		View update = downloads.getAdapter().getView(0, null, downloads).findViewById(R.id.offline_btn_update);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();

		// downloaded again, the newest map: no update is offered any more
		assertTrue(stub.runUntil(() -> offline.getString(doneText).equals(
				((TextView) downloads.getAdapter().getView(0, null, downloads).findViewById(R.id.tv_status)).getText().toString()), 10000));
		stub.runFor(500);
		View row = downloads.getAdapter().getView(0, null, downloads);
		// With the newest map on disk, the row no longer offers an update.
		assertEquals(View.GONE, row.findViewById(R.id.offline_btn_update).getVisibility());
		row.findViewById(R.id.offline_btn_delete).performClick();
		assertTrue(stub.runUntil(() -> downloads.getAdapter().getCount() == 0, 3000));
	}

	@Test
	public void withoutAStorageCardTheScreenSaysSoAndCloses() throws Exception {
		// MEDIA_REMOVED is how the shadow environment reports that there is no storage card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity offline = open();
		stub.runFor(500);
		// The screen finishes itself during setup and toasts sdcard_not_exist.
		assertTrue(offline.isFinishing());
		assertEquals(offline.getString(R.string.sdcard_not_exist), ShadowToast.getTextOfLatestToast());
	}
}
