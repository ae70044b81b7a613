/*
 * Posts a favorite request for one diary, sending the current username as "miyaid" and the diary
 * id. On any server reply it toasts the server's reason, hides the menu popup and, if present, the
 * comment popup. On failure it shows the no-network toast whatever noNet is, then hides the same
 * popups.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class FavoriteRequest extends HttpUtil.CachedRequest {
		final MamaQuanAdapter owner;
		final Integer diaryId;
		FavoriteRequest(MamaQuanAdapter owner, Context mContext, Integer diaryId) {
			super(mContext, false);
			this.owner = owner;
			this.diaryId = diaryId;
		}
		@Override
		protected boolean processResult(String content) throws Exception {
			ResponseStatus status = JsonUtil.fromJson(content, ResponseStatus.class);
			Toast.makeText(owner.context, status.getReason(), Toast.LENGTH_SHORT).show();
			// menuPopup is expected to be non-null whenever this request runs, unlike
			// commentPopup, which is checked.
			owner.menuPopup.hidden();
			if (owner.commentPopup != null) {
				owner.commentPopup.hidden();
			}
			return true;
		}
		@Override
		protected void processFailed(boolean noNet) {
			toastNoNet();
			owner.menuPopup.hidden();
			if (owner.commentPopup != null) {
				owner.commentPopup.hidden();
			}
		}
		@Override
		protected void initParams(Map<String,Object> params) {
			params.put("miyaid", owner.activity.getMyApplication().getConfig().getUsername());
			params.put("id", diaryId);
			Log.i("----->收藏", "http://server.example/front/diary/favorite.htm" + params.toString());
		}
	}
