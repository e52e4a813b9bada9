/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): a marker image, either a copy of a bitmap the code handed over or a drawable resource
 * id. The map uses its size to place a marker's info window above the marker.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Height in pixels of the image, 0 when it cannot be read. */
    int height(Context context) {
        if (bitmap != null) {
            return bitmap.getHeight();
        }
        if (context == null || resourceId == 0) {
            return 0;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the size is read, not the pixels. A failed decode leaves outHeight at -1, which
            // the max turns into 0.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            return Math.max(0, options.outHeight);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
