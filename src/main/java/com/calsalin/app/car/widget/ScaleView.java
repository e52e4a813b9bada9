/*
 * refreshScaleView turns the map camera's latitude and zoom into metres per pixel and takes the
 * round length that fits in MAX_BAR_DP. It stores the bar's pixel width and its label for onDraw.
 * setMap runs it once; after that the screen must call it whenever the camera moves, or the bar
 * keeps the old scale. Until a map is set the label is null and nothing is drawn.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calsalin.app.car.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * The scale bar of a Google map: a bar of a round length (1, 2 or 5 times a power of ten metres)
 * with that length written above it, at most MAX_BAR_DP wide.
 */
public class ScaleView extends View {

    /**
     * Also the width onMeasure reserves, so the longest bar fits in the view.
     */
    private static final int MAX_BAR_DP = 100;
    // Metres per dp at the equator at zoom 0, where the Google map's world is 256 dp wide.
    private static final double EQUATOR_METERS_PER_DP = 156543.03392;

    private GoogleMap map;
    private Paint paint;
    private float density;
    private String label;
    private float barWidth;

    public ScaleView(Context context) {
        super(context);
        init(context);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
    }

    public void setMap(GoogleMap map) {
        this.map = map;
        refreshScaleView();
    }

    /**
     * Measures the scale again from the map's camera; call it when the camera has moved.
     */
    public void refreshScaleView() {
        if (map == null) {
            return;
        }
        CameraPosition position = map.getCameraPosition();
        // At latitude 0, zoom 10 and density 2: 156543.03392 / 1024 ≈ 152.87 m per dp, so about
        // 76.44 m per pixel. The cosine makes a pixel cover less ground away from the equator.
        double metersPerPixel = EQUATOR_METERS_PER_DP * Math.cos(Math.toRadians(position.target.latitude))
                / Math.pow(2, position.zoom) / density;
        double maxMeters = MAX_BAR_DP * density * metersPerPixel;
        // Continuing: 200 px hold about 15287 m, which rounds down to 10000 m. The bar is drawn
        // 10000 / 76.44 ≈ 130.8 px wide and labelled 10 with the kilometre unit.
        int meters = roundDown(maxMeters);
        barWidth = (float) (meters / metersPerPixel);
        if (meters >= 1000) {
            // Lengths from 1000 up are 1, 2 or 5 times a power of ten, so dividing by 1000 is
            // exact.
            label = (meters / 1000) + getContext().getString(R.string.unit_meter_km);
        } else {
            label = meters + getContext().getString(R.string.unit_meter);
        }
        invalidate();
    }

    // The largest of 1, 2 and 5 times a power of ten that is not above meters, at least 1.
    private static int roundDown(double meters) {
        int power = 1;
        // Stopping at 100000000 keeps 5 * power at 500000000, inside int. For example, 3700 stops
        // at power 1000 and returns 2000, and anything below 2 returns 1.
        while (power * 10L <= meters && power < 100000000) {
            power *= 10;
        }
        if (5 * power <= meters) {
            return 5 * power;
        }
        if (2 * power <= meters) {
            return 2 * power;
        }
        return power;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (MAX_BAR_DP * density + paint.getStrokeWidth()) + getPaddingLeft() + getPaddingRight();
        // Room for one text line, the 6 dp ticks and the stroke.
        int height = (int) (paint.getFontSpacing() + 6 * density + paint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (label == null) {
            return;
        }
        // Half the stroke width in from the padding keeps the end ticks from being cut at the
        // edge.
        float left = getPaddingLeft() + paint.getStrokeWidth() / 2;
        float right = left + barWidth;
        float bottom = getHeight() - getPaddingBottom() - paint.getStrokeWidth() / 2;
        float tickTop = bottom - 6 * density;
        // The baseline sits one descent above the tick tops, so letters below the baseline do not
        // touch the ticks.
        canvas.drawText(label, left, tickTop - paint.descent(), paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, bottom, left, tickTop, paint);
        canvas.drawLine(right, bottom, right, tickTop, paint);
    }
}
