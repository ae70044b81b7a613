/*
 * Sends a praise request for one diary using the current username and the diary id. On failure it
 * clears the pending-praise entry for the row whose position is stored as text in tagView's tag.
 * It shows a no-network toast only when noNet is set.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

/**
 * The server result goes to owner.handlePraiseResponse for the row at position.
 */
final class PraiseDiaryRequest extends HttpUtil.CachedRequest {
	final MamaQuanAdapter owner;
	final int position;
	final TextView tagView;
	final String diaryId;
	PraiseDiaryRequest(MamaQuanAdapter owner, Context mContext, int position,final TextView tagView, String diaryId) {
		super(mContext, false);
		this.owner = owner;
		this.position = position;
		this.tagView = tagView;
		this.diaryId = diaryId;
	}

	@Override
	protected boolean processResult(String content) throws Exception {
		owner.handlePraiseResponse(content, position);
		return true;
	}
	
	@Override
	protected void processFailed(boolean noNet) {
		// The tag must hold the row number as text, such as "3"; a null tag or non-numeric text
		// throws here.
		String content = tagView.getTag().toString();
		int pos = Integer.parseInt(content);
		if (owner.pendingPraises.get(pos) != null) {
			owner.pendingPraises.remove(Integer.valueOf(pos));
		}
		if (noNet) {
			toastNoNet();
		}
	}
	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("miyaid", owner.activity.config.getUsername());
		params.put("id", diaryId);
	}
}
