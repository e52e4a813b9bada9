/*
 * Checks, for the Baidu and Tencent track screens in turn, that a parking place found by the map
 * library's own search in the visible area carries a marker whose tap shows that place's name. The
 * test logs in through StubServerRule, picks one car and builds the host activity on the track
 * tab. It then runs the search, whose callback fills name and at. The later tap and assertion read
 * those two fields, so they must run only after stub.runFor has let the callback fire and the
 * markers draw.
 */
package com.calsalin.app.car.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.fragment.baidu.BMapMainActivityFragment;
import com.calsalin.app.car.fragment.tmap.TMapMainActivityFragment;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Interest points: the places of the chosen kinds around the car are marked on the track map. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InterestPointTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Map type set on CarOnlineApp before login; providers() pairs each value with the activity
	 * that hosts that map.
	 */
	private final int mapType;
	private final Class<? extends Activity> host;
	/**
	 * Set only by the search callbacks. If it is still null after the 200 ms run, the search never
	 * answered, and assertNotNull fails.
	 */
	private String name;
	/**
	 * Screen pixel of the chosen place, taken from the map projection when the callback runs. The
	 * tap reuses it, so the map must not move between the search and the tap.
	 */
	private Point at;

	public InterestPointTest(int mapType, Class<? extends Activity> host) {
		this.mapType = mapType;
		this.host = host;
	}

	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		// Each row is one run: the map type number and the activity class that shows that map's
		// track screen.
		return Arrays.asList(new Object[][] { { 1, BMapMainActivityFragment.class }, { 5, TMapMainActivityFragment.class } });
	}

	@After
	public void back() {
		// Resets the app-wide map type after every run, including failed ones, so later tests do
		// not start with Baidu or Tencent selected.
		CarOnlineApp.getInstance().setMapType(3);
	}

	@Test
	public void aParkingPlaceNearTheCarIsMarkedAndShowsItsName() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		// runFor returns the next started intent; non-null shows that login went far enough to
		// open a screen.
		assertNotNull(stub.runFor(10000));
		assertTrue(CarOnlineApp.interestPointSet.contains("停车场")); // a default choice
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000029");
		CarOnlineApp.startTab = 1;
		// startTab is read when the host activity is built, so it must be set before
		// buildActivity.
		Activity shown = Robolectric.buildActivity(host, null).setup().get();
		stub.runFor(2000);

		// the farthest parking place that the map's search finds in what it shows
		View mapView = shown.findViewById(R.id.map_view);
		if (mapView instanceof com.baidu.mapapi.map.MapView) {
			findOnBaidu(((com.baidu.mapapi.map.MapView) mapView).getMap());
		} else {
			findOnTencent((com.tencent.tencentmap.mapsdk.map.MapView) mapView);
		}
		stub.runFor(200);
		assertNotNull(name);

		long now = SystemClock.uptimeMillis();
		// The tap lands 10 pixels above the projected point. Down and up at the same spot 50 ms
		// apart make one click rather than a drag.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
		stub.runFor(200);

		// The name view is looked up under the map view, so the window showing it must be added
		// inside the map view.
		assertEquals(name, ((TextView) mapView.findViewById(R.id.nameTv)).getText().toString());
	}

	private void findOnBaidu(final BaiduMap map) {
		PoiSearch search = PoiSearch.newInstance();
		search.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
			public void onGetPoiResult(PoiResult result) {
				List<PoiInfo> places = result.getAllPoi();
				// Takes the last entry of the first page. An empty list makes get(size - 1) throw
				// inside the callback, which leaves name null.
				PoiInfo farthest = places.get(places.size() - 1);
				name = farthest.name;
				at = map.getProjection().toScreenLocation(farthest.location);
			}
			public void onGetPoiDetailResult(PoiDetailResult result) { }
			public void onGetPoiIndoorResult(PoiIndoorResult result) { }
		});
		// Searches only inside the bound the map currently shows, on the first page, so the found
		// place is on screen and projects to a pixel that can be tapped.
		search.searchInBound(new PoiBoundSearchOption().bound(map.getMapStatus().bound).keyword("停车场").pageNum(0));
	}

	private void findOnTencent(final com.tencent.tencentmap.mapsdk.map.MapView map) {
		// The visible region's corners become the search rectangle. The search library's Location
		// takes floats, so the doubles are narrowed.
		LatLngBounds box = map.getProjection().getVisibleRegion().getLatLngBounds();
		SearchParam.Rectangle r = new SearchParam.Rectangle().point(
				new Location((float) box.getNortheast().getLatitude(), (float) box.getNortheast().getLongitude()),
				new Location((float) box.getSouthwest().getLatitude(), (float) box.getSouthwest().getLongitude()));
		// Asks for five results on the first page; the last one is used the same way as on Baidu.
		new TencentSearch(map.getContext()).search(new SearchParam().keyword("停车场").boundary(r).page_index(0).page_size(5),
				new HttpResponseListener() {
					public void onSuccess(int status, Header[] headers, com.tencent.lbssearch.httpresponse.BaseObject object) {
						List<SearchResultObject.SearchResultData> places = ((SearchResultObject) object).data;
						SearchResultObject.SearchResultData farthest = places.get(places.size() - 1);
						name = farthest.title;
						at = map.getProjection().toScreenLocation(new LatLng(farthest.location.lat, farthest.location.lng));
					}
					// A failed search leaves name null, so the test fails at assertNotNull rather
					// than inside the callback.
					public void onFailure(int status, Header[] headers, String response, Throwable error) { }
				});
	}
}
