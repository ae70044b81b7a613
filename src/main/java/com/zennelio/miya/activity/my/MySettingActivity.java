/*
 * Shows the signed-in user's profile hub. On creation it injects views, fills the nickname,
 * signature and avatar from the local user database, and loads the group count. Each time the
 * screen resumes, it reloads the coin balance and title level from the server. Every tap passes a
 * shared one-second guard on currentTime before it opens another screen, passing the current
 * username and this class name as extras. A receiver registered for "updateuser" goes through the
 * handler to refresh config, and @Broadcast-tagged methods redraw the header or reload groups;
 * onDestroy unregisters both kinds.
 */
package com.zennelio.miya.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.MyGroupAtivity;
import com.zennelio.miya.activity.login.RegPhoneActivity;
import com.zennelio.miya.activity.login.UpdatePhoneActivity;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mi.AddressMangerList;
import com.zennelio.miya.activity.mi.ContactUsActivity;
import com.zennelio.miya.activity.mi.MyMiActivtiy;
import com.zennelio.miya.activity.mi.MyorderFormActivity;
import com.zennelio.miya.activity.mi.SignActivity;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.Grade;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.dialog.DialogUtil;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.ImageOptions;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.pojo.RedPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的设置界面
 */
public class MySettingActivity extends CommonActivity implements
		View.OnClickListener {
	public ImageView back = null;
	private RelativeLayout mysetting = null;
	@ViewInject(R.id.my_collect_layout)
	private RelativeLayout mycollect = null;
	@ViewInject(R.id.my_friend_layout)
	private RelativeLayout my_friend = null;
	@ViewInject(R.id.sign_in)
	private TextView misignin = null;
	@ViewInject(R.id.sigredpoint_state)
	@RedPoint("sign")
	private View sigredpoint = null;
	@ViewInject(R.id.inviate_layout)
	private RelativeLayout mInviateLayout = null;

	@ViewInject(R.id.mibi_text)
	TextView mMibiText = null;
	@ViewInject(R.id.group_num)
	TextView mGroupNum = null;
	private RelativeLayout mygroup;
	private RelativeLayout myhome;
	private ImageLoader imageLoader;

	private Users users = null;

	@ViewInject(R.id.nick_name)
	private TextView mNickName = null;
	@ViewInject(R.id.signature)
	private TextView mSignature = null;
	@ViewInject(R.id.my_class_icon_imageview)
	private ImageView mUserHeader = null;

	private UserDBManager mUserDB = null;

	private long currentTime = 0;

	@ViewInject(R.id.title_text)
	TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dis_mysetting);
		// Must run before init(), which calls setOnClickListener on mycollect, my_friend and
		// mInviateLayout. Those fields are never assigned anywhere else in this class, so without
		// injection init() would throw a NullPointerException.
		AnnotationInjector.injectViews(this);
		// config is read by init() through getmygroup(), which needs the username, so it has to be
		// set before init() is called.
		applicationUtil = (ApplicationUtil) getApplication();
		config = applicationUtil.getConfig();
		imageLoader = ((ApplicationUtil) ApplicationUtil.getInstance())
				.getImageLoader();
		init();

	}

	/**
	 * Wires the remaining views by id and registers the "updateuser" receiver. It then paints the
	 * stored user and starts the group request; mUserDB must be set before setUserData reads it.
	 */
	private void init() {
		myhome = (RelativeLayout) findViewById(R.id.my_home_layout);
		myhome.setOnClickListener(this);
		mygroup = (RelativeLayout) findViewById(R.id.my_group_layout);
		mygroup.setOnClickListener(this);
		mysetting = (RelativeLayout) this.findViewById(R.id.my_setting_layout);
		mysetting.setOnClickListener(this);
		back = (ImageView) this.findViewById(R.id.image_id);
		back.setOnClickListener(this);
		mycollect.setOnClickListener(this);
		my_friend.setOnClickListener(this);
		mInviateLayout.setOnClickListener(this);
		// The receiver must exist before registerBoradcastReceiver hands it to registerReceiver,
		// and onDestroy unregisters this same instance.
		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
		mUserDB = getMyApplication().getDBManager(UserDBManager.class);
		setUserData();
		getmygroup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Gold and title are fetched again every time the screen comes back to the foreground. The
		// group count is fetched once in init and after that only on "groupuserchange".
		queryUserInfo(config.getUsername());
		gettitle();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setUserData() {
		// Reads from the local database rather than the network, so the header shows whatever user
		// was last stored.
		users = mUserDB.getUser();
		if (users != null) {
			mNickName.setText(users.getNickname());
			// A signature stored as the literal text "null" is treated like an empty one and
			// replaced by the placeholder text.
			if (!TextUtils.isEmpty(users.getSignature())
					&& !"null".equals(users.getSignature())) {
				mSignature.setText(users.getSignature());
			} else {
				mSignature.setText("暂未设置签名");
			}
			String url = null;
			// Only a null picture falls back to config.getPic(). An empty string goes to the image
			// loader unchanged, with the default drawable supplied through ImageOptions.
			if (users.getPic() == null) {
				url = config.getPic();
			} else {
				url = users.getPic();
			}
			imageLoader.displayImage(url, mUserHeader,
					ImageOptions.withDefaultImage(R.drawable.user_pic));
		}
	}

	private MyBroadcastReceiver broadcastReceiver;
	Config config;
	/**
	 * Handles MSG_WHAT_UPDATE_USER from MyBroadcastReceiver by reloading config from the
	 * application, so later clicks and requests read the updated username. Other message codes are
	 * ignored.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_WHAT_UPDATE_USER: {
				applicationUtil = (ApplicationUtil) getApplication();
				config = applicationUtil.getConfig();
				break;
			}
			default:
				break;
			}
		}
	};

	private final int MSG_WHAT_UPDATE_USER = 1;
	ApplicationUtil applicationUtil;

	/**
	 * Only posts a message and touches no views; the actual refresh happens in
	 * handler.handleMessage.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.sendEmptyMessage(MSG_WHAT_UPDATE_USER);
		}
	}

	/**
	 * Tagged with the "updateuser" action. It redraws only when the held user's miyaid equals the
	 * configured username, so an update for another account leaves the header alone.
	 */
	@Broadcast("updateuser")
	private void onUpdateUser() {
		if (users != null && users.getMiyaid().equals(config.getUsername())) {
			setUserData();
		}
	}

	@Broadcast("updateuserpic")
	private void onUpdateUserPic(Intent args) {
		// Shows the URL from the "pic" extra directly, without re-reading the database, behind the
		// same same-account check as onUpdateUser.
		if (users != null && users.getMiyaid().equals(config.getUsername())) {
			String urlString = args.getStringExtra("pic");
			imageLoader.displayImage(urlString, mUserHeader,
					ImageOptions.withDefaultImage(R.drawable.user_pic));
		}
	}

	/**
	 * 查询用户米币数量
	 */
	private void queryUserInfo(final String miyaid) {
		String url = "http://api.appserver.example/front/user/gold.htm";
		// The request is keyed by miyaid. processResult reads the integer "gold" field into
		// mMibiText, so {"gold":120} displays "120"; a missing or non-integer "gold" makes getInt
		// throw out of processResult.
		HttpUtil.CachedRequest cache = new HttpUtil.CachedRequest(this, miyaid) {
			@Override
			protected boolean processResult(String json) throws Exception {
				JSONObject object;
				boolean state = false;
				object = new JSONObject(json);
				int gold = object.getInt("gold");
				mMibiText.setText(String.valueOf(gold));
				state = true;
				return state;
			}

			@Override
			protected void processFailed(boolean cachedAvailable) {
				// The no-network toast appears only when cachedAvailable is true; otherwise the
				// failure passes without notice.
				if (cachedAvailable) {
					toastNoNet();
				}
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
			}
		};
		HttpUtil.doRequest(url, cache, false);

	}

	private void getmygroup() {
		final String miyaid = config.getUsername();
		String url = "http://api.appserver.example/front/group/mygroups.htm";
		// The key joins the endpoint path with the username, giving each account a distinct key,
		// e.g. "front/group/mygroups.htm" followed by "u42".
		final String cacheId = "front/group/mygroups.htm" + miyaid;
		HttpUtil.CachedRequest mcache = new HttpUtil.CachedRequest(this,cacheId) {

			@Override
			protected boolean processResult(String json) throws Exception {

				JSONObject object;
				object = new JSONObject(json);
				// The shown count is the size of the "myadd" list plus the size of the "myc" list,
				// so 2 and 3 entries display "5". Both keys must be present, or getString throws.
				List<GroupUsers> mygroupusers = JsonUtil.parseList(object.getString("myadd"),
						GroupUsers.class);
				List<GroupUsers> myrelateusers = JsonUtil.parseList(object.getString("myc"),
						GroupUsers.class);
				mGroupNum.setText(String.valueOf(mygroupusers.size()
						+ myrelateusers.size()));
				return true;
			}

			// Failures are ignored, so the group label keeps its previous value.
			@Override
			protected void processFailed(boolean cachedAvailable) {
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				// Reads config.getUsername() when the parameters are built instead of reusing the
				// miyaid captured for the key.
				params.put("miyaid", config.getUsername());
			}

		};
		HttpUtil.doRequest(url, mcache, false);

	}

	private void gettitle() {

		String url = "http://api.appserver.example/front/user/titles.htm";
		// Passes true instead of a cache key string, unlike the other two requests in this class.
		HttpUtil.CachedRequest mcache = new HttpUtil.CachedRequest(this, true) {

			@Override
			protected boolean processResult(String json) throws Exception {
				// Only the first element's level is displayed: [{"level":3},{"level":5}] shows
				// "3". An empty array makes get(0) throw IndexOutOfBoundsException out of
				// processResult.
				ArrayList<Grade> mTitleList = JsonUtil.parseList(json, Grade.class);
				int level = mTitleList.get(0).level;
				mTitle.setText(String.valueOf(level));
				return true;
			}

			@Override
			protected void processFailed(boolean cachedAvailable) {
				if (cachedAvailable) {
					super.toastNoNet();
				}
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", config.getUsername());
			}

		};

		HttpUtil.doRequest(url, mcache, false);

	}

	@Broadcast("groupuserchange")
	private void onGetGroup() {
		getmygroup();
	}

	@Override
	public void onClick(View v) {
		// A tap counts only if more than 1000 ms have passed since the last accepted one. Taps at
		// 5000 and 5800 ms open one screen, because 5800 minus 5000 is 800; a third tap at 6100 ms
		// is accepted, since currentTime is still 5000.
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			switch (v.getId()) {
			case R.id.image_id: {
				back(null);
				break;
			}
			case R.id.my_home_layout: {
				// The home screen gets flag "my" and the key "miyaId" with a capital I, while the
				// group, order, address, sign and title screens use "miyaid".
				Intent intent = new Intent(this, Discover_MyHome.class);
				intent.putExtra("flag", "my");
				intent.putExtra("miyaId", config.getUsername());
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				break;
			}

			case R.id.my_group_layout: {
				Intent intent = new Intent(this, MyGroupAtivity.class);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				intent.putExtra("miyaid", config.getUsername());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				break;
			}
			case R.id.my_friend_layout: {
				// Opens the friend list with the follower endpoint and a title as extras. Like the
				// invite branch, it skips ActivityAnimUtil.setTransition.
				Intent intent = new Intent(getApplicationContext(),
						MyFriendsActivity.class);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				intent.putExtra("url",
						"http://api.appserver.example/front/commbook/myfollower.htm");
				intent.putExtra("title", "我的好友");
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				break;
			}
			case R.id.inviate_layout: {
				Intent intent = new Intent(getApplicationContext(),
						WriteInviteActivity.class);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				break;
			}
			case R.id.my_collect_layout: {
				Intent intent = new Intent(this, MyCollectActivity.class);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				break;
			}
			case R.id.my_setting_layout: {
				Intent intent = new Intent(this, SystemSetingActivity.class);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				break;
			}

			}
		}
	}

	/**
	 * 修改手机号
	 * 
	 * @param view
	 */
	@OnClick(R.id.user_phone)
	private void onPhoneEdit(View view) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			// The user is re-read here rather than taken from the field, so the stored phone
			// decides the branch. With no user or an empty phone, registration opens with type 1;
			// otherwise the update screen opens.
			users = mUserDB.getUser();
			if (users == null || TextUtils.isEmpty(users.getPhone())) {
				Intent intent = new Intent(this, RegPhoneActivity.class);
				intent.putExtra("user", users);
				intent.putExtra("type", 1);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, UpdatePhoneActivity.class);
				intent.putExtra("user", users);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				startActivity(intent);
			}
		}
	}

	/**
	 * 我的订单
	 * 
	 * @param view
	 */
	@OnClick(R.id.my_orderform)
	private void myorderform(View view) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			Intent intent = new Intent(this, MyorderFormActivity.class);
			intent.putExtra("targetClassName", MySettingActivity.class
					.getName());
			intent.putExtra("miyaid", config.getUsername());
			ActivityAnimUtil.setTransition(R.anim.push_right_in,
					R.anim.push_left_out);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 地址管理
	 * 
	 * @param view
	 */
	@OnClick(R.id.address_manger)
	private void address_manger(View view) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			Intent intent = new Intent(this, AddressMangerList.class);
			intent.putExtra("targetClassName", MySettingActivity.class
					.getName());
			intent.putExtra("miyaid", config.getUsername());
			ActivityAnimUtil.setTransition(R.anim.push_right_in,
					R.anim.push_left_out);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);

		}
	}

	@OnClick(R.id.call_us)
	private void call_us(View view) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			Intent intent = new Intent(this, ContactUsActivity.class);
			intent.putExtra("targetClassName", MySettingActivity.class
					.getName());
			ActivityAnimUtil.setTransition(R.anim.push_right_in,
					R.anim.push_left_out);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * 赚米
	 * 
	 * @param view
	 */
	@OnClick(R.id.to_sign)
	private void toSign(View view) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			// The event is counted before the guest check, so taps by guests are recorded as well.
			StatService.onEvent(this, "MIBI", "mibi", 1);
			// Guests are detected by a name that starts with "游客"; toStore instead matches the
			// word anywhere in the name.
			if (config.getName().startsWith("游客")) {
				DialogUtil.showTip(this, MamaQuanActivity.class.getName(),
						"该项功能不对游客开放,请修改您的信息成为用户来赚米吧！");
			} else {
				Intent intent = new Intent(this, MyMiActivtiy.class);
				intent.putExtra("targetClassName", MySettingActivity.class
						.getName());
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		}
	}

	/**
	 * 签到
	 * 
	 * @param view
	 */
	@OnClick(R.id.mystore)
	private void toStore(View view) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			if (config.getName().indexOf("游客") >= 0) {
				DialogUtil.showTip(this, MamaQuanActivity.class.getName(), "游客不能签到哦~");
			} else {
				Intent intent = new Intent(this, SignActivity.class);
				// Unlike the other screens, targetClassName here is SignActivity itself rather
				// than this class; titleDetails does the same.
				intent.putExtra("targetClassName", SignActivity.class.getName());
				intent.putExtra("miyaid", config.getUsername());
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		}
	}

	/**
	 * 我的头衔详情
	 * 
	 * @param view
	 */
	@OnClick(R.id.title_layout)
	private void titleDetails(View view) {
		if ((System.currentTimeMillis() - currentTime) > 1000) {
			currentTime = System.currentTimeMillis();
			Intent intent = new Intent(this, MyTitleActivity.class);
			intent.putExtra("targetClassName", SignActivity.class.getName());
			intent.putExtra("miyaid", config.getUsername());
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	// 广播接收器注册
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Only "updateuser" is added to this filter; "updateuserpic" and "groupuserchange" appear
		// only in @Broadcast annotations in this class.
		myIntentFilter.addAction("updateuser");
		// 注册广播
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that init registered, then the annotation-based ones, before
		// the superclass teardown runs.
		unregisterReceiver(broadcastReceiver);
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}
}
