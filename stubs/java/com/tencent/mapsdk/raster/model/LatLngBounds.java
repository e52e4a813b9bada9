/*
 * Stand-in for the Tencent raster map SDK's LatLngBounds (the SDK is not served: renderer and
 * vendor cloud). A real box: the builder keeps the smallest latitude/longitude box that holds
 * every point included.
 */
package com.tencent.mapsdk.raster.model;

public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public static final class Builder {
        private boolean empty = true;
        private double south;
        private double west;
        private double north;
        private double east;

        public Builder() {
        }

        public Builder include(LatLng point) {
            if (empty) {
                south = north = point.getLatitude();
                west = east = point.getLongitude();
                empty = false;
            } else {
                south = Math.min(south, point.getLatitude());
                north = Math.max(north, point.getLatitude());
                west = Math.min(west, point.getLongitude());
                east = Math.max(east, point.getLongitude());
            }
            return this;
        }

        public LatLngBounds build() {
            if (empty) {
                throw new IllegalStateException("no point was included");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
