/*
 * Confirmation dialog that makes the user pick a delete reason, then sends the delete back to
 * MamaQuanAdapter. An actionType of 1 deletes the diary detail and 2 deletes the comment at
 * position, each with the chosen reason type.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.widget.Toast;

import com.zennelio.miya.bean.MamaQuanComment;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.myview.BaseReasonDialog;

final class DeleteConfirmDialog extends BaseReasonDialog {
	final MamaQuanAdapter owner;
	final int actionType;
	final MamaQuanDetail detail;
	final MamaQuanComment comment;
	final int position;
	DeleteConfirmDialog(MamaQuanAdapter owner, Context context, int actionType, MamaQuanDetail detail, MamaQuanComment comment, int position) {
		super(context);
		this.owner = owner;
		this.actionType = actionType;
		this.detail = detail;
		this.comment = comment;
		this.position = position;
	}
	
	@Override
	public void setconfirm() {
		int type = getDeleteType();
		// A type of 0 shows a toast and leaves the dialog open, so a delete call only ever gets a
		// nonzero reason.
		if (type == 0) {
			Toast.makeText(owner.context, "请选择删除原因", Toast.LENGTH_SHORT).show();
		} else {
			switch (actionType) {
			case 1:
				owner.deleteDiary(detail, type);
				break;
			case 2:
				owner.deleteComment(comment, position, type);
				break;
			}
			// The dialog closes on any nonzero type, even for an actionType other than 1 or 2,
			// which deletes nothing.
			dialog.cancel();
		}
	}
	
	@Override
	public void setcancle() {
		dismissDialog();
	}
	
	@Override
	public void setdismiss() {
	}
}
