/*
 * Shows the user's conversation list: beforeInitData builds the views, popup and adapter, initData
 * reads the owner's chat rows from the friends table, and afterInitData publishes them to the
 * adapter and the unread total. The inherited loadData is called on every resume, on the
 * "updateuserinfook" and "share_msg" broadcasts, and after each pin or delete. Row taps open a
 * one-to-one chat, a group chat or the grade screen. A long press sets the shared field selected
 * and opens a popup whose pin and delete buttons act on that row. Delete also removes the row's
 * cached image and voice files on a background thread. Home, header and avatar taps share one
 * 1-second debounce timestamp.
 */
package com.zennelio.miya.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.activity.chat.ChatHeadView;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.activity.help.HelpMainActivity;
import com.zennelio.miya.activity.homepage.GradeActivity;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.my.MiyaEventActivity;
import com.zennelio.miya.activity.my.MySettingActivity;
import com.zennelio.miya.bean.DataMsgClick;
import com.zennelio.miya.bean.DataStructure;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.MsgDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.FileUtil;
import com.zennelio.miya.uitls.emoji.EmojiUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.pojo.RedPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 聊天页面
 */
public class ChatActivity extends AsyncActivity<List<Friends>> {

	Config config;
	/**
	 * Rows the adapter draws, replaced on each load. The list view has a header at position 0, so
	 * list index = position - 1.
	 */
	List<Friends> friendlist = new ArrayList<Friends>();
	FriendsDBManager friendsDBManager = null;
	private ListView listView = null;
	MyAdapter adapter = null;
	private UserDBManager mUserDB = null;
	Users users = null;
	private MyBroadcastReceiver broadcastReceiver = null;
	private EmojiLoader imageLoader = null;
	ApplicationUtil applicationUtil = null;
	private RelativeLayout defLayout = null;
	PopupWindow popupWindow = null;
	/**
	 * Row chosen by the last long press; the popup's pin and delete handlers act on it, so it is
	 * null until the first long press.
	 */
	Friends selected;
	int index;
	MsgDBManager msgDBManager = null;
	private TextView topView, removeView;
	@ViewInject(R.id.sigredpoint_state)
	@RedPoint("sign")
	private View sigredpoint;
	private View headview = null;
	/**
	 * Passed as the start argument of the message queries in onShareMsg.
	 */
	public int index1 = Integer.MAX_VALUE;
	RelativeLayout adrel;
	ArrayList<MiyaEvent> miyaAds;
	/**
	 * Last accepted tap time, shared by gotomyhome, headOnClick and imgOnClickListener: a tap
	 * within 1000 ms of the last accepted one on any of them is ignored.
	 */
	private long currentTime = 0;
	private ImageLoader mImageLoader = null;
	private DisplayImageOptions mRoundOptions;
	/**
	 * Holds the previous load's result until afterInitData overwrites it, which is what lets
	 * afterInitData spot a non-empty to empty change.
	 */
	private boolean hasData;// 判断是否有数据
	private TextView mEventRedpoint;// 活动数量
	/**
	 * Set before the request is sent, so the ad request goes out at most once per activity
	 * instance, even if it fails.
	 */
	private boolean loadad = false;// 是否加载过广告数据
	/**
	 * Read from the launching intent in onResume; when non-null, onKeyDown finishes the activity.
	 */
	private String startflag;
	/**
	 * The "active" row taken out of the list by initData; it feeds the events badge and has its
	 * count reset when the events entry is tapped.
	 */
	private Friends active = null;

	@Override
	protected void beforeInitData(Bundle savedInstanceState) {
		tabPage = true;
		setContentView(R.layout.chatrecord);
		AnnotationInjector.injectViews(this);
		applicationUtil = (ApplicationUtil) getApplication();
		config = applicationUtil.getConfig();
		// initView must run before the adapter is set: it assigns listView and adds the header,
		// and older Android versions require headers to be added before setAdapter.
		initView();
		friendsDBManager = applicationUtil
				.getDBManager(FriendsDBManager.class);
		mUserDB = getMyApplication().getDBManager(UserDBManager.class);// 用户数据表
		msgDBManager = getMyApplication().getDBManager(MsgDBManager.class);// 消息数据表
		// May be null; every owner-id lookup below falls back to the configured username in that
		// case.
		users = mUserDB.getUser();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new mylistviewOnItemClickListener());
		listView.setOnItemLongClickListener(new myOnItemLongClickListener());
		imageLoader = new EmojiLoader(ChatActivity.this);
		broadcastReceiver = new MyBroadcastReceiver();
		// The receiver must exist before registration; it is unregistered in onDestroy.
		registerBoradcastReceiver();
		noAnim = true;// 首页 不需要动画效果
		mImageLoader = ((ApplicationUtil) ApplicationUtil.getInstance())
				.getImageLoader();
		// 创建圆形头像配置
		mRoundOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_pic)
				.showImageForEmptyUri(R.drawable.user_pic).showImageOnFail(R.drawable.user_pic).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(200)).build();
	}

	public void initView() {
		listView = (ListView) findViewById(R.id.record_listview);
		defLayout = (RelativeLayout) findViewById(R.id.listdef);
		// The popup is built once here and reused for every long press; only its pin label changes
		// per row.
		initPopupWindow();
		headview = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.chat_headview, null);
		adrel = (RelativeLayout) headview.findViewById(R.id.ad_rel);
		// 帮助
		RelativeLayout help_layout = (RelativeLayout) headview
				.findViewById(R.id.help_layout);
		// 活动
		RelativeLayout recommaend_layout = (RelativeLayout) headview
				.findViewById(R.id.recommend_layout);
		mEventRedpoint = (TextView) headview.findViewById(R.id.event_redpoint);
		
		help_layout.setOnClickListener(new headOnClick());
		recommaend_layout.setOnClickListener(new headOnClick());
		// The header takes list position 0, which is why the click and long-press handlers
		// subtract one.
		listView.addHeaderView(headview);
	}
	
	// 广告数据返回
	private void loadAdData(final String tag) {
		if (!loadad) {
			loadad = true;
			HttpUtil.doRequest("http://web.app.example/front/user/notifies.htm",
					new JsonHttpResponseHandler(ChatActivity.this, tag
							+ "http://web.app.example/front/user/notifies.htm", tag) {
						@Override
						protected void onMySuccess(JSONObject obj) {
							try {
								String data = obj.getString("data");
								// If "data" is missing, the JSONException is logged and miyaAds
								// stays null, so the check below shows nothing.
								miyaAds = (ArrayList<MiyaEvent>) gson
										.fromJson(
												data,
												new TypeToken<ArrayList<MiyaEvent>>() {
												}.getType());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// The ad pager is built only for a non-empty list, and the adapter is
							// refreshed afterwards.
							if (miyaAds != null && miyaAds.size() > 0) {
								new ChatHeadView(ChatActivity.this, ChatActivity.this, adrel, miyaAds).initviewpager();
								adapter.notifyDataSetChanged();
								restartRedpoint(null, true);
							}

						}
					},false );
		}
		
	}

	// 获取当前版本号
	final String getVersionName() {
		PackageManager manager = getPackageManager();
		// Returns "" when the package lookup fails.
		String appVersion = "";
		try {
			PackageInfo packInfo = manager.getPackageInfo(getPackageName(), 0);
			appVersion = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	@Override
	protected List<Friends> initData() {
		String userId = null;
		if (users == null) {
			userId = getMyApplication().getConfig().getUsername();
		} else {
			userId = users.getMiyaid();
		}
		// The owner id uses the same fallback as myId: the user row's id, else the configured
		// username.
		List<Friends> chatList = friendsDBManager.getFriends(userId,false);

		// 移除活动项
		Iterator<Friends> iterator = chatList.iterator();
		while (iterator.hasNext()) {
			Friends chat = iterator.next();
			if ("active".equals(chat.action)) {
				// With several "active" rows, the last one wins. If there is none, active keeps
				// the row from an earlier load.
				active = chat;
				iterator.remove();
			}
			//每日功课 移除
			if("daily".equals(chat.action)){
				iterator.remove();
			}
		}

		return chatList;
	}

	@Override
	protected void afterInitData(List<Friends> friendlist) {
		// hasData still holds the previous result here. Example: the last load had 3 rows and this
		// one has 0, so one more load is asked for. That load sets hasData false, so a second
		// empty result does not trigger another.
		if (hasData && friendlist.size() == 0) {
			loadData();
		}
		// Swaps the list and its flag together under the activity's monitor.
		synchronized (this) {
			this.friendlist = friendlist;
			this.hasData = friendlist.size() > 0;
		}
		if (this.friendlist != null) {
			if (this.friendlist.size() > 0) {
				defLayout.setVisibility(View.GONE);
			} else {
				defLayout.setVisibility(View.VISIBLE);
			}
			// Sums every row's count string as an integer. For example, "2", "0" and "5" give 7,
			// which is stored in the app's remind object and announced with a "remind" broadcast.
			// A non-numeric count throws here.
			int count = 0;
			for (int i = 0, j = this.friendlist.size(); i < j; i++) {
				count = count + Integer.valueOf(this.friendlist.get(i).count);
			}
			applicationUtil.getRemind().setChat(count);
			sendBroadcast(new Intent("remind"));
			adapter.notifyDataSetChanged();
		}

		//显示活动小红点 
		if (active!= null && !"0".equals(active.count)) {
			mEventRedpoint.setVisibility(View.VISIBLE);
			mEventRedpoint.setText(active.count);
		}
		
		//加载广告数据
		loadAdData("ad");
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);// 取消注册广播
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume refreshes the list after returning from a chat. startflag is
		// re-read from the launching intent each time.
		loadData();
		startflag = getIntent().getStringExtra("startflag");
	}

	@Broadcast("share_msg")
	private void onShareMsg(Intent intent) {
		// The sender supplies the chat kind ("msg" or other) and the affected row. The row is
		// updated from its stored messages before the list is reloaded.
		String action = intent.getStringExtra("action");
		Friends item = (Friends) intent.getSerializableExtra("friend");
		List<SendMsg> msgList = getmsgListstart(action, index1, item);
		updataFriends(action, msgList, item);
		loadData();
	}

	public List<SendMsg> getmsgListstart(String action, int start,
			Friends chatitem) {
		List<SendMsg> msgList = null;
		// Any action other than "msg", including null, is queried as a group chat by groupid.
		if ("msg".equals(action)) {// 个人消息
			msgList = msgDBManager.getlLmsgList(config.getUsername(),
					chatitem.miyaid, start);
		} else {// 群聊消息
			msgList = msgDBManager.getlgmsgList(config.getUsername(),
					chatitem.groupid, start);
		}
		return msgList;

	}

	/** The owner id: the user row's, or the configured username when no row is loaded. */
	private String myId() {
		return users == null ? getMyApplication().getConfig().getUsername() : users.getMiyaid();
	}

	private void updataFriends(String action, List<SendMsg> msgList,
			Friends chatitem) {
		String userId = myId();
		if ("msg".equals(action)) {// 个人消息
			// The last element of the message list is written into the row. An empty list leaves
			// the row untouched.
			if (msgList.size() > 0) {
				friendsDBManager.updateFriendslist(userId,
						msgList.get(msgList.size() - 1), chatitem);
			}

		} else {// 群聊消息
			if (msgList.size() > 0) {
				friendsDBManager.updategrouplist(userId,
						msgList.get(msgList.size() - 1), chatitem);
			}
		}
	}

	private void initTop(View view) {
		topView = (TextView) view.findViewById(R.id.poputop);
		topView.setOnClickListener(new View.OnClickListener() {// 设置置顶
					@Override
					public void onClick(View v) {
						// The popup is dismissed first. The same flag that chose the label in the
						// long-press handler then picks pin ("yes") or unpin.
						popupWindow.dismiss();
						if ("yes".equals(selected.flag)) {
							// 置顶
							friendsDBManager.updateup(myId(),
									selected);
						} else {
							// 取消置顶
							friendsDBManager.updatedown(myId(),
									selected);
						}
						loadData();
					}
				});
	}

	/*
	 * 初始化PopupWindow
	 */
	private void initPopupWindow() {
		final View view = LinearLayout.inflate(getApplicationContext(),
				R.layout.deltepopuwindow, null);
		// A focusable popup that wraps its content. The transparent background drawable set below
		// is what lets a touch outside close it on older Android versions.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 初始化置顶
		initTop(view);
		// 初始化删除事件
		removeView = (TextView) view.findViewById(R.id.popudelete);
		removeView.setText("删 除");
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		removeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				String userId = null;
				if (users == null) {
					userId = getMyApplication().getConfig().getUsername();
				} else {
					userId = users.getMiyaid();
				}
				// The message rows are read (the query is given 1000) before they are deleted
				// below, because the file paths come from those rows. Reversing the order would
				// leave nothing to delete on disk.
				friendsDBManager.deleteItem(userId, selected);

				// 删除缓存文件
				List<SendMsg> msgList = null;
				// Rows whose action is not "msg" are treated as group chats here, as in
				// getmsgListstart.
				if ("msg".equals(selected.action)) {// 个人消息
					msgList = msgDBManager.getlLmsgList(userId,
							selected.miyaid, 1000);
				} else {// 群聊消息
					msgList = msgDBManager.getlgmsgList(userId,
							selected.groupid, 1000);
				}

				if (null != msgList && msgList.size() > 0) {
					// The background thread gets a list that is already read, so it needs no
					// database access while the message rows are deleted on this thread.
					new DeleteFileThread(msgList).start();
				}

				if ("msg".equals(selected.action)) {
					msgDBManager.delmsg(userId, selected.miyaid);
				} else {
					msgDBManager.delgmsg(userId, selected.groupid);
				}

				loadData();
			}
		});
	}

	/*
	 * 注册广播
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Only this action is filtered, and each such broadcast just reloads the list.
		myIntentFilter.addAction("updateuserinfook");
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	@OnClick(R.id.myhome_id)
	private void gotomyhome(View view) {
		// Shares the 1-second debounce with the header and avatar listeners.
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			Intent data = new Intent(this, MySettingActivity.class);
			data.putExtra("flag", "my");
			data.putExtra("miyaId", users == null ? getMyApplication()
					.getConfig().getUsername() : users.getMiyaid());
			ActivityAnimUtil.setTransition(R.anim.push_right_in,
					R.anim.push_left_out);
			startActivity(data);
		}
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	}

	class mylistviewOnItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * This field hides the activity's currentTime, so row taps are debounced apart from header
		 * and avatar taps.
		 */
		long currentTime = 0;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) { 
			// Position 0 is the header, so position 3 maps to friendlist index 2. Any other action
			// leaves data null, so nothing opens, though the debounce time is still updated.
			if(position > 0){
				if (System.currentTimeMillis() - currentTime > 1000) {
					currentTime = System.currentTimeMillis();
				
					Friends item = friendlist.get(position-1); 
					Intent data = null; 
					if ("msg".equals(item.action)) {
						data = new Intent(ChatActivity.this,ChatDetailActivity.class);
						data.putExtra("action", "msg");
						data.putExtra("friend", item);
					} else if ("gmsg".equals(item.action)) {
						data = new Intent(ChatActivity.this,ChatDetailActivity.class);
						data.putExtra("action", "gmsg");
						data.putExtra("friend", item);
					} else if ("title".equals(item.action)) {// 等级升级
						data = new Intent(ChatActivity.this, GradeActivity.class);
						NotificationManager notificationManager = (NotificationManager) getApplicationContext()
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// A grade row also clears this notification and resets the row's event
						// count before the grade screen opens.
						notificationManager.cancel(83812111);
						String userId = users == null ? getMyApplication()
								.getConfig().getUsername() : users.getMiyaid();
						friendsDBManager.updateEventcount(userId, item);
					}
					if (null != data) {
						ActivityAnimUtil.setTransition(R.anim.push_right_in,
								R.anim.push_left_out);
						startActivity(data);
						 // The transition is set through ActivityAnimUtil and then applied
						 // directly with overridePendingTransition.
						 overridePendingTransition(R.anim.push_right_in,
								 R.anim.push_left_out);
					}
					
				}
			}
		}
	}

	class headOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Uses the activity-wide debounce timestamp shared with gotomyhome and the avatar
			// listener.
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
			} else {
				return;
			}
			Intent data = null;

			switch (v.getId()) {
			case R.id.help_layout: {
				data = new Intent(
						ChatActivity.this,
						HelpMainActivity.class);
			}
				break;

			case R.id.recommend_layout: {
				// The events entry opens the event screen with a MiyaEvent typed "active", hides
				// the badge and resets the active row's count under the configured username. It
				// also reports an "ACTIVE" event to the statistics service.
				MiyaEvent miyaItem = new MiyaEvent();
				miyaItem.title = "活动";
				miyaItem.type = "active";
				data = new Intent(ChatActivity.this, MiyaEventActivity.class);
				data.putExtra("miyaEvent", miyaItem);
				// 小红点消失
				mEventRedpoint.setVisibility(View.INVISIBLE);
				if(active != null){
					friendsDBManager.updateEventcount(config.getUsername(),
							active);
				}
				
				StatService.onEvent(getApplicationContext(), "ACTIVE", "active", 1); 
			}
				break;

			}
			// Both header entries clear the same notification id as a grade-row tap before
			// starting the screen.
			NotificationManager notificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(83812111);
			ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
			startActivity(data);
			 overridePendingTransition(R.anim.push_right_in,
			 R.anim.push_left_out);
		}
	}

	/**
	 * Caches a row's child views on the recycled view's tag, so findViewById runs only when a row
	 * is first inflated.
	 */
	class ViewHolder {
		TextView username;
		ImageView pic;
		TextView msg;
		TextView msgtime;
		TextView count;
		ImageView sendflag;
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return (null == friendlist ? 0 : friendlist.size());
		}

		@Override
		public Object getItem(int position) {
			return friendlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position; the click handlers index friendlist directly instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						ChatActivity.this.getApplicationContext()).inflate(
						R.layout.chatrecord_item, null);
				holder.username = (TextView) convertView
						.findViewById(R.id.record_nickname);
				holder.pic = (ImageView) convertView
						.findViewById(R.id.record_pic);
				holder.msg = (TextView) convertView
						.findViewById(R.id.record_msg);
				holder.msgtime = (TextView) convertView.findViewById(R.id.time);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.sendflag = (ImageView) convertView
						.findViewById(R.id.sendflag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Friends info = friendlist.get(position);

			// 头像点击事件
			holder.pic.setOnClickListener(new imgOnClickListener(info));
			// 加载头像
			if (info != null && info.action != null
					&& !(info.action).equals("msg")
					&& !(info.action).equals("gmsg")) {// 特殊状态的

				String url = "http://web.app.example/images/icon/" + info.action + ".png";
				mImageLoader.displayImage(url, holder.pic, mRoundOptions);
				// 昵称
				holder.username.setText(info.nickname);
				// 活动
				holder.msg.setText(info.groupid);
				holder.sendflag.setVisibility(View.GONE);

			} else {// 普通聊天的
				String msg = "";
				if (info.msgtext != null) {
					msg = EmojiUtil.parse(info.msgtext);
				}
				holder.username.setText(info.nickname);
				// Cleared first so a recycled view does not keep an earlier row's text when the
				// type is empty or not handled.
				holder.msg.setText("");
				if (!TextUtils.isEmpty(info.msgtype)) {
					// msgtype must be numeric. Types not listed leave the message text empty.
					switch (Integer.parseInt(info.msgtype)) {
					case 1:// 文字
						// The last argument is null for a row with no unread messages, otherwise
						// the owner's nickname, or "" when there is no user row.
						DensityUtil.setEmojiText(imageLoader, holder.msg, msg,
								applicationUtil,
								"0".equals(info.count) ? null : users == null ? ""
										: users.getNickname());
						break;
					case 2:// 语音
						holder.msg.setText("[语音]");
						break;
					case 3:// 图片
						holder.msg.setText("[图片]");
						break;
					case 4:// 用户举报消息
						holder.msg.setText("[用户举报消息]");
						break;
					case 9:// 图文消息
						final DataStructure dataMsg = JsonUtil.fromJson(
								info.msgtext, DataStructure.class);
						if (null != dataMsg) {
							boolean isCount0 = "0".equals(info.count);
							if (!TextUtils.isEmpty(dataMsg.title)) {
								// Literal backslash-n pairs become newlines, then runs of newlines
								// collapse to one. For example "a\\n\\nb" becomes "a\n\nb", then
								// "a\nb". The title is preferred; the content is used only when
								// the title is empty, and the text stays empty if both are.
								String title = EmojiUtil.parse(dataMsg.title
										.replace("\\n", "\n").replaceAll(
												"[\n]{2,}", "\n"));
								DensityUtil.setEmojiText(
										imageLoader,
										holder.msg,
										title,
										applicationUtil,
										isCount0 ? null : users == null ? ""
												: users.getNickname());
							} else {
								if (!TextUtils.isEmpty(dataMsg.content)) {
									String content = EmojiUtil
											.parse(dataMsg.content.replace(
													"\\n", "\n").replaceAll(
													"[\n]{2,}", "\n"));
									DensityUtil.setEmojiText(
											imageLoader,
											holder.msg,
											content,
											applicationUtil,
											isCount0 ? null : users == null ? ""
													: users.getNickname());
								}
							}
						}
						break;
					case 10:
						DataMsgClick clickMsg = JsonUtil.fromJson(
								info.msgtext, DataMsgClick.class);
						// Only click messages of type 1 show their text. The row is then marked
						// with phone = "1" and written back through update1 on each bind.
						if (clickMsg != null && 1 == clickMsg.type) {
							holder.msg.setText(clickMsg.msgContent);
							info.phone = "1";
							friendsDBManager.update1(info);
						}
						break;
					}
				}
				// sendfalg must be numeric: 1 shows the sending icon, 3 shows the error icon, and
				// any other value hides the icon.
				if (!TextUtils.isEmpty(info.sendfalg)) {
					switch (Integer.parseInt(info.sendfalg)) {
					case 1:
						holder.sendflag.setBackgroundResource(R.drawable.sending);
						holder.sendflag.setVisibility(View.VISIBLE);
						// 正在上传
						break;
					case 3:
						holder.sendflag
								.setBackgroundResource(R.drawable.senderror);
						holder.sendflag.setVisibility(View.VISIBLE);
						// 错误重试
						break;
					default:
						holder.sendflag.setVisibility(View.GONE);
						break;
					}
				} else {
					holder.sendflag.setVisibility(View.GONE);
				}
				// 加载头像
				mImageLoader.displayImage(info.pic, holder.pic, mRoundOptions);
			}

			// Badge by digit count: "0" is hidden, "7" gets the small background, "42" the big
			// one, and "150" is shown as "99+". Any exception in this block is logged and skips
			// the rest of it, including the time.
			try {
				holder.count.setText(info.count);
				if ("0".equals(info.count)) {
					holder.count.setVisibility(View.GONE);
				} else if (info.count.length() < 2) {
					holder.count.setVisibility(View.VISIBLE);
					holder.count.setBackgroundResource(R.drawable.num_bg);
				} else if (info.count.length() < 3) {
					holder.count.setVisibility(View.VISIBLE);
					holder.count.setBackgroundResource(R.drawable.num_bgbig);
				} else if (info.count.length() >= 3) {
					holder.count.setVisibility(View.VISIBLE);
					holder.count.setText("99+");
					holder.count.setBackgroundResource(R.drawable.num_bgbig);
				}

				holder.msgtime.setText("");
				if (info.msgtime != null) {
					// The stored time is parsed as a long and formatted by DateUtil.
					String msgTimeStr = DateUtil.formatTime(Long
							.valueOf(info.msgtime));
					holder.msgtime.setText(msgTimeStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Avatar taps open a user's profile for "msg" rows or the group page for "gmsg" rows, and do
	 * nothing for other rows.
	 */
	class imgOnClickListener implements View.OnClickListener {

		Friends friends;

		public imgOnClickListener(Friends friends) {
			this.friends = friends;
		}

		@Override
		public void onClick(View v) {
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
			} else {
				return;
			}
			Intent data = null;
			if ("msg".equals(friends.action)) {
				data = new Intent(getApplicationContext(), Discover_MyHome.class);
				data.putExtra("flag", "other");
				data.putExtra("miyaId", friends.miyaid);
			} else if ("gmsg".equals(friends.action)) {
				data = new Intent(getApplicationContext(), OpenQun.class);
				data.putExtra("flag", "qunzu");
				data.putExtra("Groupsid", friends.groupid);
			}
			if (null != data) {
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				startActivity(data);
			}

		}

	}

	/**
	 * 长按监听
	 */
	class myOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view,
				int position, long arg3) {
			// Skips the header (position 0) and any position past the list. With flag "yes", the
			// label reads 置顶 (pin), otherwise 取消置顶 (unpin).
			if (position > 0 && position <= friendlist.size()) {
				selected = friendlist.get(position - 1);
				index = position - 1;
				topView.setText("yes".equals(selected.flag) ?"置顶" : "取消置顶");
				if (!popupWindow.isShowing()) {
					// Anchored to the pressed row, shifted right by half its width and up by its
					// height, so the popup overlaps the row.
					popupWindow.showAsDropDown(view, (int) (view.getWidth() / 2),
							-view.getHeight());
				}
			}
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Opened with a startflag extra, any key finishes the screen with the reverse slide and is
		// consumed. Otherwise it returns false without calling super.
		if (startflag != null) {
			finish();
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_right_out);
			return true;
		}
		return false;
	}

	/*
	 * 删除聊天记录的图片和语音
	 */
	class DeleteFileThread extends Thread {

		/**
		 * Messages read before their rows were deleted; the thread only touches files.
		 */
		List<SendMsg> msgList;

		public DeleteFileThread(List<SendMsg> msgList) {
			this.msgList = msgList;
		}

		@Override
		public void run() {
			// 删除图片和语音
			String ownId = myId();
			if (null != msgList && msgList.size() > 0) {
				for (int i = 0, l = msgList.size(); i < l; i++) {
					SendMsg item = msgList.get(i);
					// Images (type 3) are deleted only when the owner sent them; their text holds
					// the local path.
					if (3 == item.type
							&& ownId.equals(item.fromid)) {// 删除当前用户缓存中的图片
						try {
							File file = new File(item.text);
							if (file.exists()) {
								FileUtil.deleteFile(file);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (2 == item.type) {// 语音
						// For voice (type 2), the owner's own messages use the text as the path.
						// For others, the part after the last '/' is placed under the app's
						// "miya/chat/voice" directory. For example ".../v/abc.amr" becomes
						// <storage>/miya/chat/voice/abc.amr, and text with no '/' is used whole as
						// the file name.
						String vuPath = item.text;
						if (!ownId.equals(item.fromid)) {// 非本人发送
							int index = item.text.lastIndexOf('/');
							String fileName = item.text.substring(index + 1,
									item.text.length());
							File file = getMyApplication().getStorageDir(
									"miya/chat/voice");
							vuPath = file.getAbsolutePath() + "/" + fileName;
						}
						try {
							File vuPathFile = new File(vuPath);
							if (vuPathFile.exists()) {
								FileUtil.deleteFile(vuPathFile);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
	}
}
