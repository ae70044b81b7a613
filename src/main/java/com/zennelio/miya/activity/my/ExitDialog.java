/*
 * Confirmation dialog that SystemSetingActivity shows before a guest account logs out. Confirming
 * runs the activity's exit sequence, and cancel and dismiss do nothing.
 */
package com.zennelio.miya.activity.my;

import android.content.Context;

import com.zennelio.miya.uitls.BaseDialog;

class ExitDialog extends BaseDialog {
	final SystemSetingActivity activity;
	
	ExitDialog(SystemSetingActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public void setconfirm() {
		activity.exit();

	}

	@Override
	public void setcancle() {

	}

	@Override
	public void setdismiss() {

	}
}
