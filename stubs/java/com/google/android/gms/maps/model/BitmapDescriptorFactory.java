/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): makes marker images. fromBitmap keeps a copy, because the real factory hands the pixels
 * to the map at once and callers may recycle their bitmap right afterwards.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("null bitmap");
        }
        Bitmap copy = image.copy(image.getConfig() != null ? image.getConfig()
                : Bitmap.Config.ARGB_8888, false);
        // If the copy fails, the caller's own bitmap is kept, so recycling it also reaches the
        // marker.
        return new BitmapDescriptor(copy != null ? copy : image, 0);
    }
}
