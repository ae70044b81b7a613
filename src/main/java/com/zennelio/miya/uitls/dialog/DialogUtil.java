package com.zennelio.miya.uitls.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

/** Factory of the app's loading dialog: a spinning image with an optional message. */
public final class DialogUtil {
    /** Message sent to a loading dialog's handler when it has been showing too long. */
    public static final int LOADING_DISMISS = 0x10AD;
    /** How long a loading dialog with a handler waits before it reports a timeout. */
    private static final long LOADING_TIMEOUT = 30 * 1000;

    private DialogUtil() {
    }

    public static Dialog createLoadingDialog(Context context, Activity activity) {
        return createLoadingDialog(context, activity, null);
    }

    /** A cancelable loading dialog over activity; msg, when not empty, is shown under the image. */
    public static Dialog createLoadingDialog(Context context, Activity activity, String msg) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_layout1, null);
        ImageView image = (ImageView) v.findViewById(R.id.dialog_toast_img);
        image.setBackgroundResource(R.anim.progress_round);
        final AnimationDrawable animation = (AnimationDrawable) image.getBackground();
        TextView text = (TextView) v.findViewById(R.id.dialog_toast_txt);
        if (TextUtils.isEmpty(msg)) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(msg);
        }
        Dialog dialog = new Dialog(activity, R.style.selectorDialog);
        dialog.setContentView(v);
        dialog.setCancelable(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (!animation.isRunning()) {
                    animation.start();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (animation.isRunning()) {
                    animation.stop();
                }
            }
        });
        return dialog;
    }

    /**
     * A loading dialog that, once shown, sends {@link #LOADING_DISMISS} to handler if it is still
     * up after the timeout; the message's obj is then non-null to tell it was a timeout.
     */
    public static Dialog createLoadingDialog(Activity activity, final Handler handler) {
        Dialog dialog = createLoadingDialog(activity, activity, null);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Dialog shown = (Dialog) d;
                ImageView image = (ImageView) shown.findViewById(R.id.dialog_toast_img);
                if (image.getBackground() instanceof AnimationDrawable) {
                    ((AnimationDrawable) image.getBackground()).start();
                }
                handler.removeMessages(LOADING_DISMISS);
                handler.sendMessageDelayed(handler.obtainMessage(LOADING_DISMISS, "timeout"), LOADING_TIMEOUT);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.removeMessages(LOADING_DISMISS);
            }
        });
        return dialog;
    }
}
