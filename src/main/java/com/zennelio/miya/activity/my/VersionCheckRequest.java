package com.zennelio.miya.activity.my;

import android.content.Context;

import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/*
 * 检查app版本信息
 */

 class VersionCheckRequest extends HttpUtil.CachedRequest {
	final SystemSetingActivity activity;

	VersionCheckRequest(SystemSetingActivity activity, Context context,
			boolean showToast) {
		super(context, showToast);
		this.activity = activity;
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("type", "2");
		// Removes every "beta" from the version name, so 2.1beta becomes 2.1. versionName must
		// already have been set by the activity.
		params.put("version", activity.versionName.replace("beta", ""));
		params.put("channel", activity.getMyApplication().getConfig()
				.getChannel());
		params.put("app", ApplicationUtil.packageName);
	}

	@Override
	protected boolean processResult(String result) throws Exception {
		activity.todoGetversion(result);
		return true;
	}

	@Override
	protected void processFailed(boolean showToast) {}

	@Override
	protected int getTimeout() {
		// Three seconds, in milliseconds.
		return 3000;
	}
}
