/*
 * Request hooks for UserApi.loadUserInfo. The caller's map is copied into the request. A reply
 * replaces UserApi.user with the parsed Users, which is then posted as 10080 on the handler. A
 * failure posts 2100 through UserApi.sendMessage.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Message;

import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class UserInfoTask extends HttpUtil.CachedRequest {
	final UserApi owner;
	final HashMap params;

	UserInfoTask(UserApi paramUserApi, Context paramContext, String paramString, HashMap paramHashMap) {
		// The string is the miyaid-based value built by loadUserInfo. The write tasks pass false
		// here instead.
		super(paramContext, paramString);
		owner = paramUserApi;
		params = paramHashMap;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		// owner.user is overwritten before the message goes out, so the handler can read either
		// owner.user or msg.obj.
		owner.user = JsonUtil.fromJson(paramString, Users.class);
		Message localMessage = owner.handler.obtainMessage();
		localMessage.what = 10080;
		localMessage.obj = owner.user;
		owner.handler.sendMessage(localMessage);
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
