/*
 * Builds the popup menu shown on a long-pressed chat record, with delete and copy entries. Each
 * call to initPopupWindow inflates a new popup, stores it in the field and returns it, and the
 * caller positions and shows it.
 */
package com.zennelio.miya.activity.chat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

/**
 * 长按聊天记录显示删除，复制的popupwindow
 */
public class longclickpopupwindow {
	private Context context;
	private PopupWindow popupWindow;
	public longclickpopupwindow(Context context){
		this.context = context;
	}
	/**
	 * 初始化popupwindow 
	 */
	public PopupWindow initPopupWindow(TextView topiclongKey,TextView topicuserid,View.OnClickListener onClickListener){
		View view = LinearLayout.inflate(context, R.layout.deltepopuwindow, null);
        this.popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT,true);
		TextView popudelete = (TextView) view.findViewById(R.id.popudelete);
		TextView popucopy = (TextView) view.findViewById(R.id.popucopy);
  		// An outside-touchable popup that is also focusable and has a background drawable is
  		// dismissed by a tap outside it.
  		popupWindow.setOutsideTouchable(true);
      	popupWindow.setTouchable(true);
  	    popupWindow.setFocusable(true);
  	    // A fully transparent background, so only the inflated layout is visible.
  	    ColorDrawable dw = new ColorDrawable(0x00000000);
  	    popupWindow.setBackgroundDrawable(dw);
		popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		// Both entries share the caller's listener, which must tell delete from copy by the
		// clicked view's id.
		popudelete.setOnClickListener(onClickListener);
		popucopy.setOnClickListener(onClickListener);
		return this.popupWindow;
	}
}
