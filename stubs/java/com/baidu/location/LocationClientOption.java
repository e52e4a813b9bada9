/*
 * Stand-in for the Baidu map SDK, its location part (not served; a map renderer, a location
 * device, the vendor's cloud): how a LocationClient is to locate. Only the scan span changes what
 * the stand-in does; the other settings are kept.
 */
package com.baidu.location;

public class LocationClientOption {
    String prodName;
    String coorType;
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean needAddress;
    int scanSpan;

    public enum LocationMode {
        Hight_Accuracy
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Milliseconds between fixes; under 1000 means one fix per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
