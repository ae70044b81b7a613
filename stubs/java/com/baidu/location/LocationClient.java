/*
 * Plain stand-in for the Baidu location SDK (com.baidu.location), a device location service no
 * registry serves: it reports no fix unless a test sets one with LocationClient.setTestLocation.
 */
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * start() and requestLocation() hand the location set by setTestLocation (if any) to the
 * registered listeners, on the calling thread, while the client is started. Without one no
 * callback comes.
 */
public class LocationClient {
    private static volatile BDLocation testLocation;

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    /** Sets the fix that clients report from now on; null means no fix. */
    public static void setTestLocation(BDLocation location) {
        testLocation = location;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        report();
    }

    public void stop() {
        started = false;
    }

    public void requestLocation() {
        if (started) {
            report();
        }
    }

    private void report() {
        BDLocation location = testLocation;
        if (location == null) {
            return;
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            if (!started) {
                break;
            }
            listener.onReceiveLocation(location);
        }
    }
}
