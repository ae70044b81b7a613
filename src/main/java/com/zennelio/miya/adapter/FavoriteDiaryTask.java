/*
 * Sends a favorite request for one diary id with the current miyaid and toasts whatever reason the
 * server returns, changing no list data either way.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class FavoriteDiaryTask extends HttpUtil.CachedRequest {
	final Integer id;
	final DiaryListOwner adapter;

	FavoriteDiaryTask(DiaryListOwner mamaquanAdapter2, Context context, Integer id) {
		super(context, false);
		this.adapter = mamaquanAdapter2;
		this.id = id;
	}

	@Override
	protected final boolean processResult(String jsonRet) throws Exception {
		ResponseStatus status = JsonUtil.fromJson(jsonRet, ResponseStatus.class);
		Toast.makeText(adapter.getOwnerContext(), status.getReason(), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	protected final void processFailed(boolean warn) {
		// Failure always toasts, with no check on warn.
		toastNoNet();
		adapter.hideMenus();
	}

	@Override
	protected final void initParams(Map<String, Object> maps) {
		// Only miyaid and id are sent; unlike the delete tasks, there is no reason type.
		maps.put("miyaid", adapter.getMiyaid());
		maps.put("id", id);
		Log.i("----->收藏", "http://web.example/front/diary/favorite.htm" + maps.toString());
	}

}
