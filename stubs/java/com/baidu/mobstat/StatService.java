/*
 * Plain stand-in for Baidu Mobstat (com.baidu.mobstat), an analytics service no registry serves:
 * nothing is recorded or sent.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    private StatService() {
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
    }

    public static void setAppKey(String appKey) {
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
    }

    public static void setSessionTimeOut(int seconds) {
    }

    public static void setLogSenderDelayed(int seconds) {
    }

    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval,
            boolean onlyWifi) {
    }

    public static void setDebugOn(boolean debugOn) {
    }
}
