package com.zennelio.miya.uitls;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dismisses PhotoPicker's picture popup when a touch ends on the popup's backdrop, outside its
 * buttons (touches on the buttons are taken by the buttons).
 */
final class PopupTouchListener implements View.OnTouchListener {
	private final PhotoPicker picker;

	PopupTouchListener(PhotoPicker picker) {
		this.picker = picker;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && picker.popupWindow != null) {
			picker.popupWindow.dismiss();
		}
		return true;
	}
}
