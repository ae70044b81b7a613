/*
 * Request hooks for UserApi.loadDynamic. The reply is parsed into a Relation, its relative field
 * is copied onto UserApi.relative, and the whole Relation is posted as 10083. A failure posts 2100
 * with null.
 */
package com.zennelio.miya.service2;

import android.content.Context;

import com.zennelio.miya.bean.Relation;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class DynamicTask extends HttpUtil.CachedRequest {
	final UserApi owner;
	final HashMap params;

	DynamicTask(UserApi paramUserApi, Context paramContext, HashMap paramHashMap) {
		super(paramContext, false);
		owner = paramUserApi;
		params = paramHashMap;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		Relation localRelation = JsonUtil.fromJson(paramString, Relation.class);
		// relative is set before the message is posted, so the handler can read it from either the
		// owner or msg.obj.
		owner.relative = localRelation.relative;
		owner.sendMessage(10083, localRelation);
		return true;
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		owner.sendMessage(2100, null);
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		// A null params map sends no caller parameters instead of throwing.
		if (params != null) {
			Iterator localIterator = params.keySet().iterator();
			while (true) {
				if (!localIterator.hasNext())
					return;
				String str = (String) localIterator.next();
				paramMap.put(str, params.get(str));
			}
		}
	}
}
