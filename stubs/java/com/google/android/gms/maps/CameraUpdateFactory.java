/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): makes camera moves. newLatLngBounds picks the largest zoom at which the box, plus the
 * padding on each side, fits the map view, and centres the box, by the same Web-Mercator
 * geometry as Projection.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        });
    }

    /**
     * This move also works before the map view has a size, since GoogleMap falls back to the
     * display's size. The real update throws IllegalStateException when applied before the map has
     * undergone layout. Tilt and bearing are reset to 0 as in the real map.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double west = Projection.mercatorX(bounds.southwest.longitude);
                double east = Projection.mercatorX(bounds.northeast.longitude);
                double spanX = east - west;
                if (spanX < 0) {
                    spanX += 1.0;
                }
                double north = Projection.mercatorY(bounds.northeast.latitude);
                double south = Projection.mercatorY(bounds.southwest.latitude);
                double spanY = south - north;
                double centreX = west + spanX / 2.0;
                double centreY = (north + south) / 2.0;
                LatLng centre = new LatLng(Projection.latitudeOf(centreY),
                        Projection.longitudeOf(centreX));
                double room = Math.max(1, width - 2 * padding);
                double roomY = Math.max(1, height - 2 * padding);
                double zoom = Double.POSITIVE_INFINITY;
                double tile = Projection.TILE_SIZE * density;
                if (spanX > 0) {
                    zoom = Math.min(zoom, log2(room / (spanX * tile)));
                }
                if (spanY > 0) {
                    zoom = Math.min(zoom, log2(roomY / (spanY * tile)));
                }
                return new CameraPosition(centre, (float) zoom, 0f, 0f);
            }
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
