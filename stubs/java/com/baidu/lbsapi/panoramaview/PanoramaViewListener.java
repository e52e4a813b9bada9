/*
 * Stand-in for the Baidu map SDK, its panorama part (not served; a map renderer, a location
 * device, the vendor's cloud): hears what a PanoramaView loads.
 */
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {
    void onCustomMarkerClick(String key);

    void onDescriptionLoadEnd(String json);

    void onLoadPanoramaBegin();

    void onLoadPanoramaEnd(String json);

    void onLoadPanoramaError(String error);

    void onMessage(String message, int type);
}
