/*
 * Stand-in for the Baidu map SDK, its panorama part (not served; a map renderer, a location
 * device, the vendor's cloud): the street panorama view. There is no imagery: the view draws a
 * plain light sky-and-ground background and the texts of the markers the code adds, one under
 * another, in their colours. setPanorama answers on the main looper like a load:
 * onLoadPanoramaBegin, then onLoadPanoramaEnd with a JSON description {"id": ..., "x": longitude,
 * "y": latitude} of a panorama at that very point (no road name is known); a point outside the
 * valid range or at exactly 0,0 gets onLoadPanoramaError instead.
 */
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PanoramaView extends View {
    private static final int SKY = 0xFFDCEBF5;
    private static final int GROUND = 0xFFE9E4DA;

    public enum ImageDefinition {
        ImageDefinitionMiddle
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<TextMarker> markers = new ArrayList<TextMarker>();
    private ImageDefinition imageLevel = ImageDefinition.ImageDefinitionMiddle;
    private PanoramaViewListener listener;
    private boolean destroyed;

    public PanoramaView(Context context) {
        super(context);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanoramaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPanoramaImageLevel(ImageDefinition level) {
        // The level is only stored and the plain background looks the same at any level, whereas
        // the real panorama view uses it to choose how sharp the loaded imagery is.
        this.imageLevel = level;
    }

    public void setPanoramaViewListener(PanoramaViewListener listener) {
        this.listener = listener;
    }

    public void setPanorama(final double longitude, final double latitude) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                listener.onLoadPanoramaBegin();
                if (Double.isNaN(latitude) || Double.isNaN(longitude)
                        || Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                        || (latitude == 0 && longitude == 0)) {
                    listener.onLoadPanoramaError("no panorama at this point");
                    return;
                }
                listener.onLoadPanoramaEnd(describe(longitude, latitude));
            }
        });
    }

    public void addMarker(TextMarker marker) {
        if (marker != null && !markers.contains(marker)) {
            markers.add(marker);
            invalidate();
        }
    }

    public void removeAllMarker() {
        markers.clear();
        invalidate();
    }

    /** The view loads nothing more and calls the listener no more. */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        markers.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(SKY);
        canvas.drawRect(0, 0, w, h / 2f, paint);
        paint.setColor(GROUND);
        canvas.drawRect(0, h / 2f, w, h, paint);
        float density = getResources().getDisplayMetrics().density;
        float y = h / 2f;
        for (TextMarker marker : markers) {
            if (marker.text == null) {
                continue;
            }
            paint.setTextSize(marker.fontSize * density);
            float textWidth = paint.measureText(marker.text);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float boxW = textWidth + (marker.paddingLeft + marker.paddingRight) * density;
            float boxH = (metrics.descent - metrics.ascent)
                    + (marker.paddingTop + marker.paddingBottom) * density;
            float left = (w - boxW) / 2f;
            paint.setColor(marker.bgColor);
            canvas.drawRect(left, y, left + boxW, y + boxH, paint);
            paint.setColor(marker.fontColor);
            canvas.drawText(marker.text, left + marker.paddingLeft * density,
                    y + marker.paddingTop * density - metrics.ascent, paint);
            y += boxH + 4 * density;
        }
    }

    private static String describe(double longitude, double latitude) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", String.format(Locale.ROOT, "%.6f,%.6f", longitude, latitude));
            json.put("x", longitude);
            json.put("y", latitude);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
