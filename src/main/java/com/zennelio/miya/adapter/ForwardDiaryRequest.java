/*
 * Fetches a diary by id before forwarding it. If the reply's diaryObj field reads as the text
 * "null", the diary counts as deleted: a toast is shown and the detail is removed from the
 * adapter's list. Otherwise the whole reply is parsed as a MamaQuanDetail, and its content, id and
 * user picture are passed to SendShare. An empty reply does nothing and leaves detailPopup open.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.zennelio.miya.activity.mama.SendShare;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

final class ForwardDiaryRequest extends HttpUtil.CachedRequest {
	final MamaQuanAdapter owner;
	final MamaQuanDetail detail;
	final String diaryId;
	ForwardDiaryRequest(MamaQuanAdapter mamaQuanAdapter, Context mContext, String url, MamaQuanDetail detail, String diaryId) {
		super(mContext, url);
		this.owner = mamaQuanAdapter;
		this.detail = detail;
		this.diaryId = diaryId;
	}

	@Override
	protected boolean processResult(String content) throws Exception {
		if (!TextUtils.isEmpty(content)) {
			JSONObject jb = new JSONObject(content);
			// getString throws a JSONException when diaryObj is missing, and that exception leaves
			// processResult.
			if (jb.getString("diaryObj") != null && "null".equals(jb.getString("diaryObj"))) {
				Toast.makeText(owner.context, "该动态已被删除", Toast.LENGTH_SHORT).show();
				// The detail is removed by object identity or equality, not by position, so this
				// does not depend on where the row now sits.
				owner.details.remove(detail);
				owner.notifyDataSetChanged();
			} else {
				MamaQuanDetail dbean = JsonUtil.fromJson(content, MamaQuanDetail.class);
				SendShare sendShare = new SendShare(owner.activity, owner.activity.miyaid);
				sendShare.sendshareMsg("", dbean.content, String.valueOf(dbean.id), dbean.userpic, 5);
			}
			if (owner.detailPopup != null) {
				owner.detailPopup.hidden();
			}
		}
		return true;
	}

	@Override
	protected void processFailed(boolean noNet) {
		if (noNet) {
			toastNoNet();
		}
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("id", diaryId);
	}
}
