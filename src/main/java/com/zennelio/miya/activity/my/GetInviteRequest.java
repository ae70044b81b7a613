/*
 * Asks the server whether the current user already has a recorded inviter, sending the activity's
 * miyaid. On a positive answer it switches the invite screen into its finished state: it shows the
 * inviter's miyaid and hides the input field and the submit button.
 */
package com.zennelio.miya.activity.my;

import android.content.Context;
import android.view.View;

import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

/*
 * 用户邀请码验证  ，获取邀请人和米呀号
 */
 class GetInviteRequest extends HttpUtil.CachedRequest {
	final WriteInviteActivity activity;

	GetInviteRequest(WriteInviteActivity activity, Context context,
			boolean showToast) {
		super(context, showToast);
		this.activity = activity;
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("miyaid",  activity.miyaid);
	}

	@Override
	protected boolean processResult(String result) throws Exception {
		JSONObject json = new JSONObject(result);
		// Only status "0" changes the screen, and any other status leaves it as it was. When the
		// status is "0", a missing inviteUser key makes getString throw before any view is
		// touched.
		String status = json.getString("status");
		if ("0".equals(status)) {
			Users user = JsonUtil.fromJson(json.getString("inviteUser"), Users.class);
			
			if (user !=null) {
				activity.mInviteText.setText("你的邀请人的米呀号是:" +user.getMiyaid());
				activity.mInviteEdit.setVisibility(View.GONE);
				activity.mSubmit.setVisibility(View.GONE);
			}
			
		}
		// The response is reported as handled whatever its status was.
		return true;
	}

	@Override
	protected void processFailed(boolean showToast) {
		if (showToast) {
			toastNoNet();
		}
	}

}
