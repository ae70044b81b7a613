/*
 * Fetches a diary's data by id from the URL given at construction and either shares it or drops it
 * from the list if the server reports it deleted. An empty reply does nothing, not even hiding the
 * menus.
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

final class ShareDiaryTask extends HttpUtil.CachedRequest {
	final String diaryId;
	final MamaQuanDetail detail;
	final DiaryListOwner adapter;

	ShareDiaryTask(DiaryListOwner mamaquanAdapter2, Context context, String url,
			MamaQuanDetail detail, String str) {
		super(context, url);
		this.adapter = mamaquanAdapter2;
		this.detail = detail;
		diaryId = str;
	}

	@Override
	protected final boolean processResult(String jsonRet) throws Exception {
		if (!TextUtils.isEmpty(jsonRet)) {
			// 加空字段判断
			JSONObject jsonObject = new JSONObject(jsonRet);
			// org.json returns a JSON null as the text "null", so that text marks the diary as
			// deleted; a missing diaryObj key makes getString throw out of processResult.
			if (jsonObject.getString("diaryObj") != null
					&& "null".equals(jsonObject
							.getString("diaryObj"))) {
				Toast.makeText(adapter.getOwnerContext(), "该动态已被删除", Toast.LENGTH_SHORT)
						.show();
				adapter.getDetails().remove(detail);
				adapter.notifyDataSetChanged();
			} else {
				// The whole reply, not diaryObj, is parsed as the detail whose content, id and
				// user picture are shared.
				MamaQuanDetail sharedDetail = JsonUtil.fromJson(jsonRet,
						MamaQuanDetail.class);
				new SendShare(adapter.getOwnerActivity(), adapter.getMiyaid())
						.sendshareMsg("", sharedDetail.content,
								String.valueOf(sharedDetail.id),
								sharedDetail.userpic, 5);
			}
			adapter.hideMenus();
		}
		return true;
	}

	@Override
	protected final void processFailed(boolean warn) {
		if (warn) {
			toastNoNet();
		}
	}

	@Override
	protected final void initParams(Map<String, Object> maps) {
		maps.put("id", diaryId);
	}

}
