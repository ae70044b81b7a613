/*
 * Plain stand-in for the Baidu location SDK (com.baidu.location), a device location service no
 * registry serves: it reports the fix a test sets with LocationClient.setTestLocation, and else, as a
 * device with no fix does, a location with no province, city or address.
 */
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * start() and requestLocation() hand the location set by setTestLocation (or an empty one) to the
 * registered listeners, on the calling thread, while the client is started.
 */
public class LocationClient {
    private static volatile BDLocation testLocation;

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    /** Sets the fix that clients report from now on; null means no fix (an empty location). */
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
        BDLocation location = testLocation != null ? testLocation : new BDLocation();
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            if (!started) {
                break;
            }
            listener.onReceiveLocation(location);
        }
    }
}
