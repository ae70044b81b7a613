/*
 * Update prompt built by SystemSetingActivity.showDialog. Confirming downloads the APK from the
 * URL in the activity's last version reply and titles the download after the app name. Cancel and
 * dismiss do nothing.
 */
package com.zennelio.miya.activity.my;

import android.content.Context;
import android.widget.Toast;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.httputil.ApkDownloader;

class UpdateDialog extends BaseDialog {
	final SystemSetingActivity activity;

	UpdateDialog(SystemSetingActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public void setconfirm() {
		// A null or empty url shows a failure toast instead of downloading. The value comes from
		// activity.version, which is set before this dialog is shown.
		if (activity.version.url != null && !"".equals(activity.version.url)) {
			Toast t = Toast.makeText(activity, "正在为您下载，请稍等",
					Toast.LENGTH_LONG);
			t.show();
			ApkDownloader
					.download(activity.getApplication(), activity.version.url,
							"更新"
									+ activity.getResources().getString(
											R.string.app_name));
		} else {
			Toast.makeText(activity, "获取下载地址失败", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void setcancle() {

	}

	@Override
	public void setdismiss() {

	}
}
