package com.zennelio.miya.activity;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Cached GET whose answer is a JSON object, handed to onMySuccess. A body that is not a JSON
 * object counts as a failure and is not cached.
 */
public abstract class JsonHttpResponseHandler extends HttpUtil.CachedRequest {

	private final String tag;

	public JsonHttpResponseHandler(Context context, String key, String tag) {
		super(context, key);
		this.tag = tag;
	}

	protected abstract void onMySuccess(JSONObject obj);

	@Override
	protected void initParams(Map<String, Object> params) {
	}

	@Override
	protected boolean processResult(String result) throws Exception {
		onMySuccess(new JSONObject(result));
		return true;
	}

	@Override
	protected void processFailed(boolean fromCache) {
		Log.i("http", tag + " failed" + (fromCache ? " (no network)" : ""));
	}
}
