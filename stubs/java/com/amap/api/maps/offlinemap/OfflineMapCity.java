/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): one city's offline map: its name,
 * code, size in bytes, download state and progress (0-100). The stand-in manager's states are
 * 0 downloading, 1 unzipping, 2 waiting, 3 paused, 4 downloaded and -1 not downloaded.
 */
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {
    private String city;
    private String code = "";
    private long size;
    private int completeCode;
    private int state = OfflineMapManager.NOT_DOWNLOADED;
    private String url = "";

    public OfflineMapCity() {
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getcompleteCode() {
        return completeCode;
    }

    public void setCompleteCode(int completeCode) {
        this.completeCode = completeCode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * This stub keeps the url but has no getter for it, unlike the SDK's offline city, which
     * offers getUrl.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return city;
    }
}
