/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): a marker on the map. It keeps the position, rotation and extra bundle it was given and
 * gives them back; the map view draws its icon there.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    LatLng position;
    BitmapDescriptor icon;
    boolean draggable;
    float rotate;
    Bundle extraInfo;
    float anchorX;
    float anchorY;

    Marker() {
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.position = position;
        changed();
    }

    /** Degrees, counter-clockwise. */
    public void setRotate(float rotate) {
        this.rotate = rotate;
        changed();
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
