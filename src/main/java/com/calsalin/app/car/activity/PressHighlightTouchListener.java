/*
 * Touch listener that switches a view to a pressed background while the finger is down inside it.
 * After the finger lifts inside the view, onTapped runs once the tap timeout has passed. The
 * pressed flag is shared by press and release, and release returns true only when it actually
 * clears it. clickRunnable uses that result, so onTapped runs only if nothing released the press
 * first. onTouch always returns false, so the view's own touch handling still runs.
 */
package com.calsalin.app.car.activity;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;
import com.calsalin.app.car.R;

public abstract class PressHighlightTouchListener implements View.OnTouchListener {
	private final Drawable normalBackground;
	private final Drawable pressedBackground;
	private final View view;
	private Marker marker;
	private final Handler handler = new Handler();

	private boolean pressed = false;

	public PressHighlightTouchListener(View view, Drawable normal, Drawable pressed) {
		this.view = view;
		this.normalBackground = normal;
		this.pressedBackground = pressed;
	}
	public void setMarker(Marker marker){
		this.marker = marker;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Bounds are in view-local coordinates and include the edges.
		boolean inView = 0 <= x && x <= view.getWidth() && 0 <= y && y <= view.getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (inView)
				press();
			else
				release();
			break;
		case MotionEvent.ACTION_UP:
			if (inView)
				handler.postDelayed(clickRunnable, ViewConfiguration.getTapTimeout());
			else
				release();
			break;
		case MotionEvent.ACTION_CANCEL:
			release();
			break;
		case MotionEvent.ACTION_MOVE:
		default:
			if (!inView)
				release();
			break;
		}
		return false;
	}

	private final Runnable clickRunnable = new Runnable() {
		@Override
		public void run() {
			if (release()) {
				onTapped(view, marker);
			}
		}
	};

	private void press() {
		if (pressed)
			return;
		pressed = true;
		handler.removeCallbacks(clickRunnable);
		view.getBackground();
        view.setBackgroundResource(R.drawable.pop_track_press);

        // When a marker is set, its info window is shown on both press and release.
        if(marker != null){
        	marker.showInfoWindow();
		}
	}

	/**
	 * Returns true only if the view was pressed. Clears any pending click and restores
	 * normalBackground.
	 */
	private boolean release() {
		if (!pressed)
			return false;
		pressed = false;
		handler.removeCallbacks(clickRunnable);
		view.setBackgroundDrawable(normalBackground);
        if(marker != null){
        	marker.showInfoWindow();
		}
		return true;
	}

	protected abstract void onTapped(View view, Marker marker);
}
