/*
 * Request hooks for HttpSender.post. The caller's string map is copied into the request. Any reply
 * is mapped to a StatusBean and posted as 10018, and a failed request posts 2100 with no payload.
 */
package com.zennelio.miya.service2;

import android.content.Context;

import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class StatusTask extends HttpUtil.CachedRequest {
	final HttpSender owner;
	final HashMap params;

	StatusTask(HttpSender paramHttpSender, Context paramContext, HashMap paramHashMap) {
		super(paramContext, false);
		owner = paramHttpSender;
		params = paramHashMap;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		StatusBean localStatusBean = JsonUtil.fromJson(paramString, StatusBean.class);
		owner.sendMessage(10018, localStatusBean);
		return true;
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		owner.sendMessage(2100, null);
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		// A null params map gives a request without caller parameters instead of an exception.
		if (params != null) {
			Iterator localIterator = params.keySet().iterator();
			while (true) {
				// The return ends initParams once every key is copied; HashMap iteration leaves
				// the copy order unspecified.
				if (!localIterator.hasNext())
					return;
				String str = (String) localIterator.next();
				paramMap.put(str, params.get(str));
			}
		}
	}
}
