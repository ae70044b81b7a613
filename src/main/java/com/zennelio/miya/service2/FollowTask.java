/*
 * Request hooks for UserApi.follow. The caller's parameters are copied in and the assembled map is
 * logged. A reply has its status string posted as 10081 through UserApi.sendMessage, and a failed
 * request posts 2100.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class FollowTask extends HttpUtil.CachedRequest {
	final UserApi owner;
	final HashMap params;

	FollowTask(UserApi paramUserApi, Context paramContext, HashMap paramHashMap) {
		super(paramContext, false);
		owner = paramUserApi;
		params = paramHashMap;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		JSONObject localJSONObject = new JSONObject(paramString);
		// A missing status key throws JSONException out of processResult, so no 10081 message is
		// posted.
		String str = localJSONObject.getString("status");
		owner.sendMessage(10081, str);
		return true;
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		owner.sendMessage(2100, null);
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		// A null params map is tolerated: nothing is copied, but the log line after the loop still
		// runs, because this loop uses break where the other tasks return.
		if (params != null) {
			Iterator localIterator = params.keySet().iterator();
			while (true) {
				if (!localIterator.hasNext())
					break;
				String str = (String) localIterator.next();
				paramMap.put(str, params.get(str));
			}
		}
		Log.i("关注好友=====》", "http://service.example/front/relation/follow.htm" + paramMap.toString());
	}
}
