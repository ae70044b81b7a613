package com.zennelio.miya.dialog;

import android.app.Activity;
import android.content.Intent;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.RegistLoginActivity;
import com.zennelio.miya.uitls.BaseDialog;

/**
 * Prompt for what a guest (or a user without the needed rights) may not do; confirming leads to
 * register/login, which is told the screen the user came from.
 */
public final class DialogUtil {

	private DialogUtil() {
	}

	public static void showTip(final Activity activity, final String targetClassName, String msg) {
		BaseDialog dialog = new BaseDialog(activity) {

			@Override
			public void setconfirm() {
				Intent intent = new Intent(activity, RegistLoginActivity.class);
				intent.putExtra("targetClassName", targetClassName);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}

			@Override
			public void setcancle() {
			}

			@Override
			public void setdismiss() {
			}
		};
		dialog.setTitle(null);
		dialog.setContent(msg);
		dialog.showDialog();
	}
}
