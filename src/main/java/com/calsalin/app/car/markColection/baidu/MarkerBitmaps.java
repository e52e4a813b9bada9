/*
 * Renders a detached view into a new bitmap, so map libraries that need a bitmap icon can show a
 * laid-out marker view.
 */
package com.calsalin.app.car.markColection.baidu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Pictures of marker views, for maps that take a marker icon only as a bitmap. */
public class MarkerBitmaps {

	/**
	 * Draws a view that is not on the screen (an inflated marker layout) into a bitmap of its own
	 * measured size, after measuring it unconstrained and laying it out.
	 */
	public static Bitmap toBitmap(View view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		// At least 1 pixel in each direction, because Bitmap.createBitmap rejects a width or
		// height of zero.
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		// Layout gives the view and its children their positions; without it they would draw at
		// unset positions.
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
