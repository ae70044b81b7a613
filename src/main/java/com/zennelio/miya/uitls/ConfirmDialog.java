package com.zennelio.miya.uitls;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

/**
 * Confirm/cancel dialog on {@link BaseDialog}. A dialog made not cancelable offers only the
 * confirm button and can't be closed otherwise. {@link #ShowCancelOnly(String)} leaves a single
 * acknowledging button; {@link #onConfirm()} runs when the user confirms or acknowledges.
 */
public class ConfirmDialog extends BaseDialog {
    public TextView tv_confirm;
    private final TextView tv_cancle;
    private final boolean cancelable;
    private boolean cancelOnly;

    public ConfirmDialog(Context context) {
        this(context, true);
    }

    public ConfirmDialog(Context context, boolean cancelable) {
        super(context);
        this.cancelable = cancelable;
        tv_confirm = (TextView) dialog.findViewById(R.id.tv_confirm);
        tv_cancle = (TextView) dialog.findViewById(R.id.tv_cancle);
        if (!cancelable) {
            tv_cancle.setVisibility(View.GONE);
        }
    }

    /** Runs when the user confirms (or acknowledges the single button). */
    protected void onConfirm() {
    }

    @Override
    public void setconfirm() {
        onConfirm();
    }

    @Override
    public void setcancle() {
        if (cancelOnly) {
            onConfirm();
        }
    }

    @Override
    public void setdismiss() {
    }

    /** Leaves only one button, labelled text, that acknowledges the message. */
    public void ShowCancelOnly(String text) {
        cancelOnly = true;
        tv_confirm.setVisibility(View.GONE);
        tv_cancle.setVisibility(View.VISIBLE);
        settv_cancle(text);
    }

    @Override
    public void showDialog() {
        super.showDialog();
        if (!cancelable) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }
}
