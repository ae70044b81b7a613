/*
 * Sends a request to delete one comment of a diary row in MamaQuanAdapter. When the server's
 * status is "1", it rebuilds that row's comments array without the comment, lowers the row's
 * comment count and refreshes the list. The row is looked up by position in owner.details when the
 * reply arrives, so the list must not have shifted since the request began. For every reply the
 * server's reason is toasted and any comment popup is hidden. A failure hides the popup and shows
 * the no-network toast only when noNet is set.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

final class DeleteCommentRequest extends HttpUtil.CachedRequest {
	final MamaQuanAdapter owner;
	final int position;
	final MamaQuanComment comment;
	final int type;
	DeleteCommentRequest(MamaQuanAdapter owner, Context mContext, int position, MamaQuanComment comment, int type) {
		super(mContext, false);
		this.owner = owner;
		this.position = position;
		this.comment = comment;
		this.type = type;
	}

	@Override
	protected boolean processResult(String content) throws Exception {
		Log.i("删除评论----->", content);
		ResponseStatus status = JsonUtil.fromJson(content, ResponseStatus.class);
		// Only status "1" changes local data; any other status just shows the reason.
		if (status.getStatus().equals("1")) {
			// 删除子单元
			ArrayList<MamaQuanComment> list = new ArrayList<MamaQuanComment>();
			for (int i = 0; i < owner.details.get(position).comments.length; i++) {
				list.add(owner.details.get(position).comments[i]);
			}
			// remove(Object) drops the first element that equals comment; the array is then copied
			// back out at the list's new size.
			list.remove(comment);
			MamaQuanComment[] comments = new MamaQuanComment[list.size()];
			for (int i = 0; i < comments.length; i++) {
				comments[i] = list.get(i);
			}
			owner.details.get(position).commentNumber--;
			owner.details.get(position).comments = comments;
			owner.notifyDataSetChanged();
		}
		Toast.makeText(owner.context, status.getReason(), Toast.LENGTH_SHORT).show();
		if (owner.commentPopup != null) {
			owner.commentPopup.hidden();
		}
		return true;
	}

	@Override
	protected void processFailed(boolean noNet) {
		if (owner.commentPopup != null) {
			owner.commentPopup.hidden();
		}
		if (noNet) {
			toastNoNet();
		}
	}

	@Override
	protected void initParams(Map<String, Object> params) {
		params.put("miyaid", owner.activity.getMyApplication().getConfig().getUsername());
		params.put("id", comment.id);
		// A type of 0 leaves the "type" key out of the request entirely.
		if (type != 0) {
			params.put("type", type);
		}
		Log.i("删除评论-url--->", "http://server.example/front/diary/deletecomm.htm" + params.toString());
	}
}
