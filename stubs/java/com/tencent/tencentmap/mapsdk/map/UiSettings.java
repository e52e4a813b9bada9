/*
 * Stand-in for the Tencent raster map SDK's UiSettings (the SDK is not served: renderer and vendor
 * cloud). Keeps the settings the code makes; the plain stand-in map view draws no scale bar or
 * logo.
 */
package com.tencent.tencentmap.mapsdk.map;

public final class UiSettings {
    private boolean scaleControlsEnabled;
    private int logoPosition;
    private int scaleViewPosition;

    UiSettings() {
    }

    /**
     * Only stored here; the Tencent SDK would show or hide its scale bar.
     */
    public void setScaleControlsEnabled(boolean enabled) {
        this.scaleControlsEnabled = enabled;
    }

    public void setLogoPosition(int position) {
        this.logoPosition = position;
    }

    public void setScaleViewPosition(int position) {
        this.scaleViewPosition = position;
    }
}
