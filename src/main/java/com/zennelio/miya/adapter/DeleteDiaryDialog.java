/*
 * Confirmation dialog that, on confirm, asks the adapter to delete the given diary with type 0,
 * the value DeleteOptionDialog treats as no reason chosen; cancel only dismisses it.
 */
package com.zennelio.miya.adapter;

import android.content.Context;

import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.uitls.BaseDialog;

final class DeleteDiaryDialog extends BaseDialog {
	final MamaQuanDetail detail;
	final MamaQuanAdapter2 adapter;

	DeleteDiaryDialog(MamaQuanAdapter2 mamaquanAdapter2, Context context, MamaQuanDetail detail) {
		super(context);
		this.adapter = mamaquanAdapter2;
		this.detail = detail;
	}

	@Override
	public void setdismiss() {

	}

	@Override
	public void setconfirm() {
		adapter.deleteDiary(detail, 0);
	}

	@Override
	public void setcancle() {
		dismissDialog();
	}

}
