/*
 * Request hooks for UserApi.deleteRelation. The caller's map becomes the request parameters, and
 * the status string from the reply is relayed as 10082. A failed request relays 2100 with no
 * payload.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.util.Log;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class DeleteRelationTask extends HttpUtil.CachedRequest {
	final UserApi owner;
	final HashMap params;

	DeleteRelationTask(UserApi paramUserApi, Context paramContext, HashMap paramHashMap) {
		super(paramContext, false);
		owner = paramUserApi;
		params = paramHashMap;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		JSONObject localJSONObject = new JSONObject(paramString);
		// A reply without a status key makes getString throw JSONException, so no 10082 message is
		// sent for it.
		String str = localJSONObject.getString("status");
		owner.sendMessage(10082, str);
		return true;
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		owner.sendMessage(2100, null);
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		// params is copied without a null check, so a null map from deleteRelation throws
		// NullPointerException here.
		paramMap.putAll(params);
		Log.i("拉黑好友=====》", "http://service.example/front/relation/delrelation.htm" + paramMap.toString());
	}
}
