/*
 * Stand-in for the Baidu map SDK, its panorama part (not served; a map renderer, a location
 * device, the vendor's cloud): a position for a panorama marker, x the longitude and y the
 * latitude.
 */
package com.baidu.lbsapi.tools;

public class Point {
    final double x;
    final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
