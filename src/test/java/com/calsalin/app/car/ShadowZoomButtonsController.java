/*
 * Robolectric shadow that gives ZoomButtonsController's constructor and four setters empty bodies,
 * so a controller created during a test holds no state and every one of these calls does nothing.
 */
package com.calsalin.app.car;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric builds ZoomButtonsController without running its constructor, so the real methods
 * osmdroid's MapView calls on every zoom fail; here they keep nothing and do nothing, as zoom
 * buttons that are never shown.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

	/**
	 * The empty __constructor__ replaces the real constructor body for every instance built under
	 * this shadow.
	 */
	@Implementation
	protected void __constructor__(View ownerView) {
	}

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}

	@Implementation
	protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
	}
}
