/*
 * Sends a praise request for one diary and hands the raw reply to the adapter's updatePraise for
 * the given position. On success and on failure alike, it clears the adapter's favourViews entry
 * keyed by the position stored in praiseView's tag, so that record is released however the request
 * ends.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

final class PraiseDiaryTask extends HttpUtil.CachedRequest {
	final TextView praiseView;
	final int position;
	final String diaryId;
	final MamaQuanAdapter2 adapter;

	PraiseDiaryTask(MamaQuanAdapter2 mamaquanAdapter2, Context context, int position, TextView praiseView, String str) {
		super(context, false);
		this.adapter = mamaquanAdapter2;
		this.position = position;
		this.praiseView = praiseView;
		diaryId = str;
	}

	@Override
	protected final boolean processResult(String jsonRet) throws Exception {
		Log.i("点赞----->", jsonRet);
		adapter.updatePraise(jsonRet, position);
		// The tag must hold an integer as text; anything else makes parseInt throw.
		int posDiary = Integer.parseInt(praiseView.getTag().toString());
		if (adapter.favourViews.get(posDiary) != null) {
			adapter.favourViews.remove(Integer.valueOf(posDiary));
		}
		return true;
	}

	@Override
	protected final void processFailed(boolean warn) {
		int posDiary = Integer.parseInt(praiseView.getTag().toString());
		if (adapter.favourViews.get(posDiary) != null) {
			adapter.favourViews.remove(Integer.valueOf(posDiary));
		}
		if (warn) {
			toastNoNet();
		}
	}

	@Override
	protected final void initParams(Map<String, Object> maps) {
		maps.put("miyaid", adapter.activity.miyaid);
		maps.put("id", diaryId);
		Log.i("点赞--url--->", "http://web.example/front/diary/praise.htm" + maps.toString());
	}

}
