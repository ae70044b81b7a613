/*
 * A plain confirmation dialog for deleting a post. Confirm deletes through the adapter without a
 * reason, and cancel only dismisses the dialog.
 */
package com.zennelio.miya.adapter;

import android.content.Context;

import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.uitls.BaseDialog;

final class DeleteConfirmDialog2 extends BaseDialog {
	DeleteConfirmDialog2(MamaQuanAdapter3 adapter, Context context, final MamaQuanDetail detail) {
		super(context);
		this.adapter = adapter;
		this.detail = detail;
	}

	@Override
	public final void setconfirm() {
		// Type 0 means DeleteDiaryRequest sends no "type" parameter.
		adapter.deleteDetail(detail, 0);
	}

	@Override
	public final void setcancle() {
		dismissDialog();
	}

	@Override
	public final void setdismiss() {
	}
	
	private final MamaQuanAdapter3 adapter;
	private final MamaQuanDetail detail;
}
