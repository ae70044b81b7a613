/*
 * Runs the app's five-tab main screen: a TabHost holds one activity per tab, and five bottom
 * TextViews act as the tab buttons, with changeBack swapping their colors and top icons. onCreate
 * builds the tabs, runs AnnotationInjector over the annotated fields and sends the first reminder
 * request. Broadcast handlers refresh reminder data from the server, recount the treasure badge
 * from the friends database, open a gold animation, or drop the stored user and return to login.
 * Back must be pressed twice within two seconds to go to the home launcher, and onDestroy undoes
 * the registrations made in onCreate.
 */
package com.zennelio.miya.activity;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.zennelio.miya.activity.homepage.HomeActivtiy1;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mi.MiStoreActivity;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.Remind;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.RedPoint;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainTabActivity extends TabActivity implements View.OnClickListener {

	/**
	 * Broadcast from onResume each time baobaofang is false.
	 */
	static final String DISCOVER_STOP = "com.miya.discover.stop";

	private TabHost mTabHost;

	/**
	 * Index i is tied to button radio_buttonN, tab tag A_TAB to E_TAB in that order, and the icon
	 * cases in changeBack, so every index must stay within 0 to 4.
	 */
	private TextView[] maintext = new TextView[5];

	private Intent mAIntent;
	private Intent mBIntent;
	private Intent mCIntent;
	private Intent mDIntent;
	private Intent mEIntent;

	/**
	 * Read from the launching intent in onResume; the value "chat" makes the chat tab current.
	 */
	private String startflag;

	@RedPoint(resId = R.id.treasure_redpoint, value = "treasure")
	private TextView mTreasureRedpoint;
	@RedPoint(resId = R.id.chatredpoint, value = "chat")
	private TextView mchatView; // 增加一个聊天的红点
	@RedPoint(resId = R.id.newredpoint_state, value = "diary")
	private View stateView;
	/**
	 * Time of the last accepted Back press in ms; it starts at 0, so the first press is always
	 * more than 2000 ms later and only shows the toast.
	 */
	private long backTime;

	private final String mPageName = "AnalyticsHome";
	private String chat_event = "statischatevent";
	private String today_event = "statistodayevent";

	private MyBroadcastReceiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationUtil application = (ApplicationUtil) getApplication();
		application.addActivity(this);
		application.isLoggedIn = true;
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.maintabs);

		// The intents must exist before setupIntent, because buildTabSpec passes them in as tab
		// content.
		mAIntent = new Intent(this, ChatActivity.class);
		mBIntent = new Intent(this, HomeActivtiy1.class);
		mCIntent = new Intent(this, MamaQuanActivity.class);
		mDIntent = new Intent(this, MiStoreActivity.class);
		mEIntent = new Intent(this, TreasureHouseActivity.class);
		maintext[0] = (TextView) findViewById(R.id.radio_button0);
		maintext[1] = (TextView) findViewById(R.id.radio_button1);
		maintext[2] = (TextView) findViewById(R.id.radio_button2);
		maintext[3] = (TextView) findViewById(R.id.radio_button3);
		maintext[4] = (TextView) findViewById(R.id.radio_button4);
		for (int i = 0, M = maintext.length; i < M; i++) {
			maintext[i].setOnClickListener(this);
		}

		// Index 0 highlights the chat button; the tabs themselves are always added in the same
		// order.
		setupIntent(0);

		AnnotationInjector.injectViews(this);
		// Sent after injection; nofity_remind is the action onNotifyRemind is annotated with.
		sendBroadcast(new Intent("nofity_remind"));

		 // The receiver field is assigned before registerBoradcastReceiver registers it, and
		 // onDestroy unregisters the same instance.
		 broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();

		// 发送最后登陆的时间
		config = ((ApplicationUtil) getApplication()).getConfig();
		// The config field is also read in onClick, so it must be assigned here before any tab
		// button can be clicked.
		new SendLastLogin(this, config.getUsername()).sendLastLogin();
	}

	public FriendsDBManager friendsDBManager = null;
	/**
	 * Not cleared at the start of initEventData, so a later call that finds no "daily" entry still
	 * reads this one's count.
	 */
	private Friends daily = null;

	/**
	 * 更新宝箱数据
	 */
	private int initEventData() {
		// Takes the first friend entry whose action is "daily" and parses its count. For example,
		// count "3" gives 3. A missing entry or "0" gives 0. A null or non-numeric count makes
		// parseInt throw NumberFormatException. The result is stored as the treasure count and
		// returned.
		int cnt = 0;
		friendsDBManager = ((ApplicationUtil) getApplication()).getDBManager(FriendsDBManager.class);
		Config config = ((ApplicationUtil) getApplication()).getConfig();
		List<Friends> list = friendsDBManager.getFriends(config.getUsername(), false);
		Iterator<Friends> it = list.iterator();
		while (it.hasNext()) {
			Friends friend = it.next();
			if ("daily".equals(friend.action)) {
				daily = friend;
				it.remove();
				break;
			}
		}
		if (daily != null && !"0".equals(daily.count)) {
			cnt = Integer.parseInt(daily.count);
		}

		((ApplicationUtil) getApplication()).getRemind().setTreasure(cnt);

		return cnt;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking started here is closed by the matching calls in onPause.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		ActionActivity.afterResume(this);
		if (!baobaofang) {
			Intent intent1 = new Intent();
			intent1.setAction(DISCOVER_STOP);
			sendBroadcast(intent1);

		}

		// Removing the extra keeps a later resume of the same intent from switching back to the
		// chat tab again.
		startflag = this.getIntent().getStringExtra("startflag");
		if ("chat".equals(startflag)) {
			this.getIntent().removeExtra("startflag");
			changeBack(0);
			this.mTabHost.setCurrentTabByTag("A_TAB");
		} else if ("chat".equals(startflag)) {

		} else {

		}
		// changePwd runs once per activity instance; onDestroy resets the flag to false.
		if (!mStartFlag) {
			mStartFlag = true;
			((ApplicationUtil) getApplication()).getChatService().changePwd();

		}
	}

	/** 底部图标引用 */
	Drawable[] img = new Drawable[maintext.length];

	private void setupIntent(int index) {
		// The tags added here are the ones onClick and onResume pass to setCurrentTabByTag.
		mTabHost = this.getTabHost();
		TabHost localTabHost = this.mTabHost;

		/** 获取图标集，在切换tab时更换按钮图标 */
		changeBack(index);

		localTabHost.addTab(buildTabSpec("A_TAB", R.string.main_news, R.drawable.chat_select, mAIntent));
		localTabHost.addTab(buildTabSpec("B_TAB", R.string.main_friends, R.drawable.chat_select, mBIntent));
		localTabHost.addTab(buildTabSpec("C_TAB", R.string.main_manage_date, R.drawable.mi_store_icon_d, mCIntent));
		localTabHost.addTab(buildTabSpec("D_TAB", R.string.main_home, R.drawable.house_icon_d, mDIntent));
		localTabHost.addTab(buildTabSpec("E_TAB", R.string.more, R.drawable.mi_store_icon_d, mEIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
		// Builds one tab from a tag, a label resource, an icon resource and the activity intent it
		// hosts.
		return this.mTabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon)).setContent(content);
	}

	/** 捕捉back键：2秒内按两次返回键回到桌面 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Trace: with backTime at 0, a press at 10000 ms is more than 2000 ms later, so backTime
		// becomes 10000 and a toast appears. A press at 11500 is only 1500 ms later, so the home
		// launcher opens. For Back, super.onKeyDown is never called, so the default handling that
		// would finish this activity is skipped.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			long now = System.currentTimeMillis();
			if ((now - backTime) > 2000) {// 2s内再按一次后退键
				backTime = now;
				Toast.makeText(this, R.string.app_exit, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				// Resolves the default home activity so it can be launched directly as a launcher
				// entry.
				ResolveInfo resInfo = this.getPackageManager().resolveActivity(intent, 0);
				intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
				startActivitySafely(intent);
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void startActivitySafely(final Intent intent) {
		// A new task is required to start the home activity from here; if that start fails, this
		// activity is finished instead.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			finish();
		} catch (final SecurityException e) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		((ApplicationUtil) getApplication()).removeActivity(this);
		// Undoes what onCreate set up, and clears mStartFlag so a new instance will call changePwd
		// again.
		AnnotationInjector.unregisterReceivers(this);
		this.unregisterReceiver(broadcastReceiver);
		mStartFlag = false;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Applies a one-shot transition only when both animations are set, then clears them so the
		// next pause does not reuse them.
		if (ActivityAnimUtil.enterAnim != 0 && ActivityAnimUtil.exitAnim != 0) {
			super.overridePendingTransition(ActivityAnimUtil.enterAnim, ActivityAnimUtil.exitAnim);
			ActivityAnimUtil.clearAnim();
		}
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Broadcast("inserteventok")
	public void onLoadEvent() {
		// Triggered by "inserteventok"; it recounts the treasure badge, then broadcasts "remind"
		// so listeners can redraw.
		int cnt = initEventData();

		((ApplicationUtil) getApplication()).getRemind().setTreasure(cnt);

		sendBroadcast(new Intent("remind"));

	}

	private boolean mStartFlag = false;
	private Config config = null;

	@Broadcast("nofity_remind")
	public void onNotifyRemind(Context context, Intent intent) {
		final ApplicationUtil application = (ApplicationUtil) getApplication();
		HttpUtil.doRequest("http://api.example/front/user/remind.htm", new HttpUtil.CachedRequest(this, false) {

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", application.getConfig().getUsername());
				params.put("version", application.getVersionName());
				params.put("appType", "2");
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				// The parsed Remind is passed to copy on the current Remind and then installed as
				// the application's Remind before afterLoad runs and "remind" is broadcast.
				Remind remind = JsonUtil.fromJson(result, Remind.class);
				application.getRemind().copy(remind);
				application.setRemind(remind);

				remind.afterLoad(MainTabActivity.this);

				MainTabActivity.this.sendBroadcast(new Intent("remind"));
				return true;
			}

			@Override
			protected void processFailed(boolean fromCache) {

			}

		}, true);
	}

	@Broadcast({ "disconn", "loginautherror" })
	public void onLogoutReceive(Context context, Intent intent) {
		// "disconn" shows a prompt saying the account has signed in on another device; any other
		// action, here "loginautherror", shows a prompt saying the password is wrong or the
		// account is banned.
		ApplicationUtil application = (ApplicationUtil) getApplication();
		UserDBManager userDBMgr = application.getDBManager(UserDBManager.class);
		// The user must be read before delUsers so the phone number can still be passed on to
		// prefill the login screen.
		Users users = userDBMgr.getUser();
		userDBMgr.delUsers();
		application.isLoggedIn = false;
		Intent intent2 = new Intent(getApplicationContext(), LoginActivity.class);
		if ("disconn".equals(intent.getAction())) {
			intent2.putExtra("prompt", "账号已在其它设备登录");
		} else {
			intent2.putExtra("prompt", "密码错误或账号被封");
		}
		String userTel = users.getPhone();
		// The tel extra is added only for a non-empty phone number.
		if ((userTel != null) && (userTel.length() > 0)) {
			intent2.putExtra("tel", userTel);
		}
		startActivity(intent2);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		((ApplicationUtil) getApplication()).finishOtherActivities(LoginActivity.class);
	}

	// 监听页面和底部导航条刷新接口
	@Override
	public void onClick(View v) {
		// Each case redraws the buttons, switches to the tab with the matching tag and logs a
		// click event.
		ActionActivity.clickTab();
		switch (v.getId()) {
		case R.id.radio_button0:
			changeBack(0);
			this.mTabHost.setCurrentTabByTag("A_TAB");
			MobclickAgent.onEvent(this, chat_event);

			break;
		case R.id.radio_button1:
			changeBack(1);
			this.mTabHost.setCurrentTabByTag("B_TAB");
			StatService.onEvent(this, "COMMENT", "comment", 1);

			break;
		case R.id.radio_button2:
			changeBack(2);
			StatService.onEvent(this, "MAMAQUAN", "MAMAQUAN", 1);

			this.mTabHost.setCurrentTabByTag("C_TAB");

			break;
		case R.id.radio_button3:

			changeBack(3);

			StatService.onEvent(this, "MALL", "mall", 1);

			this.mTabHost.setCurrentTabByTag("D_TAB");

			break;
		case R.id.radio_button4:

			changeBack(4);
			StatService.onEvent(this, "TODAY_NOTIFY", "today_notify", 1);
			MobclickAgent.onEvent(this, today_event);

			this.mTabHost.setCurrentTabByTag("E_TAB");

			break;
		}

		// A last-login report is sent after any tab click, but only when isSendFlag returns true.
		SendLastLogin sendLastLogin = new SendLastLogin(this, config.getUsername());
		if (sendLastLogin.isSendFlag()) {
			sendLastLogin.sendLastLogin();
		}
	}

	@SuppressWarnings("deprecation")
	public void changeBack(int back) {

		// Sets the selected button to pink 0xFFFF548E and all others to gray 0xFF818181, each with
		// its pressed or normal icon. For example, changeBack(2) gives button 2 mamaquan_p and the
		// rest their default icons. An index outside 0 to 4 throws on this first line.
		maintext[back].setTextColor(0xFF818181);
		for (int i = 0; i < maintext.length; i++) {
			if (i == back) { // 选中
				maintext[i].setTextColor(0xFFFF548E);
				switch (i) {
				case 0:
					img[i] = getResources().getDrawable(R.drawable.chat_select);
					break;
				case 1:
					img[i] = getResources().getDrawable(R.drawable.recommend_press);
					break;
				case 2:
					img[i] = getResources().getDrawable(R.drawable.mamaquan_p);
					break;

				case 3:
					img[i] = getResources().getDrawable(R.drawable.mi_store_icon_p);
					break;
				case 4:
					img[i] = getResources().getDrawable(R.drawable.house_icon_p);
					break;
				}
				// setCompoundDrawables draws using the drawable's bounds, so the bounds must be
				// set to its intrinsic minimum size first.
				img[i].setBounds(0, 0, img[i].getMinimumWidth(), img[i].getMinimumHeight());
				maintext[i].setCompoundDrawables(null, img[i], null, null);
			} else { // 未被选中
				maintext[i].setTextColor(0xFF818181);
				switch (i) {
				case 0:
					img[i] = getResources().getDrawable(R.drawable.chat_press);
					break;
				case 1:
					img[i] = getResources().getDrawable(R.drawable.recommend_normal);
					break;
				case 2:
					img[i] = getResources().getDrawable(R.drawable.mamaquan_d);
					break;
				case 3:
					img[i] = getResources().getDrawable(R.drawable.mi_store_icon_d);
					break;
				case 4:
					img[i] = getResources().getDrawable(R.drawable.house_icon_d);
					break;
				}
				img[i].setBounds(0, 0, img[i].getMinimumWidth(), img[i].getMinimumHeight());
				maintext[i].setCompoundDrawables(null, img[i], null, null);
			}
		}
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Only nofity_gold goes through this receiver; the other actions are declared through
		// @Broadcast annotations.
		myIntentFilter.addAction("nofity_gold");

		// 注册广播
		this.registerReceiver(broadcastReceiver, myIntentFilter);
	}

	/** 内部类--继承广播接受者 */
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// On nofity_gold, opens AndroidGifActivity with a slide-in transition.
			if (action.equals("nofity_gold")) {
				Log.i("***得金币***", "nofity_gold");
				Intent intent2 = new Intent(getApplicationContext(), AndroidGifActivity.class);

				startActivity(intent2);
				overridePendingTransition(R.anim.push_top_in, R.anim.push_b_out);
			}

		}

	}

	private boolean baobaofang = false;
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button finishes this activity; the negative button does nothing.
			switch (which) {
			case android.content.DialogInterface.BUTTON_POSITIVE:

				finish();

				break;
			case android.content.DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

}
