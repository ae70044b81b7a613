/*
 * Tells the server that the given miyaid is logging out. The reply content is ignored and failures
 * are silent, while SystemSetingActivity.exit carries on with its local cleanup right after
 * issuing this request.
 */
package com.zennelio.miya.activity.my;

import android.content.Context;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/*
 * 退出登录请求
 */
 class LogoutRequest extends HttpUtil.CachedRequest {
	final SystemSetingActivity activity;
	final String miyaid;

	LogoutRequest(SystemSetingActivity activity, Context context,
			boolean showToast, String miyaid) {
		super(context, showToast);
		this.activity = activity;
		this.miyaid = miyaid;
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("miyaid", miyaid);
	}

	@Override
	protected boolean processResult(String result) throws Exception {
		return true;
	}

	@Override
	protected void processFailed(boolean showToast) {}
}
