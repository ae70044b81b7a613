/*
 * Shows a search box over a translucent background and, when the keyword is non-empty, opens
 * SearchEventResultActivity with the keyword and the incoming event. xUtils injection binds the
 * fields in onCreate before initView uses them. initDate reads the event type and user id from the
 * launch intent and the user database. Taps on the background layout close the screen. The loading
 * dialog shown on search is cancelled as soon as the result screen starts, through the overridden
 * startActivityForResult.
 */
package com.zennelio.miya.activity.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

public class SearchEventActivity extends Activity {

	@ViewInject(R.id.checkbox)
	private CheckBox checkBox;
	@ViewInject(R.id.location_t)
	TextView location_t;
	@ViewInject(R.id.no_group)
	TextView no_group;
	@ViewInject(R.id.bt_search)
	private Button mSearchButton;
	@ViewInject(R.id.parent_layout)
	private LinearLayout mParentlayout;
	@ViewInject(R.id.search_keyword)
	EditText search_keyword;

	private ApplicationUtil applicationUtil = null;
	public UserDBManager userDBManager;
	public Dialog dialog;
	private String miyaid;
	private String eventtype;
	public Users users;
	private Config config;
	/**
	 * Time in milliseconds of the last accepted search click. Starting at 0 lets the first click
	 * pass.
	 */
	private long currentTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchgroup_activity);
		ViewUtils.inject(SearchEventActivity.this);
		initView();
		initDate();
	}

	public void initView() {
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
		search_keyword.requestFocus();
		// An alpha of 50 out of 255 leaves the background mostly transparent.
		mParentlayout.getBackground().setAlpha(50);
		search_keyword.setHint("输入要搜索的日刊");
	}

	/**
	 * Requires a serializable miyaEvent extra in the launch intent. miyaid is first taken from the
	 * config and then overwritten with the stored user's id, so the database value is the one
	 * kept.
	 */
	public void initDate() {
		applicationUtil = ((ApplicationUtil) getApplication());
		config = applicationUtil.getConfig();
		miyaid = config.getUsername();
		userDBManager = ((ApplicationUtil) getApplication())
				.getDBManager(UserDBManager.class);
		MiyaEvent miyaEvent = (MiyaEvent) getIntent().getSerializableExtra(
				"miyaEvent");
		eventtype = miyaEvent.type;
		users = userDBManager.getUser();
		miyaid = users.getMiyaid();

	}

	@OnClick(R.id.bt_search)
	private void search(View v) {

		// ignore repeated clicks within one second
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			if (!TextUtils.isEmpty(search_keyword.getText().toString())) {

				try {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The miyaEvent extra this screen received is forwarded, so the result screen can
				// read its type.
				MiyaEvent miyaEvent = (MiyaEvent) getIntent().getSerializableExtra("miyaEvent");
				Intent intent = new Intent(SearchEventActivity.this,
						SearchEventResultActivity.class);
				intent.putExtra("miyaEvent", miyaEvent);
				intent.putExtra("keyword", search_keyword.getText().toString());

				intent.putExtra("targetClassName",
						SearchEventActivity.class.getName());
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				// This goes through the override below, which cancels the loading dialog right
				// after the start call.
				startActivityForResult(intent, 101);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			} else {
				Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_SHORT).show();

			}

		}
	}

	@OnClick(R.id.parent_layout)
	private void onContentClick(View v) {
		finish();
	}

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
		// Receivers registered through AnnotationInjector are unregistered before the base
		// teardown.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}
}
