/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): how the location client works. The
 * stand-in client reads the interval (default 2000 ms); the mode is only kept, since every fix
 * comes from the phone's own location.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;

    public enum AMapLocationMode {
        /**
         * The only mode in this stub, unlike the SDK's enum, which also has Battery_Saving and
         * Device_Sensors.
         */
        Hight_Accuracy
    }

    public AMapLocationClientOption() {
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    public AMapLocationClientOption setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
