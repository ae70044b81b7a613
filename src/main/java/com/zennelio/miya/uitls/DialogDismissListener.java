/*
 * Dismiss callback that reports each dismissal of the dialog to its BaseDialog owner through
 * setdismiss.
 */
package com.zennelio.miya.uitls;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
	final BaseDialog owner;

	DialogDismissListener(BaseDialog dialog) {
		this.owner = dialog;
	}

	public final void onDismiss(DialogInterface dialogInterface) {
		this.owner.setdismiss();
	}
}
