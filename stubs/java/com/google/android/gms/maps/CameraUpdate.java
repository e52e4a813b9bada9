/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): a camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera and
 * animateCamera to the current camera and view size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
