/*
 * Stand-in for the Baidu panorama SDK (not served; the vendor's imagery cloud): hears taps on a
 * panorama marker; the stand-in's plain panorama view takes no taps on markers.
 */
package com.baidu.lbsapi.panoramaview;

public interface OnTabMarkListener {
    void onTab();
}
