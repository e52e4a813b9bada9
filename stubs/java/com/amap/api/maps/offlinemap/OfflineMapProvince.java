/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a province and its cities' offline
 * maps. Its size, progress and state follow its cities: the size is their sum, the progress
 * their size-weighted progress, the state downloaded when all are, else the first of
 * downloading, unzipping, waiting, paused that any city is in, else not downloaded. The stand-in
 * downloads nothing, so the address is empty.
 */
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince {
    private String provinceName;
    private String provinceCode = "";
    private ArrayList<OfflineMapCity> cityList = new ArrayList<OfflineMapCity>();

    public OfflineMapProvince() {
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String name) {
        this.provinceName = name;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    void setProvinceCode(String code) {
        this.provinceCode = code;
    }

    public ArrayList<OfflineMapCity> getCityList() {
        return cityList;
    }

    public void setCityList(ArrayList<OfflineMapCity> cities) {
        this.cityList = cities != null ? cities : new ArrayList<OfflineMapCity>();
    }

    public long getSize() {
        long size = 0;
        for (OfflineMapCity city : cityList) {
            size += city.getSize();
        }
        return size;
    }

    public int getcompleteCode() {
        long size = getSize();
        if (size <= 0) {
            return 0;
        }
        double done = 0;
        for (OfflineMapCity city : cityList) {
            int progress = city.getState() == OfflineMapManager.SUCCESS ? 100 : city.getcompleteCode();
            done += city.getSize() * (double) progress;
        }
        return (int) (done / size);
    }

    public int getState() {
        if (cityList.isEmpty()) {
            return OfflineMapManager.NOT_DOWNLOADED;
        }
        boolean allDone = true;
        for (OfflineMapCity city : cityList) {
            allDone &= city.getState() == OfflineMapManager.SUCCESS;
        }
        if (allDone) {
            return OfflineMapManager.SUCCESS;
        }
        int[] order = {OfflineMapManager.LOADING, OfflineMapManager.UNZIP,
                OfflineMapManager.WAITING, OfflineMapManager.PAUSE};
        for (int state : order) {
            for (OfflineMapCity city : cityList) {
                if (city.getState() == state) {
                    return state;
                }
            }
        }
        return OfflineMapManager.NOT_DOWNLOADED;
    }

    public String getUrl() {
        return "";
    }

    @Override
    public String toString() {
        return provinceName;
    }
}
