/*
 * Stand-in for the Baidu map SDK, its panorama part (not served; a map renderer, a location
 * device, the vendor's cloud): a text label put into a panorama; it keeps what the code sets, and
 * the panorama view draws its text.
 */
package com.baidu.lbsapi.panoramaview;

import com.baidu.lbsapi.tools.Point;

public class TextMarker {
    Point position;
    String text;
    int fontColor = 0xFF000000;
    int fontSize = 12;
    int bgColor = 0xFFFFFFFF;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    OnTabMarkListener onTabMarkListener;

    public void setMarkerPosition(Point position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFontColor(int color) {
        this.fontColor = color;
    }

    /** Density-independent pixels. */
    public void setFontSize(int size) {
        this.fontSize = size;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    public void setOnTabMarkListener(OnTabMarkListener listener) {
        this.onTabMarkListener = listener;
    }
}
