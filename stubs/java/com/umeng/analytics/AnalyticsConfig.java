/*
 * Plain stand-in for Umeng analytics (com.umeng.analytics), an analytics service no registry
 * serves: nothing is recorded or sent.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    private AnalyticsConfig() {
    }

    public static void setChannel(String channel) {
    }
}
