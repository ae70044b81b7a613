/*
 * Sends a delete request for one diary and, when the reply's status is "1", drops that diary from
 * the adapter's list and refreshes it. The server's reason is toasted whatever the status.
 * Parameters are the current miyaid, the diary id, and a reason type that is added only when
 * nonzero.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class DeleteDiaryTask extends HttpUtil.CachedRequest {
	final MamaQuanDetail detail;
	final MamaQuanAdapter2 adapter;
	final int type;

	DeleteDiaryTask(MamaQuanAdapter2 mamaquanAdapter2, Context context, MamaQuanDetail mamaQuanDetail, int value) {
		super(context, false);
		adapter = mamaquanAdapter2;
		detail = mamaQuanDetail;
		type = value;
	}

	@Override
	protected final boolean processResult(String jsonRet) throws Exception {
		ResponseStatus status = JsonUtil.fromJson(jsonRet, ResponseStatus.class);
		if ("1".equals(status.getStatus())) {
			adapter.details.remove(detail);
			adapter.notifyDataSetChanged();
		}
		Toast.makeText(adapter.context, status.getReason(), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	protected final void processFailed(boolean warn) {
		// A network failure shows the no-network toast only when warn is set; the list is left
		// untouched.
		if (warn) {
			toastNoNet();
		}
	}

	@Override
	protected final void initParams(Map<String, Object> maps) {
		maps.put("miyaid", adapter.activity.miyaid);
		maps.put("id", detail.id);
		if (type != 0) {
			maps.put("type", type);
		}
		Log.i("****删除动态****--》", "http://web.example/front/diary/delete.htm" + maps.toString());
	}

}
