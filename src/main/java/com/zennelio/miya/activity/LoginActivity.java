/*
 * Runs a phone-and-password login screen that pre-fills the last account and its stored encrypted
 * password from the "isfirst" preferences, posts the credentials and routes the user by the JSON
 * reply. A click on the login button goes through MyOnClickListener, then getDate, which builds
 * the field map, then login, whose CachedRequest copies map in initParams and handles the reply in
 * processResult or processFailed. On success it saves the account, stores the Users row and opens
 * MainTabActivity, or SeetingPwd1 for some accounts. A receiver registered in initData and
 * unregistered in onDestroy can fill the phone field or close the screen.
 */
package com.zennelio.miya.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.login.SeetingPwd1;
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
import com.zennelio.miya.uitls.httputil.NetworkUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends ServiceActivity {
	/**
	 * Serves both as a broadcast action and as the extra key that carries the phone number in that
	 * broadcast.
	 */
	static final String LOGIN_ACCOUNT = "com.miya.login.account";
	/**
	 * Intent extra keys read once in initData: PROMPT sets the hint text and TEL pre-fills the
	 * phone field.
	 */
	static final String PROMPT = "prompt";
	static final String TEL = "tel";

	@ViewInject(R.id.user_login_but_id)
	Button userlogin;
	@ViewInject(R.id.login_name_id)
	private EditText loginusername;
	@ViewInject(R.id.login_pwd_id)
	EditText loginuserpwd;
	@ViewInject(R.id.find_password)
	private TextView findps;
	@ViewInject(R.id.prompt)
	private TextView prompt;

	private String phone;// 手机号
	private String pwd;// 密码

	/**
	 * Receiving this broadcast finishes the screen.
	 */
	public static final String LOGIN_OK = "com.miya.login.ok";
	private MyBroadcastReceiver broadcastReceiver;
	private ApplicationUtil applicationUtil;
	Dialog dialog;
	Users users;

	/**
	 * loginId and loginType come from the launching intent and are only forwarded to SeetingPwd1;
	 * mPassword holds the saved encrypted password and becomes null as soon as the password field
	 * is edited.
	 */
	String loginId = null, loginType = null, mPassword = null;
	/**
	 * Back goes to RegistLoginActivity when this is 0; the default -1 just finishes.
	 */
	private int type = -1;
	/**
	 * Built in getDate and read later by initParams, so it must be assigned before the request
	 * runs.
	 */
	HashMap<String, String> map = null;
	UserDBManager mUserDB;
	private String user_name;
	/**
	 * Preferences named "isfirst" that hold USERNAME (the last miyaid) and PASSWORD (the
	 * server-returned password).
	 */
	SharedPreferences settingconfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainlogin);

		// Injection must come before initView, because the annotated views stay null until then.
		ViewUtils.inject(this);
		mUserDB = getMyApplication().getDBManager(UserDBManager.class);
		settingconfig = getSharedPreferences("isfirst", 0);
		user_name = settingconfig.getString("USERNAME", "");
		mPassword = settingconfig.getString("PASSWORD", "");
		// The preferences are read first because initView uses user_name and mPassword; initData
		// runs after it, so a TEL extra overrides the saved name.
		initView();
		initData();
		// These extras are read after setup and used only when a login succeeds or back is
		// pressed.
		loginId = getIntent().getStringExtra("loginId");
		loginType = getIntent().getStringExtra("loginType");
		type = getIntent().getIntExtra("type", -1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	// 退出
	public void exit() {
		// Clears local session state after a failed user insert: it cancels one notification,
		// deletes stored users, clears the app config and calls changePwd on the message service.
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(328611);
		getMyApplication().getDBManager(UserDBManager.class).delUsers();
		((ApplicationUtil) getApplication()).getConfig().clear();
		getMessageService().changePwd();
	}

	private void initView() {
		loginusername.setInputType(InputType.TYPE_CLASS_PHONE);
		userlogin.setOnClickListener(new MyOnClickListener());
		findps.setOnClickListener(new MyOnClickListener());
		// 进度框
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), LoginActivity.this, "");

		if (user_name != null && user_name.length() > 0) {
			loginusername.setText(user_name);
		}
		if (!TextUtils.isEmpty(mPassword)) {
			loginuserpwd.setText(mPassword);
		}
		// The watchers exist only when a saved password was loaded. Editing the phone field
		// empties the password field, which fires the second watcher and nulls mPassword. Example:
		// a TEL extra set in initData, or a phone number from the account broadcast, clears the
		// saved password this way, so typed text must then be sent.
		if (!TextUtils.isEmpty(mPassword)) {
			loginusername.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					loginuserpwd.setText("");
				}
			});
			loginuserpwd.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					mPassword = null;
				}
			});
		}

	}

	private void initData() {
		// A null extra leaves the layout's default prompt text.
		String tip = getIntent().getStringExtra(PROMPT);
		if (tip != null)
			prompt.setText(tip);
		String name = getIntent().getStringExtra(TEL);
		if (name != null)
			loginusername.setText(name);
		// The receiver is created before registration and kept in a field so onDestroy can
		// unregister the same instance.
		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
		applicationUtil = (ApplicationUtil) getApplication();

	}

	// 检查网络后提交登录请求
	void getDate() {
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {

			try {
				// A failure to show the progress dialog is only logged, and the login still
				// proceeds.
				if (!dialog.isShowing())
					dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			phone = loginusername.getText().toString();
			pwd = loginuserpwd.getText().toString();

			map = new HashMap<String, String>();
			// Three parameter shapes are possible. If the field still equals the saved name and
			// mPassword survives, it sends username plus encypasswd. If the name matches but the
			// password was edited, it sends username plus password. If a different number was
			// typed, it sends phone plus password.
			if (!TextUtils.isEmpty(user_name) && phone.equals(user_name)) {
				map.put("username", user_name);// 手机号
				if (!TextUtils.isEmpty(mPassword)) {
					map.put("encypasswd", mPassword);
				} else {
					map.put("password", pwd);
				}
			} else {
				map.put("phone", phone);// 手机号
				map.put("password", pwd);// 密码
			}

			// The device id is added for every shape.
			map.put("device", getMyApplication().getConfig().getDeviceId());

			// The button stays disabled until processResult or processFailed re-enables it, which
			// blocks a second request while one is pending.
			userlogin.setClickable(false);
			login(map);

		} else {
			Toast.makeText(getApplicationContext(), "您的网络未连接",
					Toast.LENGTH_SHORT).show();
		}
	}

	final void openWifiDownload() {
		// Stores "OpenWIFI" under isWifiOpen in the private "config" preferences after a
		// successful login.
		SharedPreferences appsettings = getSharedPreferences("config", 0);
		appsettings.edit().putString("isWifiOpen", "OpenWIFI").commit();
	}

	final void startSocket() {
		// Hands the Users parsed from the latest successful reply to the application object.
		applicationUtil = (ApplicationUtil) this.getApplication();
		applicationUtil.saveUser(users);
	}

	private void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("anthok");
		myIntentFilter.addAction("com.miya.login.account");
		myIntentFilter.addAction(LOGIN_OK);
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	// 广播
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the actions added in registerBoradcastReceiver can arrive here.
			if (action.equals("anthok")) {

			} else if ("loginautherror".equals(action)) {
				Toast.makeText(getApplicationContext(), "用户名或密码错误",
						Toast.LENGTH_SHORT).show();

			} else if ("com.miya.login.account".equals(action)) {
				// The phone number is read under the same string as the action.
				String tel = intent.getStringExtra("com.miya.login.account");
				loginusername.setText(tel);
			} else if (LOGIN_OK.equals(action)) {
				Log.i("******", LOGIN_OK);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// Key code 4 is the Back key; it is consumed here so back() decides where to go instead of
		// the default finish.
		if (key == 4) {
			back();
			return true;
		}
		return super.onKeyDown(key, event);
	}

	// ==========================登录成功保存信息==========================================
	private void login(HashMap<String, String> map) {

		HttpUtil.doRequest("http://web.backend.example/front/user/login.htm", new HttpUtil.CachedRequest(this, false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				// Re-enabled on every reply, before parsing, so a JSON exception does not leave
				// the button disabled.
				userlogin.setClickable(true);
				try {
					if (dialog.isShowing())
						dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				JSONObject o = new JSONObject(result);
				// A "reason" key marks a rejected login whose text is toasted; status "2" also
				// starts the version check.
				if (o.has("reason")) {
					if (o.has("status") && "2".equals(o.getString("status")))
						checkUpdate();
					Toast.makeText(getApplicationContext(),
							o.getString("reason"), Toast.LENGTH_SHORT).show();
				} else {
					users = JsonUtil.fromJson(o, Users.class);
					// A reply that parses but has no miyaid is treated as wrong credentials.
					if (users != null && users.getMiyaid() != null) {
						// Saving these lets the next launch pre-fill the account and send
						// encypasswd instead of the plain password.
						settingconfig.edit()
								.putString("USERNAME", users.getMiyaid())
								.commit();
						settingconfig.edit()
								.putString("PASSWORD", users.getPassword())
								.commit();//加密后的密码
						// Example: nickname "MiYa..." with useridentityId 0 goes to SeetingPwd1
						// with the user and login extras; any other nickname, or a non-zero
						// identity, takes the else branch.
						if (!TextUtils.isEmpty(users.getNickname())
								&& users.getNickname().startsWith("MiYa")
								&& users.useridentityId == 0) {
							Intent intent = new Intent(
									getApplicationContext(),
									SeetingPwd1.class);
							intent.putExtra("targetClassName", LoginActivity.class.getName());
							intent.putExtra("users", users);
							intent.putExtra("loginId", loginId);
							intent.putExtra("loginType", loginType);
							intent.putExtra("phone", users.getPhone());
							ActivityAnimUtil.setTransition(R.anim.push_right_in,
									R.anim.push_left_out);
							startActivity(intent);
							overridePendingTransition(R.anim.push_right_in,
									R.anim.push_left_out);
						} else {
							// Any existing row is deleted before inserting, so only the newly
							// logged-in user remains.
							if (mUserDB.getUser() != null)
								mUserDB.delUsers();
							// A positive insert result counts as success. Only then are the
							// session, Wi-Fi flag and "weixinlogin" broadcast set up before
							// switching to MainTabActivity.
							if (mUserDB.insertUser(users) > 0) {
								startSocket();
								openWifiDownload();
								sendBroadcast(new Intent("weixinlogin"));
								Intent intent = new Intent(LoginActivity.this,
										MainTabActivity.class);
								intent.putExtra("targetClassName", LoginActivity.class.getName());
								ActivityAnimUtil.setTransition(R.anim.push_right_in,
										R.anim.push_left_out);
								startActivity(intent);
								finish();
								overridePendingTransition(R.anim.push_right_in,
										R.anim.push_left_out);
							} else {
								// If the insert fails, exit() clears the session state before the
								// retry prompt is shown.
								exit();
								Toast.makeText(getApplicationContext(),
										"数据库错误，再重新登录试试吧",
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(getApplicationContext(), "用户名或密码错误",
								Toast.LENGTH_SHORT).show();
					}
				}
				// Returns true whether the login succeeded or was rejected.
				return true;
			}

			@Override
			protected void processFailed(boolean failed) {
				userlogin.setClickable(true);
				try {
					if (dialog.isShowing())
						dialog.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The timeout toast appears only when failed is true; otherwise only the dialog
				// and button are reset.
				if (failed)
					Toast.makeText(getApplicationContext(), "网络无连接或太慢，登录超时",
							Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void initParams(Map<String, Object> localMap) {
				// Copies the map prepared by getDate into the request parameters.
				localMap.putAll(map);
				// 只记录参数名，不记录密码
				Log.i("denglu----url", "http://web.backend.example/front/user/login.htm" + localMap.keySet().toString());
			}
		}, false);

	}

	final void checkUpdate() {
		HttpUtil.doRequest("http://web.backend.example/front/version.htm", new HttpUtil.CachedRequest(this, true) {

			@Override
			protected int getTimeout() {
				// This version check uses a 3000 ms timeout.
				return 3000;
			}

			@Override
			protected void processFailed(boolean failed) {
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				VersionResult version = JsonUtil.fromJson(result,
						VersionResult.class);
				// The upgrade dialog appears only when the server reports isNew false and supplies
				// a download url.
				if (version != null && !version.isNew
						&& version.url != null) {
					showDialog(version);
				}
				return true;
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				// Sends type "2", the installed version name, the config channel and the package
				// name.
				params.put("type", "2");
				params.put("version",
						AppInfo.getVersionName(getApplicationContext()));
				params.put("channel", getMyApplication().getConfig()
						.getChannel());
				params.put("app", ApplicationUtil.packageName);
			}
		}, false);
	}

	private void showDialog(final VersionResult result) {

		// Only the confirm action does work: it starts ApkDownloader with the reply's url; dismiss
		// and cancel do nothing.
		BaseDialog dialog = new BaseDialog(this) {

			@Override
			public void setdismiss() {

			}

			@Override
			public void setconfirm() {

				Toast.makeText(getApplicationContext(), "正在为您下载，请稍等",
						Toast.LENGTH_SHORT).show();

				ApkDownloader.download(getApplication(), result.url, "更新"
						+ getResources().getString(R.string.app_name));

			}

			@Override
			public void setcancle() {

			}
		};
		dialog.setTitle("升级提醒");
		// Falls back to a fixed question when the reply has no change text.
		if(!TextUtils.isEmpty(result.change))
			dialog.setContent(result.change);
		else
			dialog.setContent("您要下载新版本吗？");
		dialog.settv_cancle("一会再说");
		dialog.settv_confirm("马上升级");
		dialog.showDialog();

	}

	public class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clicks less than 1000 ms after the last accepted click are ignored. currentTime
			// starts at 0, so the first click always passes.
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				switch (v.getId()) {
				case R.id.user_login_but_id:
					phone = loginusername.getText().toString();
					pwd = loginuserpwd.getText().toString();
					// Checks are made in order. An empty phone number shows only the phone
					// message, even when the password is also empty.
					if (phone.length() <= 0)
						Toast.makeText(getApplicationContext(), "电话号码不能为空",
								Toast.LENGTH_SHORT).show();
					else if (pwd.length() <= 0)
						Toast.makeText(getApplicationContext(), "密码不能为空",
								Toast.LENGTH_SHORT).show();
					else if (phone.length() <= 0 && pwd.length() <= 0) {
						Toast.makeText(getApplicationContext(), "电话号码或密码不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						getDate();
					}
					break;

				case R.id.find_password:
					// Passes this class name as targetClassName, as the other navigation intents
					// here do.
					Intent i = new Intent(getApplicationContext(), Findpassword.class);
					i.putExtra("targetClassName", LoginActivity.class.getName());
					startActivity(i);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				default:
					break;
				}
			}
		}
	}

	@OnClick(R.id.login_back)
	public void backMain(View view) {
		back();
	}

	private void back() {
		// type comes from the launching intent. Example: 0 reopens RegistLoginActivity with the
		// push-in animation, and any other value finishes with the reverse animation.
		if (type == 0) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), RegistLoginActivity.class);
			ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
			startActivity(i);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			finish();
		} else {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}

	}

	private long currentTime = 0;
}
