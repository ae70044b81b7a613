/*
 * Plain confirm dialog whose confirm button deletes the given diary through owner.deleteDiary with
 * reason type 0, and whose cancel button just dismisses it.
 */
package com.zennelio.miya.adapter;

import android.content.Context;

import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.uitls.BaseDialog;

final class DeleteDetailDialog extends BaseDialog {
	final MamaQuanAdapter owner;
	final MamaQuanDetail detail;
	DeleteDetailDialog(MamaQuanAdapter owner,Context context, MamaQuanDetail detail) {
		super(context);
		this.owner = owner;
		this.detail = detail;
	}
	@Override
	public void setconfirm() {
		owner.deleteDiary(detail, 0);
	}
	@Override
	public void setcancle() {
		dismissDialog();
	}
	@Override
	public void setdismiss() {
	}

}
