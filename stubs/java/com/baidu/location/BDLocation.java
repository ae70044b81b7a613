/*
 * Plain stand-in for the Baidu location SDK (com.baidu.location), a device location service no
 * registry serves: it reports no fix unless a test sets one with LocationClient.setTestLocation.
 */
package com.baidu.location;

/**
 * A location fix; the setters are for tests.
 */
public class BDLocation {
    private String addrStr;
    private String province;
    private String city;
    private double latitude;
    private double longitude;

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
