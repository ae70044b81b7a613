package com.zennelio.miya.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennelio.miya.bean.Remind;
import com.zennelio.miya.uitls.ActivityAnimUtil;

/**
 * Base of the app's screens: back navigation, toasts, a two-button alert, and the pending
 * transition set through ActivityAnimUtil before a screen is opened.
 */
public class CommonActivity extends ActionActivity {

    protected final Gson gson = new Gson();

    /** Which button of an alert was pressed. */
    public enum DialogType {
        DialogType_Posite, DialogType_Negative
    }

    public interface AlertListener {
        void onClick(Alert alert, DialogType dialogType);
    }

    /** The alert shown by showAlertDialog, handed to its listener. */
    public static class Alert {
        private final AlertDialog dialog;

        Alert(AlertDialog dialog) {
            this.dialog = dialog;
        }

        public void dismiss() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Closes this screen with the "back" slide.
     */
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    protected void toastText(String text) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows msg with a positive and (when not empty) a negative button; the listener, if any, is
     * told which one was pressed.
     */
    public Alert showAlertDialog(String msg, String positive, String negative,
            boolean cancelable, final AlertListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(cancelable);
        final Alert[] alert = new Alert[1];
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(alert[0], DialogType.DialogType_Posite);
                }
            }
        });
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClick(alert[0], DialogType.DialogType_Negative);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        alert[0] = new Alert(dialog);
        if (!isFinishing()) {
            dialog.show();
        }
        return alert[0];
    }

    /**
     * Takes remind as the current red point counts (null keeps them); with refresh every red
     * point view on screen is updated from them.
     */
    protected void restartRedpoint(Remind remind, boolean refresh) {
        if (remind != null) {
            getMyApplication().setRemind(remind);
        }
        if (refresh) {
            sendBroadcast(new Intent("remind"));
        }
    }

    @Override
    protected void onPause() {
        // A transition chosen with ActivityAnimUtil before startActivity is applied once here.
        if (ActivityAnimUtil.enterAnim != 0 && ActivityAnimUtil.exitAnim != 0) {
            overridePendingTransition(ActivityAnimUtil.enterAnim, ActivityAnimUtil.exitAnim);
            ActivityAnimUtil.clearAnim();
        }
        super.onPause();
    }
}
