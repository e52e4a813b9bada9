/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): something added to the map. It stays on the map that added it until removed or until
 * the map is cleared; a hidden overlay stays on the map but is not drawn or tapped.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;
    boolean visible = true;
    /**
     * The SDK's Overlay also offers setZIndex, isVisible and extra info; this stub has only remove
     * and setVisible.
     */
    int zIndex;

    Overlay() {
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    void changed() {
        if (map != null) {
            map.overlaysChanged();
        }
    }
}
