/*
 * Click handler that marks its BaseDialog owner as cancelled through setcancle and then cancels
 * the owner's dialog.
 */
package com.zennelio.miya.uitls;

import android.view.View;

final class DialogCancelListener implements View.OnClickListener {
	final BaseDialog owner;

	DialogCancelListener(BaseDialog dialog) {
		this.owner = dialog;
	}

	public final void onClick(View view) {
		this.owner.setcancle();
		this.owner.dialog.cancel();
	}
}
