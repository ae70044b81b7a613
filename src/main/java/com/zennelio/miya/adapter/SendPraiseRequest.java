/*
 * Sends a praise for one post and passes the reply to the adapter's handleResponse with the row
 * position. On failure, it clears that row's entry in praisingPositions and shows a message if
 * offline.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;

import java.util.Map;

final class SendPraiseRequest extends CachedRequest {

	SendPraiseRequest(MamaQuanAdapter3 adapter, Context context, int position, TextView textView,
			String diaryId) {
		super(context, false);
		this.adapter = adapter;
		this.position = position;
		this.textView = textView;
		this.diaryId = diaryId;
	}

	@Override
	protected final boolean processResult(String result) throws Exception {
		adapter.handleResponse(result, position);
		return true;
	}

	@Override
	protected final void processFailed(boolean offLine) {
		// The row is read from the text view's tag, not the position field, so the tag must hold
		// the row index as a number string.
		int pos = Integer.parseInt(textView.getTag().toString());
		if (adapter.praisingPositions.get(pos) != null) {
			// Removes by Integer object, so the entry goes by value or key rather than by index.
			adapter.praisingPositions.remove(Integer.valueOf(pos));
		}
		if (offLine) {
			toastNoNet();
		}
	}

	@Override
	protected final void initParams(Map<String, Object> params) {
		params.put("miyaid", adapter.activity.miyaid);
		params.put("id", diaryId);
	}

	final MamaQuanAdapter3 adapter;
	final int position;
	final TextView textView;
	final String diaryId;
}
