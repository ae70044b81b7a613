/*
 * Static helper that sends the user's miyaid to the share endpoint through HttpUtil.doRequest,
 * using a CachedRequest built on the application context. The answer body is not read, and nothing
 * is done on failure.
 */
package com.zennelio.miya.onekeyshare;

import android.app.Activity;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * Tells the server of a completed share, which counts towards the user's "share" coin task.
 */
public final class ShareCallback {
    private static final String URL = "http://web.app.example/front/user/share.htm";

    private ShareCallback() {
    }

    public static void reportShareSuccess(Activity activity, final String miyaid) {
        // The application context is passed so the request holds no reference to the activity.
        HttpUtil.doRequest(URL, new HttpUtil.CachedRequest(activity.getApplicationContext(), false) {
            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                return false;
            }

            @Override
            protected void processFailed(boolean fromCache) {
            }
        }, true);
    }
}
