/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): the outline of a polygon or circle, width in pixels and ARGB colour.
 */
package com.baidu.mapapi.map;

public final class Stroke {
    /**
     * The SDK's Stroke makes strokeWidth and color public; here they are package-private.
     */
    final int strokeWidth;
    final int color;

    public Stroke(int width, int color) {
        this.strokeWidth = width;
        this.color = color;
    }
}
