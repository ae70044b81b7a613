/*
 * Dialog-style search screen: the user enters a keyword and the button opens
 * HelpSearchResultActivity with it under request code 101. A tap on the background layout closes
 * the screen. The loading dialog is shown just before the launch, and the overridden
 * startActivityForResult cancels it right after the launch call returns. One timestamp drops
 * search taps that come within a second of the last accepted one.
 */
package com.zennelio.miya.activity.help;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

/**
 * 
 * 搜索求助
 * 
 */
public class HelpSearchActivity extends Activity {
	@ViewInject(R.id.parent_layout)
	private LinearLayout mParentlayout;
	@ViewInject(R.id.no_group)
	TextView no_group;
	@ViewInject(R.id.search_keyword)
	EditText search_keyword;
	@ViewInject(R.id.bt_search)
	private Button mSearchButton;
	private ApplicationUtil applicationUtil = null;
	long currentTime = 0;

	public Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchgroup_activity);
		// xUtils fills the @ViewInject fields and binds the @OnClick methods; initView depends on
		// both being done.
		ViewUtils.inject(this);
		initView();
		initDate();
	}

	public void initView() {
		// Built once here and reused on every search; search and cancleDialog both expect it to
		// exist.
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
		search_keyword.requestFocus();

		// Drawable alpha runs from 0 to 255, so 50 leaves the background about 20% opaque.
		mParentlayout.getBackground().setAlpha(50);

		search_keyword.setHint("输入要搜索的问题");
	}

	public void initDate() {
		applicationUtil = (ApplicationUtil) this.getApplication();

	}

	@OnClick({ R.id.bt_search })
	private void search(View view) {
		// Taps within 1000 ms of the last accepted one do nothing at all, not even the empty-input
		// toast.
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			// TextUtils.isEmpty only checks for empty text, so a keyword made only of spaces is
			// still sent.
			if (!TextUtils.isEmpty(search_keyword.getText().toString())) {
				try {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(this,
						HelpSearchResultActivity.class);
				intent.putExtra("keyword", search_keyword.getText().toString());
				intent.putExtra("targetClassName",
						HelpSearchActivity.class.getName());
				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				startActivityForResult(intent, 101);
				this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			} else {
				Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Tapping the translucent background closes the search screen.
	 */
	@OnClick(R.id.parent_layout)
	private void onContentClick(View view) {
		finish();
	}

	/**
	 * Errors from isShowing or cancel are printed and not rethrown.
	 */
	private void cancleDialog() {
		try {
			if (dialog.isShowing()) {
				dialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		cancleDialog();
	}

	@Override
	protected void onDestroy() {
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

}
