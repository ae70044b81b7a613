package com.zennelio.miya.myview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.MumUpdateHeadBgActivity;

/**
 * Bottom popup of the mama-circle header: "change cover" or cancel. Its buttons report to the
 * screen's click listener; choosing a picture opens the cover screen, whose return the screen
 * handles as request 100.
 */
public class MumHeadBgPopup {
    /** Request code of the cover screen. */
    public static final int REQUEST_HEAD_BG = 100;

    private final Context context;
    private final Activity activity;
    private final View.OnClickListener clickListener;
    private PopupWindow popupWindow;
    private Button picButton;
    private Button cancelButton;

    public MumHeadBgPopup(Context context, Activity activity, PopupWindow popupWindow, Button picButton,
            Button cancelButton, View.OnClickListener clickListener) {
        this.context = context;
        this.activity = activity;
        this.popupWindow = popupWindow;
        this.picButton = picButton;
        this.cancelButton = cancelButton;
        this.clickListener = clickListener;
    }

    /** The popup, built on first use. */
    public PopupWindow getPopupWindow() {
        if (popupWindow == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.mum_head_bg_popup, null);
            picButton = (Button) view.findViewById(R.id.hostpersonpopupwindow_picce);
            picButton.setOnClickListener(clickListener);
            cancelButton = (Button) view.findViewById(R.id.hostpersonpopupwindow_cancle);
            cancelButton.setOnClickListener(clickListener);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background lets a touch outside dismiss the popup.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        }
        return popupWindow;
    }

    public void showPopup(PopupWindow popupWindow) {
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /** Opens the screen where a new cover is picked from the gallery or the camera. */
    public void choosePicture() {
        activity.startActivityForResult(new Intent(activity, MumUpdateHeadBgActivity.class), REQUEST_HEAD_BG);
    }
}
