/*
 * Plain stand-in for the Baidu location SDK (com.baidu.location), a device location service no
 * registry serves: it reports no fix unless a test sets one with LocationClient.setTestLocation.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
