/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): offline map packages. The city list is a small table in this file (the country
 * package, four hot cities, three provinces with their cities, two more cities). Downloads are
 * pretended and store nothing: start queues a city (WAITING); one city at a time is DOWNLOADING,
 * its ratio rising by 10 every 300 ms on the main looper, each step reported to the listeners
 * of every live MKOfflineMap as TYPE_DOWNLOAD_UPDATE with the city id; at 100 it is FINISHED and
 * the next waiting city starts. pause sets SUSPENDED, remove forgets the city. The download
 * state is one per process, shared by every MKOfflineMap, and moves only while at least one of
 * them is initialized and not destroyed. getAllUpdateInfo answers null while no city is started
 * (or all started ones were removed). Each city's package on the server has a version (1 until
 * publishNewVersion raises it); a city keeps the version current when it was started, and a
 * finished city whose package has got newer since reports update; removing and starting it
 * again downloads the newest.
 */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    /**
     * The SDK's MKOfflineMap sends further event types, such as TYPE_NEW_OFFLINE and
     * TYPE_VER_UPDATE; this stub has and sends only TYPE_DOWNLOAD_UPDATE.
     */
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    private static final int TYPE_COUNTRY = 0;
    private static final int TYPE_PROVINCE = 1;
    private static final int TYPE_CITY = 2;
    private static final int STEP_PERCENT = 10;
    private static final long STEP_MS = 300;

    /** One package of the table. */
    private static final class City {
        final int id;
        final String name;
        final int type;
        final int size;
        final double lat;
        final double lng;
        final int level;
        final int[] children;

        City(int id, String name, int type, int size, double lat, double lng, int level,
                int... children) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.size = size;
            this.lat = lat;
            this.lng = lng;
            this.level = level;
            this.children = children;
        }
    }

    private static final City[] CITIES = {
        new City(1, "全国基础包", TYPE_COUNTRY, 6_291_456, 35.86, 104.20, 4),
        new City(101, "北京市", TYPE_CITY, 83_886_080, 39.915, 116.404, 11),
        new City(102, "上海市", TYPE_CITY, 73_400_320, 31.230, 121.474, 11),
        new City(103, "广州市", TYPE_CITY, 52_428_800, 23.129, 113.264, 11),
        new City(104, "深圳市", TYPE_CITY, 47_185_920, 22.543, 114.058, 11),
        new City(105, "东莞市", TYPE_CITY, 26_214_400, 23.021, 113.752, 11),
        new City(106, "杭州市", TYPE_CITY, 41_943_040, 30.274, 120.155, 11),
        new City(107, "宁波市", TYPE_CITY, 28_311_552, 29.868, 121.544, 11),
        new City(108, "成都市", TYPE_CITY, 45_088_768, 30.572, 104.066, 11),
        new City(109, "重庆市", TYPE_CITY, 49_283_072, 29.563, 106.552, 11),
        new City(200, "广东省", TYPE_PROVINCE, 0, 23.132, 113.266, 8, 103, 104, 105),
        new City(300, "浙江省", TYPE_PROVINCE, 0, 30.267, 120.153, 8, 106, 107),
        new City(400, "四川省", TYPE_PROVINCE, 0, 30.651, 104.076, 8, 108),
    };
    private static final int[] HOT = {101, 102, 103, 104};
    private static final int[] ALL = {1, 101, 102, 109, 200, 300, 400};

    /** The download state of the process, shared by every MKOfflineMap. */
    private static final Map<Integer, MKOLUpdateElement> DOWNLOADS =
            new LinkedHashMap<Integer, MKOLUpdateElement>();
    private static final ArrayList<MKOfflineMap> LIVE = new ArrayList<MKOfflineMap>();
    private static Handler handler;

    /** The version of each city's package on the server, by city id; 1 unless raised. */
    private static final Map<Integer, Integer> VERSIONS = new HashMap<Integer, Integer>();
    /** The version each started city downloads, by city id. */
    private static final Map<Integer, Integer> STARTED_VERSIONS = new HashMap<Integer, Integer>();

    private MKOfflineMapListener listener;

    /** Not the SDK's: the server gets a newer package of the named city (as tests ask). */
    public static void publishNewVersion(String cityName) {
        for (City city : CITIES) {
            if (city.name.equals(cityName)) {
                VERSIONS.put(city.id, version(city.id) + 1);
            }
        }
    }

    private static int version(int cityID) {
        Integer version = VERSIONS.get(cityID);
        return version == null ? 1 : version;
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        if (!LIVE.contains(this)) {
            LIVE.add(this);
        }
        tick();
        return true;
    }

    public void destroy() {
        LIVE.remove(this);
        listener = null;
    }

    public ArrayList<MKOLSearchRecord> getHotCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        for (int id : HOT) {
            list.add(record(city(id)));
        }
        return list;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        for (int id : ALL) {
            list.add(record(city(id)));
        }
        return list;
    }

    /** Copies of the state of every city started and not removed, or null when there is none. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        if (DOWNLOADS.isEmpty()) {
            return null;
        }
        ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
        for (MKOLUpdateElement element : DOWNLOADS.values()) {
            list.add(copy(element));
        }
        return list;
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        MKOLUpdateElement element = DOWNLOADS.get(cityID);
        return element == null ? null : copy(element);
    }

    /** Queues a city (type 0 or 2) of the table; false for anything else or a finished city. */
    public boolean start(int cityID) {
        City city = city(cityID);
        if (city == null || city.type == TYPE_PROVINCE) {
            return false;
        }
        MKOLUpdateElement element = DOWNLOADS.get(cityID);
        if (element == null) {
            element = new MKOLUpdateElement();
            element.cityID = city.id;
            element.cityName = city.name;
            element.geoPt = new LatLng(city.lat, city.lng);
            element.level = city.level;
            element.serversize = city.size;
            element.size = 0;
            element.ratio = 0;
            element.status = MKOLUpdateElement.WAITING;
            DOWNLOADS.put(cityID, element);
            STARTED_VERSIONS.put(cityID, version(cityID));
        } else if (element.status == MKOLUpdateElement.FINISHED) {
            return false;
        } else if (element.status == MKOLUpdateElement.SUSPENDED) {
            element.status = MKOLUpdateElement.WAITING;
        }
        promote();
        tick();
        return true;
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement element = DOWNLOADS.get(cityID);
        if (element == null || (element.status != MKOLUpdateElement.DOWNLOADING
                && element.status != MKOLUpdateElement.WAITING)) {
            return false;
        }
        element.status = MKOLUpdateElement.SUSPENDED;
        promote();
        return true;
    }

    /**
     * The SDK's MKOfflineMap also has update and searchCity; this stub has neither, so a newer
     * package is fetched only by remove and then start.
     */
    public boolean remove(int cityID) {
        if (DOWNLOADS.remove(cityID) == null) {
            return false;
        }
        promote();
        return true;
    }

    // ---- inside the stand-in ----

    /** Lets the first waiting city download when none is downloading. */
    private static void promote() {
        for (MKOLUpdateElement element : DOWNLOADS.values()) {
            if (element.status == MKOLUpdateElement.DOWNLOADING) {
                return;
            }
        }
        for (MKOLUpdateElement element : DOWNLOADS.values()) {
            if (element.status == MKOLUpdateElement.WAITING) {
                element.status = MKOLUpdateElement.DOWNLOADING;
                return;
            }
        }
    }

    private static MKOLUpdateElement downloading() {
        for (MKOLUpdateElement element : DOWNLOADS.values()) {
            if (element.status == MKOLUpdateElement.DOWNLOADING) {
                return element;
            }
        }
        return null;
    }

    /** Schedules the next step while a city downloads and some MKOfflineMap is live. */
    private static void tick() {
        if (LIVE.isEmpty() || downloading() == null) {
            return;
        }
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(STEP);
        handler.postDelayed(STEP, STEP_MS);
    }

    private static final Runnable STEP = new Runnable() {
        @Override
        public void run() {
            step();
            tick();
        }
    };

    private static void step() {
        if (LIVE.isEmpty()) {
            return;
        }
        MKOLUpdateElement element = downloading();
        if (element == null) {
            return;
        }
        element.ratio = Math.min(100, element.ratio + STEP_PERCENT);
        element.size = (int) ((long) element.serversize * element.ratio / 100);
        if (element.ratio >= 100) {
            element.status = MKOLUpdateElement.FINISHED;
            promote();
        }
        for (MKOfflineMap map : new ArrayList<MKOfflineMap>(LIVE)) {
            if (map.listener != null) {
                map.listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, element.cityID);
            }
        }
    }

    private static City city(int id) {
        for (City city : CITIES) {
            if (city.id == id) {
                return city;
            }
        }
        return null;
    }

    private static MKOLSearchRecord record(City city) {
        MKOLSearchRecord record = new MKOLSearchRecord();
        record.cityID = city.id;
        record.cityName = city.name;
        record.cityType = city.type;
        record.size = city.size;
        if (city.children.length > 0) {
            record.childCities = new ArrayList<MKOLSearchRecord>();
            for (int child : city.children) {
                MKOLSearchRecord childRecord = record(city(child));
                record.childCities.add(childRecord);
                record.size += childRecord.size;
            }
        }
        return record;
    }

    private static MKOLUpdateElement copy(MKOLUpdateElement e) {
        MKOLUpdateElement c = new MKOLUpdateElement();
        c.cityID = e.cityID;
        c.cityName = e.cityName;
        c.ratio = e.ratio;
        c.status = e.status;
        c.update = e.status == MKOLUpdateElement.FINISHED
                && STARTED_VERSIONS.get(e.cityID) < version(e.cityID);
        c.geoPt = e.geoPt;
        c.level = e.level;
        c.serversize = e.serversize;
        c.size = e.size;
        return c;
    }
}
