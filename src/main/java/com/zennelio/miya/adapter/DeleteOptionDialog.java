/*
 * Reason-picking dialog for deleting either a diary (kind 1) or a comment (kind 2); on confirm it
 * forwards the chosen reason type to the matching adapter method.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.widget.Toast;

import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.myview.BaseReasonDialog;

final class DeleteOptionDialog extends BaseReasonDialog {
	final int kind;
	final MamaQuanDetail detail;
	final MamaQuanComment comment;
	final MamaQuanAdapter2 adapter;
	final int position;

	/**
	 * @param context
	 * @param i
	 *            1.删除帖子 2.删除评论
	 */
	DeleteOptionDialog(MamaQuanAdapter2 mamaquanAdapter2, Context context, int i,
			MamaQuanDetail detail, MamaQuanComment comment, int position) {
		super(context);
		this.adapter = mamaquanAdapter2;
		this.kind = i;
		this.detail = detail;
		this.comment = comment;
		this.position = position;
	}

	@Override
	public void setdismiss() {

	}

	@Override
	public void setconfirm() {
		int type = getDeleteType();
		// Type 0 means no reason was picked, so the user is prompted and the dialog stays open.
		if (type == 0) {
			Toast.makeText(adapter.context, "请选择删除原因", Toast.LENGTH_SHORT).show();
		} else {
			switch (kind) {
			case 1:
				adapter.deleteDiary(detail, type);
				break;
			case 2:
				adapter.deleteComment(comment, position, type);
				break;
			}
			// Reached for any kind, including values other than 1 and 2, which close the dialog
			// without deleting anything.
			dialog.cancel();
		}
		return;
	}

	@Override
	public void setcancle() {
		dismissDialog();
	}

}
