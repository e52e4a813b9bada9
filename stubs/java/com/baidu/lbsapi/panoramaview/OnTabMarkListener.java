/*
 * Stand-in for the Baidu map SDK, its panorama part (not served; a map renderer, a location
 * device, the vendor's cloud): hears taps on a panorama marker; the stand-in's plain panorama view
 * takes no taps on markers.
 */
package com.baidu.lbsapi.panoramaview;

public interface OnTabMarkListener {
    void onTab();
}
