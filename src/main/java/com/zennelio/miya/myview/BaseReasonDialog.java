package com.zennelio.miya.myview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.zennelio.miya.activity.R;

/**
 * Dialog that asks why a post or comment is deleted. {@link #getDeleteType()} gives the chosen
 * reason (1 to 3, 0 = none yet). Confirm only calls {@link #setconfirm()}: the subclass closes the
 * dialog itself once it has what it needs.
 */
public abstract class BaseReasonDialog {
    private final Context context;
    private final RadioGroup reasons;
    public Dialog dialog;

    public BaseReasonDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.delete_type);
        dialog.setCanceledOnTouchOutside(true);
        reasons = (RadioGroup) dialog.findViewById(R.id.radiogroup);
        dialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setconfirm();
            }
        });
        dialog.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setcancle();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                setdismiss();
            }
        });
    }

    public abstract void setconfirm();

    public abstract void setcancle();

    public abstract void setdismiss();

    /** The chosen reason: 1, 2 or 3 in the order shown, 0 when none is chosen. */
    public int getDeleteType() {
        int checked = reasons.getCheckedRadioButtonId();
        if (checked == R.id.radio_1) {
            return 1;
        } else if (checked == R.id.radio_2) {
            return 2;
        } else if (checked == R.id.radio_3) {
            return 3;
        }
        return 0;
    }

    public void showDialog() {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = context.getResources().getDisplayMetrics().widthPixels * 5 / 6;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
