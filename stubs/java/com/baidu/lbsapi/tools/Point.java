/*
 * Stand-in for the Baidu panorama SDK (not served; the vendor's imagery cloud): a position for a
 * panorama marker, x the longitude and y the latitude.
 */
package com.baidu.lbsapi.tools;

public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
