/*
 * Sends a delete request for one comment and, when the reply's status is anything other than "0",
 * removes that comment from its diary in the owner's list. initParams builds the request from the
 * owner's miyaid, the comment id and an optional reason type. processResult then rebuilds the
 * diary's comments array, lowers its count and refreshes the list, while processFailed only closes
 * menus and may warn. The owner's menus are hidden on every outcome.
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

final class DeleteCommentTask extends HttpUtil.CachedRequest {
	final MamaQuanComment comment;
	/**
	 * position indexes the diary in getDetails() that holds the comment; type is the delete
	 * reason, with 0 meaning none given.
	 */
	final int position, type;
	final DiaryListOwner adapter;

	DeleteCommentTask(DiaryListOwner mamaquanAdapter2, Context context, int i,
			MamaQuanComment mamaquanComment, int TYPE) {
		super(context, false);
		this.adapter = mamaquanAdapter2;
		this.position = i;
		this.comment = mamaquanComment;
		this.type = TYPE;
	}

	@Override
	protected final boolean processResult(String jsonRet) throws Exception {
		Log.i("删除评论----->", jsonRet);
		ResponseStatus status = JsonUtil.fromJson(jsonRet, ResponseStatus.class);
		if(!status.getStatus().equals("0")){
			ArrayList<MamaQuanComment> commentList = new ArrayList<MamaQuanComment>();
			for (int i = 0; i < adapter.getDetails().get(position).comments.length; i++) {
				commentList.add(adapter.getDetails().get(position).comments[i]);
			}
			// Removes the first element equal to comment. If none matches, the rebuilt array keeps
			// every entry, yet commentNumber below is still lowered by one. Example: with three
			// comments, deleting the second gives a two-element array and the count drops by one.
			commentList.remove(comment);
			MamaQuanComment[] comments = new MamaQuanComment[commentList.size()];
			for (int i = 0; i < comments.length; i++) {
				comments[i] = commentList.get(i);
			}
			adapter.getDetails().get(position).commentNumber--;
			adapter.getDetails().get(position).comments = comments;
			adapter.notifyDataSetChanged();		
		}
		Toast.makeText(adapter.getOwnerContext(), status.getReason(), Toast.LENGTH_SHORT).show();
		adapter.hideMenus();
		return true;
	}

	@Override
	protected final void processFailed(boolean warn) {
		adapter.hideMenus();
		if (warn) {
			toastNoNet();
		}
	}

	@Override
	protected final void initParams(Map<String, Object> maps) {
		maps.put("miyaid", adapter.getMiyaid());
		maps.put("id", comment.id);
		// A type of 0 leaves the parameter out of the request entirely.
		if (type != 0) {
			maps.put("type", type);
		}
		Log.i("删除评论-url--->", "http://web.example/front/diary/deletecomm.htm"
				+ maps.toString());
	}

}
