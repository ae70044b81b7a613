/*
 * Plain stand-in for Umeng analytics (com.umeng.analytics), an analytics service no registry
 * serves: nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
