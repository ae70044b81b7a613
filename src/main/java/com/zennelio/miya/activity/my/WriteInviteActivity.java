/*
 * Screen where users enter the miyaid of the person who invited them. On creation it asks the
 * server, through GetInviteRequest, whether an inviter is already recorded. Submitting sends the
 * typed miyaid through SendInviteRequest. Both requests write back into the package-visible text,
 * edit and button fields to show the inviter and hide the input.
 */
package com.zennelio.miya.activity.my;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

public class WriteInviteActivity extends CommonActivity {

	/**
	 * These fields are package-visible so the invite requests can update them, and
	 * AnnotationInjector fills them in onCreate.
	 */
	@ViewInject(R.id.invite_text)TextView mInviteText = null;
	@ViewInject(R.id.invite_edit)EditText mInviteEdit = null;
	@ViewInject(R.id.submit)Button mSubmit = null;
	
	@ViewInject(R.id.back_textview_id)
	private  TextView mBackTitle;
	
	/**
	 * The logged-in username, used as this user's miyaid in both requests. initData sets it before
	 * getInvite runs.
	 */
	String miyaid;
	private long currentTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_invite_layout);
		// Views must be injected before initView touches mBackTitle and before any request writes
		// to the invite fields.
		AnnotationInjector.injectViews(this);
		initView();
		initData();
	}

	@OnClick(R.id.submit)
	private void onSubmitClick(View v) {
		// Debounce: a tap less than one second after the last accepted one is ignored.
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			
			String fromId = mInviteEdit.getText().toString();
			// Empty input does nothing. Input of 21 or more characters is rejected with a toast,
			// and input of up to 20 characters is sent as typed.
			if (!TextUtils.isEmpty(fromId)) {
				int len = fromId.length();
				if (len > 20) {
					Toast.makeText(getApplicationContext(), "米呀号无效", Toast.LENGTH_SHORT).show();
				} else {
					sendInvite(fromId);
			}
		}
	}

	}

	private void getInvite(){
		HttpUtil.doRequest("http://web.example/front/qrcode/invitevalidate.htm",
				new GetInviteRequest(this, getApplicationContext(), false), false);
	}
	
	public void sendInvite(String fromid){
		HttpUtil.doRequest("http://web.example/front/qrcode/invite.htm",
				new SendInviteRequest(this, getApplicationContext(), false, fromid), false);
	}
	
	private void initView() {
		mBackTitle.setText("填写邀请人");;
	}

	private void initData() {
		// The application context is cast to ApplicationUtil to read the username, which
		// getInvite's request then sends.
		miyaid = ((ApplicationUtil) getApplicationContext()).getConfig().getUsername();
		getInvite();
	}
	
	@OnClick(R.id.back_textview_id)
	public void backMain(final View v){
		back(null);
	}

	@Override
	protected void onDestroy() {
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}
}
