// Stand-in for the Baidu Location SDK's LocationClientOption: keeps the options a LocationClient reads; the others are taken and not used.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    int scanSpan;
    boolean onceLocation;
    boolean needAltitude;
    boolean needAddress;

    public enum LocationMode {
        Hight_Accuracy
    }

    /**
     * Ignored here. In the SDK the mode chooses the providers; in this stub only openGps does.
     */
    public void setLocationMode(LocationMode locationMode) {
    }

    /**
     * Ignored here. The SDK converts each fix to this coordinate type.
     */
    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Milliseconds between fixes; below 1000 means a single fix. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setIsNeedAltitude(boolean needAltitude) {
        this.needAltitude = needAltitude;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }

    boolean isOnce() {
        return onceLocation || scanSpan < 1000;
    }
}
