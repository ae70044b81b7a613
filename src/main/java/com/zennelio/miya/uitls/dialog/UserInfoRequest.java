package com.zennelio.miya.uitls.dialog;

import android.content.Context;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * Profile of one user (user/baseinfo.htm), fetched by the chat connection for a partner's name.
 */
final class UserInfoRequest extends HttpUtil.StringRequest {

	private final String miyaid;

	UserInfoRequest(ChatConnection connection, Context context, String miyaid,
			String key) {
		super(context, key);
		this.miyaid = miyaid;
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("miyaid", miyaid);
	}
}
