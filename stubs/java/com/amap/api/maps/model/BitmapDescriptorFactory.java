/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): makes marker icons from a drawable
 * resource, a bitmap or a view. Nothing is rendered; the descriptor keeps its source.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    /**
     * Keeps the view itself, where the SDK draws it into a bitmap here.
     */
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(view);
    }
}
