/*
 * Request hooks for UserApi.loadBlacklist. initParams copies the caller's map into the request.
 * processResult forwards the reply's status string to UserApi.sendMessage as 10084. processFailed
 * sends 2100 with a null payload.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class BlacklistTask extends HttpUtil.CachedRequest {
	final UserApi owner;
	final HashMap params;

	BlacklistTask(UserApi paramUserApi, Context paramContext, HashMap paramHashMap) {
		super(paramContext, false);
		owner = paramUserApi;
		params = paramHashMap;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		JSONObject localJSONObject = new JSONObject(paramString);
		// getString throws JSONException when status is absent, and that exception leaves
		// processResult through its throws clause instead of becoming a 10084 message.
		String str = localJSONObject.getString("status");
		owner.sendMessage(10084, str);
		return true;
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		// putAll throws NullPointerException for a null map, unlike the tasks that check params
		// first.
		paramMap.putAll(params);
		Log.i("用户关系------>", "http://service.example/front/relation/blacklist.htm" + paramMap.toString());
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		owner.sendMessage(2100, null);
	}
}
