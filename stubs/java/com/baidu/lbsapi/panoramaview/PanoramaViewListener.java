/*
 * Stand-in for the Baidu panorama SDK (not served; the vendor's imagery cloud): hears what a
 * PanoramaView loads.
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
