/*
 * Base for screens that show an osmdroid map. After a subclass sets its layout, this class finds
 * the map view, fails fast when it is absent, and gives the view AppUtils.MAPNIK_TILE_SOURCE.
 */
package com.calsalin.app.car.tbhost;

import android.os.Bundle;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.PrefUtils;

import org.osmdroid.views.MapView;

/**
 * Subclass layouts must contain an osmdroid MapView with id map_view, which shows the Mapnik
 * tiles; subclasses detach it in their own onDestroy.
 */
public class BaseOMapMapActivity extends BaseActivity {

	protected MapView mapView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// The tile source is set every time a layout is loaded, so any layout the subclass loads
		// shows the same tiles.
		mapView.setTileSource(AppUtils.MAPNIK_TILE_SOURCE);
	}
}
