/*
 * Submits the inviter miyaid typed on WriteInviteActivity together with the current user's miyaid,
 * then reacts to the reply status. Status "0" shows the server's reason and locks the screen into
 * the inviter-set state. Status "1" only shows the reason.
 */
package com.zennelio.miya.activity.my;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

/*
 * 用户邀请码
 */

 class SendInviteRequest extends HttpUtil.CachedRequest {
	final WriteInviteActivity activity;
	final String fromid;

	SendInviteRequest(WriteInviteActivity activity, Context context,
			boolean showToast, String fromid) {
		super(context, showToast);
		this.activity = activity;
		this.fromid = fromid;
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		// The current user's id comes from the activity, and the inviter's id comes from the value
		// captured when this request was built.
		params.put("miyaid",  activity.miyaid);
		params.put("fromid", fromid);
	}

	@Override
	protected boolean processResult(String result) throws Exception {
		StatusBean stb = JsonUtil.fromJson(result, StatusBean.class);
		if ("0".equals(stb.getStatus())) {
			Toast.makeText(activity.getApplicationContext(), stb.getReason(), Toast.LENGTH_SHORT).show();
			// The inviter shown is the fromid this request was built with, not a value echoed back
			// by the server.
			activity.mInviteText.setText("你的邀请人的米呀号是:"+fromid);
			activity.mInviteEdit.setVisibility(View.GONE);
			activity.mSubmit.setVisibility(View.GONE);
		}else if("1".equals(stb.getStatus())){
			Toast.makeText(activity.getApplicationContext(), stb.getReason(), Toast.LENGTH_SHORT).show();
			return true;
		}
		return true;
	}

	@Override
	protected void processFailed(boolean showToast) {
		if (showToast) {
			toastNoNet();
		}
	}

}
