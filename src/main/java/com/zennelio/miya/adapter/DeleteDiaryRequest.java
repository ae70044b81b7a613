/*
 * Sends a post deletion for the adapter's activity user and updates the list from the JSON reply.
 * A status of "1" removes the post and refreshes the adapter. The reply's reason is toasted
 * whatever the status. A failure only shows a message when offline.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class DeleteDiaryRequest extends CachedRequest {
	/**
	 * 删除动态,type为0时不上传删除原因
	 */
	DeleteDiaryRequest(MamaQuanAdapter3 adapter, Context context, MamaQuanDetail detail, int type) {
		super(context, false);
		this.adapter = adapter;
		this.detail = detail;
		this.type = type;
	}

	@Override
	protected final boolean processResult(String result) throws Exception {
		ResponseStatus status = JsonUtil.fromJson(result, ResponseStatus.class);
		if ("1".equals(status.getStatus())) {
			adapter.details.remove(detail);
			adapter.notifyDataSetChanged();
		}
		Toast.makeText(adapter.context, status.getReason(), Toast.LENGTH_SHORT).show();
		// Returns true even when the status is not "1", since the reason toast is the only
		// feedback.
		return true;
	}

	@Override
	protected final void processFailed(boolean offLine) {
		if (offLine) {
			toastNoNet();
		}
	}

	@Override
	protected final void initParams(Map<String, Object> params) {
		params.put("miyaid", adapter.activity.miyaid);
		params.put("id", detail.id);
		// Type 0 leaves out the reason, so a plain delete and a reasoned delete share this
		// request.
		if (type != 0) {
			params.put("type", type);
		}
		Log.i("****删除动态****--》", "http://web.example/front/diary/delete.htm" + params.toString());
	}

	private final MamaQuanAdapter3 adapter;
	private final MamaQuanDetail detail;
	private final int type;
}
