/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): the download state of one offline city, a copy taken when asked for. status is one of
 * the constants below (StringUtils.getStatusText names them: 1 downloading, 2 waiting, 3 paused,
 * 4 finished); ratio is the percentage done; serversize the package size and size the bytes
 * downloaded so far; geoPt and level the city's centre and the zoom that shows it; update says
 * whether the server has a newer package than the finished one (see MKOfflineMap).
 */
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    /**
     * The SDK also names status 0 as undefined and has further error and installing states; this
     * stub has only these four.
     */
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public int ratio;
    public int status;
    public boolean update;
    public LatLng geoPt;
    public int level;
    public int serversize;
    public int size;
}
