/*
 * Base for screens that show an AMap map. Each time a subclass sets its layout, this class looks
 * up the map view and its AMap, and fails at once if the view is missing. It also hands the view
 * the saved state. PrefUtils is initialised before any subclass code that runs after
 * super.onCreate.
 */
package com.calsalin.app.car.tbhost;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.PrefUtils;

/**
 * Subclass layouts must contain an AMap MapView with id map_view; mapView and aMap are set when
 * the layout is. Subclasses hand the map view onCreate, onResume, onPause and onDestroy
 * themselves; this class hands it onSaveInstanceState.
 */
public class BaseAMapMapActivity extends BaseActivity {

	protected MapView mapView = null;
	protected AMap aMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefUtils.init(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The lookup runs on every setContentView, so loading a later layout replaces both mapView
		// and aMap.
		mapView = (MapView) findViewById(R.id.map_view);
		if (mapView == null) {
			throw new RuntimeException(
					"Your content must have a MapView whose id attribute is 'R.id.map_view'");
		}
		aMap = mapView.getMap();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mapView stays null when the subclass never set a layout, so the saved-state call is
		// skipped.
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}
}
