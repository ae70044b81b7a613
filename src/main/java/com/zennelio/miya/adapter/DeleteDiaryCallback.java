/*
 * Sends a delete request for one MamaQuanAdapter diary entry and applies the reply. initParams
 * posts the configured user name, the entry id and, when nonzero, a type value. processResult
 * parses a ResponseStatus and, on success, removes the entry from the adapter's list, refreshes it
 * and broadcasts a "deletestateok" intent carrying the removed entry.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class DeleteDiaryCallback extends
		HttpUtil.CachedRequest {
	final MamaQuanAdapter adapter;
	final MamaQuanDetail detail;
	final int position;

	DeleteDiaryCallback(MamaQuanAdapter adapter, Context mContext,
			MamaQuanDetail detail, int position) {
		super(mContext, false);
		this.adapter = adapter;
		this.detail = detail;
		this.position = position;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		ResponseStatus localResponseStatus = JsonUtil.fromJson(
				paramString, ResponseStatus.class);
		// Only the string "1" counts as success; any other status leaves the list and broadcast
		// receivers untouched.
		if ("1".equals(localResponseStatus.getStatus())) {
			adapter.details.remove(detail);
			adapter.notifyDataSetChanged();
			Intent localIntent = new Intent("deletestateok");
			localIntent.putExtra("state", detail);
			adapter.context.sendBroadcast(localIntent);
		}
		// The reason is shown whatever the status.
		Toast.makeText(adapter.context, localResponseStatus.getReason(), Toast.LENGTH_SHORT)
				.show();
		return true;
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		paramMap.put("miyaid", this.adapter.activity.getMyApplication()
				.getConfig().getUsername());
		paramMap.put("id", this.detail.id);
		// A position of 0 omits the type field entirely instead of sending it as 0.
		if (this.position != 0) {
			int i = this.position;
			paramMap.put("type", Integer.valueOf(i));
		}
		Log.i("****删除动态****--》", "http://server.example/front/diary/delete.htm"
				+ paramMap.toString());
	}
}
