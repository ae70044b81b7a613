/*
 * Launch router. If the application reports a login and the user database holds a user with a
 * miyaid, it opens MainTabActivity at once. When that user's expected value is non-blank, it also
 * asks UserApi to reload the user's info, and the handler stores the reply. Otherwise it sets up
 * the Baidu, Umeng and ShareSDK libraries and opens WlcomeActivity. Either way this activity
 * finishes itself.
 */
package com.zennelio.miya.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service2.UserApi;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.StringUtil;

import java.util.HashMap;

public class StartActivity2 extends ActionActivity {

	ApplicationUtil app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = getMyApplication();
		// 如果是已经登录的账号，直接跳主界面
		if (app.isLoggedIn) {
			UserDBManager mUserDB = getMyApplication()
					.getDBManager(UserDBManager.class);
			Users user = mUserDB.getUser();
			if (user != null && user.getMiyaid() != null) {
				// The reload runs only for a non-blank expected value. Its reply reaches handler
				// after this activity has already finished, and handler only writes to the
				// database through the application.
				if (!StringUtil.isBlank(user.getExpected())) {
					UserApi mUserApi = new UserApi(getApplicationContext(),
							handler);
					HashMap<String, String> mapUserInfo = new HashMap<String, String>();
					mapUserInfo.put("miyaid", user.getMiyaid());
					mUserApi.loadUserInfo(mapUserInfo);
				}

				Intent intent = new Intent(getApplicationContext(),
						MainTabActivity.class);
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				finish();

				// Returning here skips the statistics and SDK setup below for logged-in users.
				return;
			}

		}

		// 初始化百度统计
		AutoOpenApp.initStatService(StartActivity2.this, app.getConfig());
		// Counts one TYPE_START event each time the not-logged-in path runs.
		StatService.onEvent(StartActivity2.this, "TYPE_START", "app_start", 1);
		initStatis();
		MobclickAgent.updateOnlineConfig(this);
		 ShareSDK.initSDK(this);
         // Connect and read timeouts of 20000 ms, that is 20 seconds each.
         ShareSDK.setConnTimeout(20000); 
         ShareSDK.setReadTimeout(20000);
		// 未登录时跳转到欢迎界面
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), WlcomeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		finish();

	}

	private void initStatis() {
		// The Umeng channel comes from the application config, so the reports are tagged with the
		// configured channel.
		AnalyticsConfig.setChannel(app.getConfig().getChannel());
		MobclickAgent.setDebugMode(true);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 用户信息已更新
			case 10080:
				// msg.obj must be a Users object for this cast; the user passed in is written to
				// the user database.
				UserDBManager mUserDB = getMyApplication()
						.getDBManager(UserDBManager.class);
				mUserDB.insertUser((Users) msg.obj);
				break;
			default:
				break;
			}
		}
	};

}
