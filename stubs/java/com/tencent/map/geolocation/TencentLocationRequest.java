/*
 * Stand-in for the Tencent location SDK's TencentLocationRequest (the SDK is not served: device
 * positioning and vendor cloud). Keeps how often the code wants a fix (10 s unless it says).
 */
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    private long interval = 10000;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
