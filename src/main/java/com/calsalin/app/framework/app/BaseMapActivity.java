/*
 * Base for screens holding a Baidu MapView. Subclasses must call setContentView with a layout that
 * contains R.id.map_view. That view is looked up, checked and its map kept. Pause, resume and
 * destroy are forwarded to the view before the superclass call, and destroy also clears the map.
 */
package com.calsalin.app.framework.app;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.util.PrefUtils;

public class BaseMapActivity  extends BaseActivity{

	protected MapView mapView = null;
	protected BaiduMap baiduMap = null;

	@Override
	protected void onDestroy() {
		// The null check covers activities that never called setContentView.
		if (mapView != null) {
			baiduMap.clear();
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate, before BaseActivity.onResume reads preferences.
		PrefUtils.init(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mapView = (MapView) findViewById(R.id.map_view);
		if (mapView == null) {
			throw new RuntimeException(
					"Your content must have a MapView whose id attribute is 'R.id.map_view'");
		}
		baiduMap = mapView.getMap();

		// 体验用户限制地图缩放级别
		if (CarOnlineApp.account.equals("体验用户")) {
			// The maximum is passed first, so zoom is limited to levels 3 through 13.
			baiduMap.setMaxAndMinZoomLevel(13, 3);
		}
	}

	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}
}
