package com.calsalin.app.car.fragment.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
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
import com.calsalin.app.car.activity.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Interest points (job 20): the places of the chosen kinds around the car are marked on the track map. */
@RunWith(RobolectricTestRunner.class)
public class BMapInterestPointTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private PoiResult answer;

	@Test
	public void aParkingPlaceNearTheCarIsMarkedAndShowsItsName() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText("demo_ns");
		((EditText) login.findViewById(R.id.et_pass)).setText("ns2024");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(stub.runFor(10000));
		assertTrue(CarOnlineApp.interestPointSet.contains("停车场")); // a default choice
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000029");
		CarOnlineApp.startTab = 1;
		BMapMainActivityFragment host = Robolectric.buildActivity(BMapMainActivityFragment.class).setup().get();
		stub.runFor(2000);

		// the parking places that the map's search finds in what it shows
		MapView mapView = host.findViewById(R.id.map_view);
		BaiduMap map = mapView.getMap();
		PoiSearch search = PoiSearch.newInstance();
		search.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
			public void onGetPoiResult(PoiResult result) { answer = result; }
			public void onGetPoiDetailResult(PoiDetailResult result) { }
			public void onGetPoiIndoorResult(PoiIndoorResult result) { }
		});
		search.searchInBound(new PoiBoundSearchOption().bound(map.getMapStatus().bound).keyword("停车场").pageNum(0));
		stub.runFor(100);
		assertEquals(SearchResult.ERRORNO.NO_ERROR, answer.error);
		List<PoiInfo> places = answer.getAllPoi();
		PoiInfo farthest = places.get(places.size() - 1);

		Point at = map.getProjection().toScreenLocation(farthest.location);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
		stub.runFor(200);

		assertEquals(farthest.name, ((TextView) mapView.findViewById(R.id.nameTv)).getText().toString());
	}
}
