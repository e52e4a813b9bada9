/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): hears offline-map events; for MKOfflineMap.TYPE_DOWNLOAD_UPDATE the state is the id of
 * the city whose download moved.
 */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
