/*
 * Stand-in for the Tencent raster map SDK's BitmapDescriptor (the SDK is not served: renderer and
 * vendor cloud). Holds the icon the code made: a bitmap, or a drawable resource id to be loaded by
 * whoever draws it. The stand-in map view draws a plain background, so icons are only kept.
 */
package com.tencent.mapsdk.raster.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
