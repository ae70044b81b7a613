/*
 * Connects HttpUtil's cached-request callbacks to SameCityAndWeek. It adds the user's miyaid to
 * the request parameters, hands each JSON result to disposed, and on failure passes null to
 * disposed before showing the no-network toast.
 */
package com.zennelio.miya.activity.commbook;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

class SameCityRequest extends HttpUtil.CachedRequest {
	final String url;
	final SameCityAndWeek activity;

	SameCityRequest(SameCityAndWeek activity, Context context, String key, String url) {
		super(context, key);
		this.activity = activity;
		this.url = url;
	}

	@Override
	protected boolean processResult(String json) throws Exception {
		activity.disposed(json);
		return true;
	}

	@Override
	protected void processFailed(boolean cacheExist) {
		// disposed with no body closes the loading dialog and the refresh indicator.
		activity.disposed(null);
		toastNoNet();
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("miyaid", activity.miyaid);
		Log.i("同孕周--加好友-->", url + params.toString());
	}
}
