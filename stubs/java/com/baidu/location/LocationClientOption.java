/*
 * Plain stand-in for the Baidu location SDK (com.baidu.location), a device location service no
 * registry serves: it reports no fix unless a test sets one with LocationClient.setTestLocation.
 */
package com.baidu.location;

/**
 * Options of a LocationClient; kept, not acted on.
 */
public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    private String coorType;
    private int scanSpan;
    private boolean needAddress;
    private LocationMode locationMode;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
