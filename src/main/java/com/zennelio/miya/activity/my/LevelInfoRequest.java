/*
 * Fetches the URL of a user level image for one resource key and hands it to the owning
 * UserLevelInfoView's image loader, which draws it into that view's ImageView.
 */
package com.zennelio.miya.activity.my;

import android.content.Context;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 获取用户等级图片
 */

 class LevelInfoRequest extends HttpUtil.CachedRequest {
	final UserLevelInfoView view;
	final String key;

	LevelInfoRequest(UserLevelInfoView view,  Context context,
			boolean showToast, String key) {
		super(context, showToast);
		this.view = view;
		this.key = key;
	}

	@Override
	public Long getCacheTime() {
		// One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
		return 1000 * 60 * 60L; // 1个小时
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("key", key);
	}

	@Override
	protected boolean processResult(String result) throws Exception {
		// If the reply has no "url" string, the error is printed and swallowed. The image view
		// keeps whatever it showed before, and the request still reports success.
		try {
			String imgUrlGet = new JSONObject(result).getString("url");
			view.mImageLoader.displayImage(imgUrlGet,view.mImageView,view.mOptions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void processFailed(boolean showToast) {
		if (showToast) {
			super.toastNoNet();
		}
	}

}
