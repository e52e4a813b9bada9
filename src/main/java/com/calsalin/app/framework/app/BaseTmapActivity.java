/*
 * Base for screens holding a Tencent MapView, found under R.id.map_view when the subclass calls
 * setContentView. The view's map is kept, the scale bar is turned on, and the logo and scale
 * positions are set. Pause, resume, stop and destroy are forwarded to the view before the
 * superclass call, and destroy first removes all overlays.
 */
package com.calsalin.app.framework.app;

import android.os.Bundle;

import com.calsalin.app.car.R;
import com.calsalin.app.framework.util.PrefUtils;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

public class BaseTmapActivity extends BaseActivity {
	protected MapView mapView = null;
	protected TencentMap tencentMap = null;

	@Override
	protected void onDestroy() {
		// The null check covers activities that never called setContentView.
		if (mapView != null) {
			tencentMap.clearAllOverlays();
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefUtils.init(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mapView = (MapView) findViewById(R.id.map_view);
		tencentMap = mapView.getMap();
		mapView.getUiSettings().setScaleControlsEnabled(true);// 设置比例尺打开
		mapView.getUiSettings().setLogoPosition(0);
		mapView.getUiSettings().setScaleViewPosition(1);// 设置比例尺位置

		if (mapView == null) {
			throw new RuntimeException(
					"Your content must have a MapView whose id attribute is 'R.id.map_view'");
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

	@Override
	protected void onStop() {
		// Unlike BaseMapActivity, onStop is also forwarded to the view.
		if (mapView != null) {
			mapView.onStop();
		}
		super.onStop();
	}
}
