/*
 * Abstract confirmation dialog whose subclasses supply the setcancle, setconfirm and setdismiss
 * callbacks. The constructor inflates the mydialog layout and finds its title, message, cancel and
 * confirm text views. The setters change that text and return the underlying Dialog so calls can
 * be chained on it. showDialog is called last: it sizes the window, attaches click and dismiss
 * listeners built around this object, and shows the dialog.
 */
package com.zennelio.miya.uitls;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

public abstract class BaseDialog {
	private Context context;
	private TextView tv_cancle;
	private TextView tv_confirm;
	private TextView tv_remind_user;
	private TextView tv_title;
	public Dialog dialog;

	public BaseDialog(Context paramContext) {
		this.context = paramContext;
		// The dialog is cancelable with the back key; outside taps are enabled separately in
		// showDialog.
		this.dialog = new Dialog(paramContext, R.style.myDialog);
		this.dialog.setCancelable(true);
		this.dialog.setContentView(R.layout.mydialog);
		this.tv_remind_user = ((TextView) this.dialog
				.findViewById(R.id.tv_remind_user));
		this.tv_title = ((TextView) this.dialog.findViewById(R.id.tv_title));
		this.tv_cancle = ((TextView) this.dialog.findViewById(R.id.tv_cancle));
		this.tv_confirm = ((TextView) this.dialog
				.findViewById(R.id.tv_confirm));
	}

	public abstract void setcancle();

	public abstract void setconfirm();

	public abstract void setdismiss();

	public void showDialog() {
		Window localWindow = this.dialog.getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow
				.getAttributes();
		WindowManager localWindowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		Display localDisplay = localWindowManager.getDefaultDisplay();
		// Width is five sixths of the display width, e.g. a 1080 px display gives 5*1080/6 = 900
		// px; multiplying before dividing loses less to integer division.
		localLayoutParams.width = (5 * localDisplay.getWidth() / 6);
		localWindow.setAttributes(localLayoutParams);
		this.tv_confirm.setOnClickListener(new ConfirmClickListener(this));
		this.tv_cancle.setOnClickListener(new DialogCancelListener(this));
		this.dialog.show();
		this.dialog.setCanceledOnTouchOutside(true);
		this.dialog
				.setOnDismissListener(new DialogDismissListener(this));
	}

	public Dialog settv_cancle(String cancle) {
		tv_cancle.setText(cancle);
		return dialog;
	}

	public Dialog settv_confirm(String confirm) {
		tv_confirm.setText(confirm);
		return dialog;
	}

	public Dialog setContent(String content) {
		tv_remind_user.setText(content);
		return dialog;
	}

	public Dialog setTitle(String paramString) {
		// A null or empty title falls back to a fixed default text, so the title view never shows
		// blank.
		if ((paramString == null) || ("".equals(paramString)))
			tv_title.setText("消息提示");
		else
			tv_title.setText(paramString);
		return this.dialog;
	}

	public void dismissDialog() {
		dialog.dismiss();
	}
}
