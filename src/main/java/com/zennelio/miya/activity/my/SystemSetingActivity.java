package com.zennelio.miya.activity.my;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.RegistLoginActivity;
import com.zennelio.miya.activity.ServiceActivity;
import com.zennelio.miya.activity.todayview.YiJianBack;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.VersionResult;
import com.zennelio.miya.sqlite.dbmanger.MsgDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.FileUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemSetingActivity extends ServiceActivity {

	private ImageView mImage = null;
	private Intent intent = null;
	private RelativeLayout wifiimage;
	private RelativeLayout rl_advice_id = null;
	private RelativeLayout rl_update_id = null, rl_guanyu_id,
			rl_huancun_clear;
	/**
	 * Refreshed from the installed package just before each update check. VersionCheckRequest
	 * builds its version parameter from it, so it must be set before checkUpdate runs.
	 */
	String versionName = null;
	private ImageView imgbk = null;
	private Button btnexit = null;
	/**
	 * The most recent update dialog, kept so that a later check can dismiss it before showing a
	 * new one.
	 */
	private BaseDialog dialog = null;
	/**
	 * Time of the last accepted click in milliseconds. It is an activity field, so the one-second
	 * debounce is shared by every listener instance.
	 */
	private long currentTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dis_setting);
		initService();
		// initData looks up the views before afterInitData sets the toggle icon on mImage, so this
		// order must stay.
		initData();
		afterInitData();
	}

	protected void initData() {
		initviews();
		initListener();
	}

	/**
	 * initviews must have run first, otherwise these fields are still null here.
	 */
	private void initListener() {
		wifiimage.setOnClickListener(new MyOnClickListener());
		rl_huancun_clear.setOnClickListener(new MyOnClickListener());
		rl_advice_id.setOnClickListener(new MyOnClickListener());
		imgbk.setOnClickListener(new MyOnClickListener());
		rl_guanyu_id.setOnClickListener(new MyOnClickListener());
		rl_update_id.setOnClickListener(new MyOnClickListener());
		btnexit.setOnClickListener(new MyOnClickListener());

	}

	protected void afterInitData() {
		Boolean notify = getMyApplication().getAppConfig().getBooleanValue(
				"msg_notify");
		Log.i("新消息提醒---->>", notify + "****"
				+ getMyApplication().getAppConfig().getBooleanValue("msg_notify").toString());
		// The icon mirrors the saved msg_notify flag: false shows the closed image and true shows
		// the open one.
		if (!notify) {
			mImage.setImageResource(R.drawable.close);
		} else {
			mImage.setImageResource(R.drawable.open);
		}
	}

	private void initviews() {
		wifiimage = (RelativeLayout) findViewById(R.id.wifi_image_id);
		rl_huancun_clear = (RelativeLayout) findViewById(R.id.rl_huancun_clear);
		rl_advice_id = (RelativeLayout) findViewById(R.id.rl_advice_id);
		rl_guanyu_id = (RelativeLayout) findViewById(R.id.rl_guanyu_id);
		imgbk = (ImageView) findViewById(R.id.image_id);
		mImage = (ImageView) findViewById(R.id.wf_image_id);
		rl_update_id = (RelativeLayout) findViewById(R.id.rl_update_id);
		btnexit = (Button) findViewById(R.id.exit);
	}

	public class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Example: a tap at 5,000 ms is handled and stored; a tap at 5,600 ms is only 600 ms
			// later and is ignored; a tap at 6,100 ms is 1,100 ms later and is handled.
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				switch (v.getId()) {
				case R.id.wifi_image_id:
					// The toggle reads the stored flag rather than the icon, writes the opposite
					// value back and swaps the icon to match.
					if (!getMyApplication().getAppConfig().getBooleanValue("msg_notify")) {
						mImage.setImageResource(R.drawable.open);
						// 保存新消息提醒
						getMyApplication().getAppConfig().setValue("msg_notify", true);
					} else { // 关闭提醒
						mImage.setImageResource(R.drawable.close);
						getMyApplication().getAppConfig().setValue("msg_notify", false);
					}
					break;
				case R.id.rl_advice_id: // 意见反馈 意见和反馈
	
					intent = new Intent(SystemSetingActivity.this,
							YiJianBack.class);
					// The targetClassName extra names this screen as the caller, and the about
					// screen receives the same extra.
					intent.putExtra("targetClassName", SystemSetingActivity.class.getName());
					startActivity(intent);
					
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				case R.id.rl_update_id:
					// versionName must be refreshed before checkUpdate, because
					// VersionCheckRequest builds its parameters from it.
					versionName = getVersionName();
					checkUpdate(false);
					break;
				case R.id.rl_guanyu_id:
					Intent intent = new Intent(SystemSetingActivity.this,
							AboutUsActivity.class);
					intent.putExtra("targetClassName", SystemSetingActivity.class.getName());
					startActivity(intent);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				case R.id.image_id: // 返回
					finish();
					// Uses the reverse animation pair of the one used when opening the child
					// screens.
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_right_out);
					break;
				// 清理缓存
				case R.id.rl_huancun_clear:
					cleanCache();
					// The toast appears at once, while deletion may still be running on
					// DeleteFileThread.
					Toast.makeText(SystemSetingActivity.this, "缓存已经清理", Toast.LENGTH_SHORT).show();
					break;
				case R.id.exit:// 退出
						final ApplicationUtil application= (ApplicationUtil) getApplication();
					// Names starting with 游客 get a confirmation dialog that warns the guest
					// identity will be reactivated on the next guest login. Every other account
					// logs out at once.
					if(application.getConfig().getName().startsWith("游客")){
						BaseDialog dialog = new ExitDialog(
								SystemSetingActivity.this, SystemSetingActivity.this);
						dialog.showDialog();
						dialog.setTitle("退出？");
						dialog.setContent("下次游客身份登录，将重新激活本账号");
					}else{
						exit();
					}
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * 退出方法
	 */

	 SharedPreferences settingconfig;
	/**
	 * Order matters here: the username is read from config before config.clear wipes it. It is
	 * used both for the server logout request and as the remembered login name.
	 */
	final void exit() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
        // Cancels the notification posted under this id, so no message alert remains after logout.
        notificationManager.cancel(0x503a3); 
        
		// Local user records are deleted from the database before the server request is issued.
		getMyApplication().getDBManager(UserDBManager.class).delUsers();
		ApplicationUtil application = (ApplicationUtil) getApplication();
		Config config = application.getConfig();
		loginOut(config.getUsername());
		
		// The isfirst preferences keep the username for the login form and blank the saved
		// password. Each edit is committed on its own.
		settingconfig= getSharedPreferences("isfirst",0);
		settingconfig.edit().putString("USERNAME",config.getUsername()).commit();
		settingconfig.edit().putString("PASSWORD","").commit();
		
		config.clear();
		  
		// After config is cleared, the message service is called, and the static HttpUtil.userId
		// and the shared send-message cache are reset, so no session data carries over.
		getMessageService().changePwd();
		HttpUtil.userId = null;
		ApplicationUtil.getSendMsgCache().clear();
		
		Intent intent = new Intent(getApplicationContext(),
				RegistLoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
		// The login screen is started first, then finishOtherActivities is given its class, and
		// finally this screen finishes itself.
		getMyApplication().finishOtherActivities(RegistLoginActivity.class);
		finish();
	}

	/*
	 * 退出登录请求
	 */
	private void loginOut(String paramString) {
		// showToast is false, and LogoutRequest's failure handler is empty, so a failed logout
		// call shows nothing.
		HttpUtil.doRequest("http://web.example/front/user/loginout.htm",
				new LogoutRequest(this, this, false, paramString), true);
	}

	public void cleanCache() {
		new DeleteFileThread().start();
	}

	/**
	 * Deletes files off the UI thread. The whole body is one try block, so the first exception is
	 * printed and skips all remaining steps.
	 */
	class DeleteFileThread extends Thread {
		@Override
		public void run() {
			try {
				ApplicationUtil applicationUtils = (ApplicationUtil) getApplicationContext()
						.getApplicationContext();
				File appImageDir = applicationUtils.getStorageDir(null);
				File cacheDir = getApplicationContext().getCacheDir();
				// The cache dir is emptied only when it differs from the directory returned by
				// getStorageDir(null), so that directory is not emptied by this step.
				if (!cacheDir.equals(appImageDir)) {
					clear(applicationUtils, cacheDir);
				}
				// The http, group and user cache folders are emptied outright.
				clear(applicationUtils,
						applicationUtils.getStorageDir("miya/http"));
				
				clear(applicationUtils,
						applicationUtils.getStorageDir("miya/group"));//群组缓存
				clear(applicationUtils,
						applicationUtils.getStorageDir("miya/user"));//好友缓存
				
				// delete sdcard chat img
				
				Config config = applicationUtils.getConfig();
				// Chat media is cleared selectively. Files that the current user's own image or
				// voice messages still reference are kept, and every other file in those folders
				// is deleted.
				List<SendMsg> lmsgList = getMyApplication().getDBManager(
						MsgDBManager.class).getAllLmsgList(
						config.getUsername());
				List<String> uriList = new ArrayList<String>();
				if (lmsgList != null && lmsgList.size() > 0) {
					int size = lmsgList.size();
					for (int i = 0; i < size; i++) {
						SendMsg msg = lmsgList.get(i);
						// 3: 图片消息
						if (3 == msg.type
								&& config.getUsername().equals(msg.fromid)) {
							// For image messages, text is compared against each file's absolute
							// path. For example, a file at …/miya/chat/img/a.jpg survives only if
							// a type-3 message sent by this user has exactly that path as its
							// text.
							uriList.add(msg.text);
						}
					}
				}
				File chatImgFile = applicationUtils
						.getStorageDir("miya/chat/img");// 获取聊天sdcard缓存
				if (chatImgFile.exists()) {
					File[] files = chatImgFile.listFiles();
					for (File file : files) {
						if (!uriList.contains(file.getAbsolutePath())) {
							FileUtil.deleteFile(file);
						}
					}
				}
				// The same list is reused for voice paths, so it is emptied first.
				uriList.clear();

				if (lmsgList != null && lmsgList.size() > 0) {
					int size = lmsgList.size();
					for (int i = 0; i < size; i++) {
						SendMsg msg = lmsgList.get(i);
						// 2: 语音消息
						if (2 == msg.type
								&& config.getUsername().equals(msg.fromid)) {
							// Type 2 messages sent by this user keep their voice files, and every
							// other file in the voice folder is removed.
							uriList.add(msg.text);
						}
					}
				}
				File chatVoiceFile = applicationUtils
						.getStorageDir("miya/chat/voice");
				if (chatVoiceFile.exists()) {
					File[] files = chatVoiceFile.listFiles();
					for (File file : files) {
						if (!uriList.contains(file.getAbsolutePath())) {
							FileUtil.deleteFile(file);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes each direct child of the folder through FileUtil.deleteFile and leaves the folder
	 * itself in place. Nothing happens if the folder does not exist.
	 */
	private void clear(ApplicationUtil applicationUtils, File cacheDir) {
		if (cacheDir.exists()) {
			File[] files = cacheDir.listFiles();
			for (File file : files) {
				FileUtil.deleteFile(file);
			}
		}
	}

	// 获取当前版本名称
	private String getVersionName() {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = null;
		// If the package lookup fails, the empty string is returned instead.
		String name = "";
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			name = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}

	VersionResult version;

	private void showDialog() {
		dialog = new UpdateDialog(this, this);
		dialog.setTitle("升级提醒");
		// The server's change notes become the dialog text, and a null or empty change falls back
		// to a generic prompt.
		if (!TextUtils.isEmpty(version.change)) {
			dialog.setContent(version.change);
		} else {
			dialog.setContent("您要下载新版本吗？");
		}
		dialog.showDialog();
	}

	/*
	 * 检查app版本信息
	 */

	private void checkUpdate(boolean paramBoolean) {
		// The request is built with showToast true, and the caller chooses the last doRequest
		// argument; the settings click passes false.
		HttpUtil.doRequest("http://web.example/front/version.htm",
				new VersionCheckRequest(this, this, true), paramBoolean);
	}

	/**
	 * Called by VersionCheckRequest with the raw reply. A null parse shows a network error, and
	 * isNew true reports that the app is current. Otherwise any earlier update dialog is dismissed
	 * and a new one is shown.
	 */
	final void todoGetversion(String result) {
		version = JsonUtil.fromJson(result, VersionResult.class);
		if (version == null) {
			Toast.makeText(this, "网络连接失败，稍后重试", Toast.LENGTH_LONG).show();
		} else {
			if (version.isNew) {
				Toast.makeText(this, "您的版本是最新版本", Toast.LENGTH_LONG).show();
			} else {
				try {
					// Dismissing the previous dialog keeps repeated checks from stacking prompts,
					// and any error while dismissing is only printed.
					if (dialog != null) {
						dialog.dismissDialog();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showDialog();
			}
		}
	}
}
