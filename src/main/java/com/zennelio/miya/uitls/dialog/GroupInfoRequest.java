package com.zennelio.miya.uitls.dialog;

import android.content.Context;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * Base data of one group (group/baseinfo.htm), fetched by the chat connection for its name.
 */
final class GroupInfoRequest extends HttpUtil.StringRequest {

	private final String groupId;

	GroupInfoRequest(ChatConnection connection, Context context,
			String groupId, String key) {
		super(context, key);
		this.groupId = groupId;
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("groupids", groupId);
	}
}
