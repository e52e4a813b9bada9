/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): the offline map manager. It keeps a
 * small list of provinces and cities (provinces with several cities first, then the one-city
 * entries: the municipalities, Hong Kong, Macao and the country overview) and downloads nothing:
 * a download ticks the city's progress by 20 every 200 ms on the main looper, reporting each
 * step to the listener's onDownload (state 0), then unzips (1) and is done (4); one city
 * downloads at a time and the others wait (2) in order. pause stops the running and waiting
 * downloads (3); downloading a paused city resumes it. remove forgets a city's download and
 * reports onRemove. Each city's map on the server has a version (1 until publishNewVersion raises
 * it); a download gets the version current when it starts. updateOfflineCityByName checks a
 * downloaded city: it reports onCheckUpdate(true) when the server's map is newer than the one
 * downloaded, else onCheckUpdate(false) and throws AMapException; it also throws for a city that
 * is not downloaded. Removing the city and downloading it again gets the newest. Names the list
 * does not hold throw AMapException. The download state lives in this manager only.
 */
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class OfflineMapManager {
    static final int NOT_DOWNLOADED = -1;
    static final int LOADING = 0;
    static final int UNZIP = 1;
    static final int WAITING = 2;
    static final int PAUSE = 3;
    static final int SUCCESS = 4;

    private static final int STEP = 20;
    private static final long TICK_MILLIS = 200;
    private static final long MB = 1024L * 1024L;

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }

    /** The version of each city's map on the server, by name; 1 unless raised. */
    private static final Map<String, Integer> VERSIONS = new HashMap<String, Integer>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OfflineMapDownloadListener listener;
    private final List<OfflineMapProvince> provinces = new ArrayList<OfflineMapProvince>();
    private final LinkedList<OfflineMapCity> waiting = new LinkedList<OfflineMapCity>();
    /** The version each city's download gets, by name. */
    private final Map<String, Integer> downloadVersions = new HashMap<String, Integer>();
    private OfflineMapCity active;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            OfflineMapCity city = active;
            if (city == null) {
                return;
            }
            if (city.getState() == LOADING) {
                int progress = Math.min(100, city.getcompleteCode() + STEP);
                city.setCompleteCode(progress);
                if (progress >= 100) {
                    city.setState(UNZIP);
                }
                report(city.getState(), progress, city.getCity());
                handler.postDelayed(this, TICK_MILLIS);
            } else if (city.getState() == UNZIP) {
                city.setState(SUCCESS);
                active = null;
                report(SUCCESS, 100, city.getCity());
                startNext();
            }
        }
    };

    /**
     * The context is never read in this stub, unlike the SDK's manager, which works from it
     * because it stores the downloaded maps on the device.
     */
    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
        province("广东省", "440000",
                city("广州市", "440100", 62), city("深圳市", "440300", 58),
                city("佛山市", "440600", 31), city("东莞市", "441900", 27));
        province("江苏省", "320000",
                city("南京市", "320100", 44), city("苏州市", "320500", 39), city("无锡市", "320200", 25));
        province("浙江省", "330000",
                city("杭州市", "330100", 47), city("宁波市", "330200", 30), city("温州市", "330300", 26));
        province("四川省", "510000", city("成都市", "510100", 53), city("绵阳市", "510700", 18));
        province("湖北省", "420000", city("武汉市", "420100", 49), city("宜昌市", "420500", 17));
        province("北京市", "110000", city("北京市", "110000", 71));
        province("上海市", "310000", city("上海市", "310000", 66));
        province("天津市", "120000", city("天津市", "120000", 38));
        province("重庆市", "500000", city("重庆市", "500000", 45));
        province("香港特别行政区", "810000", city("香港特别行政区", "810000", 21));
        province("澳门特别行政区", "820000", city("澳门特别行政区", "820000", 6));
        province("全国概要图", "000000", city("全国概要图", "000000", 12));
    }

    /** Not the SDK's: the server gets a newer map of the named city (as tests ask). */
    public static void publishNewVersion(String name) {
        VERSIONS.put(name, version(name) + 1);
    }

    private static int version(String name) {
        Integer version = VERSIONS.get(name);
        return version == null ? 1 : version;
    }

    public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        return new ArrayList<OfflineMapProvince>(provinces);
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        ArrayList<OfflineMapCity> done = new ArrayList<OfflineMapCity>();
        for (OfflineMapCity city : allCities()) {
            if (city.getState() == SUCCESS) {
                done.add(city);
            }
        }
        return done;
    }

    /** Cities that are downloading, unzipping, waiting or paused. */
    public ArrayList<OfflineMapCity> getDownloadingCityList() {
        ArrayList<OfflineMapCity> going = new ArrayList<OfflineMapCity>();
        for (OfflineMapCity city : allCities()) {
            int state = city.getState();
            if (state == LOADING || state == UNZIP || state == WAITING || state == PAUSE) {
                going.add(city);
            }
        }
        return going;
    }

    public void downloadByCityName(String name) throws AMapException {
        download(findCity(name));
    }

    public void downloadByProvinceName(String name) throws AMapException {
        for (OfflineMapProvince province : provinces) {
            if (province.getProvinceName().equals(name)) {
                for (OfflineMapCity city : province.getCityList()) {
                    download(city);
                }
                return;
            }
        }
        throw new AMapException("no offline map for province " + name);
    }

    public void updateOfflineCityByName(final String name) throws AMapException {
        OfflineMapCity city = findCity(name);
        if (city.getState() != SUCCESS) {
            throw new AMapException(name + " has no downloaded offline map");
        }
        final boolean newer = downloadVersions.get(name) < version(name);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCheckUpdate(newer, name);
            }
        });
        if (!newer) {
            throw new AMapException(name + " offline map is up to date");
        }
    }

    /** Pauses the running download and every waiting one. */
    public void pause() {
        handler.removeCallbacks(tick);
        if (active != null) {
            OfflineMapCity city = active;
            active = null;
            if (city.getState() == UNZIP) {
                // Unzipping finishes rather than stops half-way.
                city.setState(SUCCESS);
                report(SUCCESS, 100, city.getCity());
            } else {
                city.setState(PAUSE);
                report(PAUSE, city.getcompleteCode(), city.getCity());
            }
        }
        for (OfflineMapCity city : waiting) {
            city.setState(PAUSE);
        }
        waiting.clear();
    }

    /** Forgets a city's download; the next waiting city is not started by this. */
    public void remove(final String name) {
        OfflineMapCity city = null;
        for (OfflineMapCity each : allCities()) {
            if (each.getCity().equals(name)) {
                city = each;
                break;
            }
        }
        final boolean found = city != null;
        if (found) {
            if (city == active) {
                handler.removeCallbacks(tick);
                active = null;
            }
            waiting.remove(city);
            city.setState(NOT_DOWNLOADED);
            city.setCompleteCode(0);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemove(found, name, found ? "" : "no offline map for " + name);
            }
        });
    }

    private void download(OfflineMapCity city) {
        int state = city.getState();
        if (state == SUCCESS) {
            report(SUCCESS, 100, city.getCity());
        } else if (state == PAUSE || state == NOT_DOWNLOADED) {
            if (state == NOT_DOWNLOADED) {
                city.setCompleteCode(0);
                downloadVersions.put(city.getCity(), version(city.getCity()));
            }
            if (active == null) {
                start(city);
            } else {
                city.setState(WAITING);
                waiting.add(city);
            }
        }
        // Downloading, unzipping and waiting cities are already on their way.
    }

    private void start(OfflineMapCity city) {
        active = city;
        city.setState(LOADING);
        report(LOADING, city.getcompleteCode(), city.getCity());
        handler.postDelayed(tick, TICK_MILLIS);
    }

    private void startNext() {
        if (active == null && !waiting.isEmpty()) {
            start(waiting.removeFirst());
        }
    }

    private void report(final int status, final int completeCode, final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownload(status, completeCode, name);
            }
        });
    }

    private OfflineMapCity findCity(String name) throws AMapException {
        for (OfflineMapCity city : allCities()) {
            if (city.getCity().equals(name)) {
                return city;
            }
        }
        throw new AMapException("no offline map for city " + name);
    }

    private List<OfflineMapCity> allCities() {
        List<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
        for (OfflineMapProvince province : provinces) {
            cities.addAll(province.getCityList());
        }
        return cities;
    }

    private void province(String name, String code, OfflineMapCity... cities) {
        OfflineMapProvince province = new OfflineMapProvince();
        province.setProvinceName(name);
        province.setProvinceCode(code);
        ArrayList<OfflineMapCity> list = new ArrayList<OfflineMapCity>();
        for (OfflineMapCity city : cities) {
            list.add(city);
        }
        province.setCityList(list);
        provinces.add(province);
    }

    private static OfflineMapCity city(String name, String code, int megabytes) {
        OfflineMapCity city = new OfflineMapCity();
        city.setCity(name);
        city.setCode(code);
        city.setSize(megabytes * MB);
        return city;
    }
}
