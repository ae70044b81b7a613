/*
 * Shows the entry screen with register and login buttons and a guest entry path. The register and
 * login buttons open RegisterActivity or LoginActivity from both the touch and the click handlers,
 * and every handler shares one currentTime timestamp that drops taps arriving within a second of
 * the previous one. The guest path, regist, posts device and channel data. On success, login
 * stores the returned user in the local database and preferences, hands it to the application and
 * opens MainTabActivity. An error reply with status "2" triggers checkUpdate, which may offer an
 * APK download through a dialog. A "weixinlogin" broadcast closes the screen; its receiver is
 * registered in initData and unregistered in onDestroy.
 */
package com.zennelio.miya.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.login.LoginInfoEditActivity;
import com.zennelio.miya.activity.login.LoginPhoneEditActivity;
import com.zennelio.miya.activity.login.RegPhoneActivity;
import com.zennelio.miya.bean.Results;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.bean.VersionResult;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class RegistLoginActivity extends CommonActivity implements View.OnTouchListener,View.OnClickListener {

	@ViewInject(R.id.regist)
	private Button mRegistBtn;

	@ViewInject(R.id.login)
	private Button mLoginBtn;

	/**
	 * Created and registered in initData, unregistered in onDestroy, so it must not be null by the
	 * time the activity is destroyed.
	 */
	private MyBroadcastReceiver broadcastReceiver;
	
	private UserDBManager mUserDB;
	Dialog dialog;
	ApplicationUtil applicationUtil;
	/**
	 * Time in milliseconds of the last accepted tap, shared by onTouch, onClick and onLoginMethod
	 * for the one-second debounce.
	 */
	private long currentTime = 0;
	
	private String findstrUrl = "http://server.example/front/user/find1.htm";
	/**
	 * Set by regist's response handler just before login runs; startSocket reads this field rather
	 * than login's parameter.
	 */
	Users users;
	/**
	 * Status from the find response: 0 means the device is blocked, and 1 with a user means an
	 * existing account.
	 */
	int findstatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before injection so the annotated buttons can be found and bound.
		setContentView(R.layout.regist_login_layout);
		AnnotationInjector.injectViews(this);
		initView();
		initData();
	}

	private void initView(){
		// A single loading dialog is reused by regist and the response handlers, which show and
		// cancel it.
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this,"");
		// Both buttons start half-transparent at 130 of 255; onTouch raises the alpha to 255 on
		// press and lowers it to 100 on release.
		mRegistBtn.getBackground().setAlpha(130);
		mLoginBtn.getBackground().setAlpha(130);
		mRegistBtn.setOnTouchListener(this);
		mLoginBtn.setOnTouchListener(this);
		mRegistBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
	}
	private void initData(){
		mUserDB = getMyApplication().getDBManager(UserDBManager.class);
		applicationUtil = (ApplicationUtil) getApplication();
		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
	}
	
	@OnClick(R.id.buttom)
	private void onLoginMethod(View v){
		// Example: after an accepted tap at t=5000, a tap at 5800 is ignored, and one at 6100 is
		// accepted and moves currentTime to 6100.
		if (System.currentTimeMillis() - currentTime <= 1000) {
			return;
		}
		currentTime = System.currentTimeMillis();
		regist();
	}
	
	/**
	 * 注册广播
	 */
	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("weixinlogin");
		// 注册广播
		registerReceiver(broadcastReceiver, myIntentFilter);
	}
	
	/**
	 * 查询第三方登录账号，并跳转到对应页面
	 * @param loginType
	 * @param loginId
	 */
	private void find(final String loginType, final String loginId) {
		// The branches are checked in order: a blocked device, then a disabled user (status other
		// than "1"), then an existing account. Only when none of these match does the flow go to
		// phone registration.
		HttpUtil.doRequest(findstrUrl, new CachedRequest(this,false) {
			@Override
			protected boolean processResult(String s) throws Exception {
				Results res = JsonUtil.fromJson(s, Results.class);
				findstatus = res.getStatus();
				Users user = res.getUser();
				try {
					// Dismissal errors are only logged, so the response is still handled.
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(findstatus == 0){
					Toast.makeText(getApplicationContext(), "账户设备已被禁用", Toast.LENGTH_SHORT).show();
				}else if(user !=null && !"1".equals(user.getStatus())){

					Toast.makeText(getApplicationContext(), "账户已被禁用", Toast.LENGTH_SHORT).show();
				}else if(findstatus == 1 && user != null ){
					// An account with a phone goes to phone login with the third-party id and
					// type; one without a phone goes to the info editor with just the user.
					if(!TextUtils.isEmpty(user.getPhone())){
						Intent intent  =new Intent(getApplicationContext(),LoginPhoneEditActivity.class);
						intent.putExtra("targetClassName", RegistLoginActivity.class.getName());
			        	if(user != null){
							intent.putExtra("user", user);
						}
						intent.putExtra("loginId", loginId);
						intent.putExtra("loginType", loginType);
						ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
					    startActivity(intent);
					    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}else{
						Intent intent  =new Intent(getApplicationContext(),LoginInfoEditActivity.class);
						intent.putExtra("targetClassName", RegistLoginActivity.class.getName());
			        	if(user != null){
							intent.putExtra("user", user);
						}
						ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
					    startActivity(intent);
					    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
				} else{
					// No matching account, so the third-party id and type are passed on to phone
					// registration.
					Intent intent  =new Intent(getApplicationContext(),RegPhoneActivity.class);
					intent.putExtra("loginId", loginId);
					intent.putExtra("loginType", loginType);
					intent.putExtra("targetClassName", RegistLoginActivity.class.getName());

					ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				    startActivity(intent);
				    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}

				return true;
			}

			@Override
			protected void processFailed(boolean failedConnect) {
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("loginId", loginId);
				params.put("loginType", loginType);
				params.put("channel", getMyApplication().getConfig().getChannel());
				params.put("device", getMyApplication().getConfig().getDeviceId());
			}
		}, false);
    }
	
	/**
	 * 进入应用
	 */
	private void regist() {
		try {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtil.doRequest("http://server.example/front/user/guestlogin.htm", new CachedRequest(this, false) {

			@Override
			protected boolean processResult(String s) throws Exception {

				JSONObject object = new JSONObject(s);
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A "reason" key marks an error reply, and its text is shown to the user;
				// otherwise the whole object is parsed as a Users record.
				if (object.has("reason")) {
					// Status "2" also starts a version check before the reason toast appears.
					if(object.has("status") &&  "2".equals(object.getString("status"))){
						checkUpdate();
					}
					Toast.makeText(getApplicationContext(), object.getString("reason"),
							Toast.LENGTH_SHORT).show();
				} else {
					users = JsonUtil.fromJson(object, Users.class);
					login(users);
				}

				return true;
			}

			@Override
			protected void processFailed(boolean failedConnect) {
				try {
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), "网络无连接或异常", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				// fromid is sent only when the config holds a non-empty source value.
				params.put("joined", true);
				params.put("sort", 1);
				params.put("device", applicationUtil.getConfig().getDeviceId());
				params.put("channel", applicationUtil.getConfig().getChannel());
				final Config config = getMyApplication().getConfig();
				if (!TextUtils.isEmpty(config.getFrom())){
					params.put("fromid", config.getFrom());
				}
				Log.i("注册URL", "http://server.example/front/user/guestlogin.htm" + params.toString());
			}
		}, false);
	}
	final void checkUpdate(){
		HttpUtil.doRequest("http://server.example/front/version.htm", new CachedRequest(this, true) {

			@Override
			protected int getTimeout() {
				// The version check gives up after 3 * 1000 = 3000 ms.
				return 3 * 1000;
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("type", "2");
				params.put("version", AppInfo.getVersionName(getApplicationContext()));
				params.put("channel", getMyApplication().getConfig().getChannel());
				params.put("app", ApplicationUtil.packageName);
			}

			@Override
			protected boolean processResult(String s) throws Exception {
				VersionResult versionResult = JsonUtil.fromJson(s, VersionResult.class);
				// A dialog appears only when the server reports the version is not current and
				// supplies a download URL.
				if(versionResult != null && !versionResult.isNew && versionResult.url != null){
					showDialog(versionResult);
				}
				return true;
			}

			@Override
			protected void processFailed(boolean failedConnect) {
			}
		},false);
	}
	private void showDialog(final VersionResult result) {
		// Dismiss and cancel do nothing; only confirm acts, showing a toast and starting the
		// download.
		BaseDialog dialog = new BaseDialog(RegistLoginActivity.this) {

			@Override
			public void setdismiss() {
			}

			@Override
			public void setconfirm() {
				Toast.makeText(getApplicationContext(), "正在为您下载，请稍等", Toast.LENGTH_SHORT).show();
				ApkDownloader.download(getApplication(), result.url, "更新" + getResources().getString(R.string.app_name));
			}

			@Override
			public void setcancle() {
			}
		};
		dialog.setTitle("升级提醒");
		// The server's change notes are used as the dialog body when present, with a generic
		// prompt as the fallback.
		if(!TextUtils.isEmpty(result.change)){
			dialog.setContent(result.change);
		}else{
			dialog.setContent("您要下载新版本吗？");
		}
		dialog.settv_cancle("一会再说");
		dialog.settv_confirm("马上升级");
		dialog.showDialog();
	}
	/**
	 * 注册成功登陆
	 * 
	 * @param user
	 */
	public void login(Users user) {
		// A null user is ignored without feedback.
		if (user == null)
			return;
		// Any stored user is deleted before the insert, so the table holds at most the newly
		// logged-in user.
		if (mUserDB.getUser() != null) {
			mUserDB.delUsers();
		}
		long id = mUserDB.insertUser(user);
		// A positive row id means the insert succeeded; otherwise the user sees a database error
		// toast and stays on this screen.
		if (id > 0) {
			// Username and password are each written with a separate commit under the "isfirst"
			// preferences file.
			final SharedPreferences pres = getSharedPreferences("isfirst", 0);
			pres.edit().putString("USERNAME", user.getMiyaid()).commit();
			pres.edit().putString("PASSWORD", user.getPassword()).commit();
			startSocket();
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.putExtra("targetClassName", LoginActivity.class.getName());
			ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			// This screen is finished so that back from the main tabs does not return to it.
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "数据库异常，请重试", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	private void startSocket(){
		applicationUtil = (ApplicationUtil) getApplication();
		// Saves the users field, which regist assigns immediately before calling login, so it
		// matches the user just stored.
		applicationUtil.saveUser(users);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a press is rejected by the debounce; any other event, including one that passes,
		// updates currentTime. As a result, a click arriving within a second after the touch
		// returns early in onClick.
		if (event.getAction() == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - currentTime <= 1000) {
			return false;
		}
		currentTime = System.currentTimeMillis();
		switch (v.getId()) {
        case R.id.regist:
        	// The activity is launched on the press itself rather than on release.
        	if(event.getAction() == MotionEvent.ACTION_DOWN){
        		mRegistBtn.getBackground().setAlpha(255);
        		Intent intent  =new Intent(this,RegisterActivity.class);
        		intent.putExtra("targetClassName", RegistLoginActivity.class.getName());
        		startActivity(intent);
        		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        	}
        	if(event.getAction() == MotionEvent.ACTION_UP){
        		mRegistBtn.getBackground().setAlpha(100);
        	}
        
			break;
		case R.id.login:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				mLoginBtn.getBackground().setAlpha(255);
		        Intent intent = new Intent(this,LoginActivity.class);
		        intent.putExtra("targetClassName", RegistLoginActivity.class.getName());
		        startActivity(intent);
		        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
        		mLoginBtn.getBackground().setAlpha(100);
        	}
	        break;
		}
		
		// Returning true marks each accepted touch event as handled.
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A third-party login broadcast finishes this screen.
			if ("weixinlogin".equals(intent.getAction())) {
				finish();
			}
		}

	}
	@Override
	protected void onDestroy() {
		// Pairs with registerBoradcastReceiver in initData.
		unregisterReceiver(broadcastReceiver);
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		//防止短时间内快速点击
		long batchCurrentTime = System.currentTimeMillis();
		// The tap is accepted only when more than 1000 ms have passed since currentTime, and
		// accepting it moves currentTime forward.
		if((batchCurrentTime - currentTime) > 1000){
			currentTime = batchCurrentTime;
		}else{
			return;
		}
		switch (v.getId()) {
        case R.id.regist:
        	Intent intent1 = new Intent(this,RegisterActivity.class);
        	intent1.putExtra("targetClassName", RegistLoginActivity.class.getName());
			startActivity(intent1);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
        case R.id.login:
	        Intent intent = new Intent(this,LoginActivity.class);
	        intent.putExtra("targetClassName", RegistLoginActivity.class.getName());
	        startActivity(intent);
	         overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	         break;
		default:
	        break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen with the reverse slide animation and consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
