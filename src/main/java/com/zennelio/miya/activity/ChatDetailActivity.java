/*
 * Runs one chat screen, either a private conversation (action "msg", keyed by friend.miyaid) or a
 * group one (action "gmsg", keyed by friend.groupid), showing database messages in a ListView and
 * sending text, pictures and voice. Messages live in sendMsgList, which the adapter, the loaders
 * and the broadcast receivers all share. onResume fills that list from the app-level send cache or
 * from a background database load, and afterInitData then does the one-time wiring. Outgoing media
 * go through getSendmsg, a database insert, an upload whose progress and result come back as
 * mhandler or VoiceHandler messages, and finally getMessageService().send. Broadcasts such as
 * "insertmsgok" and "updatemsgok" merge new or changed rows into the list.
 */
package com.zennelio.miya.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.ChatMessageAdapter;
import com.zennelio.miya.adapter.EmojiGridAdapter;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.activity.chat.longclickpopupwindow;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.activity.group.UsersActivity;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.PersonageStateActivity;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.my.MySettingActivity;
import com.zennelio.miya.activity.my.XiuGaiActivity;
import com.zennelio.miya.bean.ChatUserInfo;
import com.zennelio.miya.bean.DataMsgClick;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.RemindInfo;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.voice.AmrRecorder;
import com.zennelio.miya.voice.VoiceRecorder;
import com.zennelio.miya.chatui.VoicePlayer;
import com.zennelio.miya.listener.EmojiItemClickListener;
import com.zennelio.miya.service2.FileUploader;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.uitls.ConfirmDialog;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.sqlite.dbmanger.ChatUserInfoDBManager;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.MsgDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.SendMsgComparator;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.BitmapUtil;
import com.zennelio.miya.uitls.FileUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.RequestExecutor;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.map.util.LRUMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides clicks, the activity receives pull-to-refresh callbacks; only the header pull does work,
 * loading older pages through onHeaderRefresh.
 */
public class ChatDetailActivity extends ServiceActivity implements
		View.OnClickListener, AbsListView.OnScrollListener,
		PullToRefreshView1.OnFooterRefreshListener,
		PullToRefreshView1.OnHeaderRefreshListener {

	@ViewInject(R.id.chatBottom)
	private LinearLayout chatBottom;
	@ViewInject(R.id.chat_notext)
	private TextView chat_notext;
	@ViewInject(R.id.newsstate)
	TextView newsstate;
	/**
	 * Created once in afterInitData over sendMsgList, so it stays null until the first load
	 * finishes; several methods check for null because of this.
	 */
	ChatMessageAdapter adapter;
	ApplicationUtil applicationUtil;

	private LinearLayout selecttupianlin;
	private Button photo;
	public TextView btnsend;
	private ImageView btnbiaoqing;
	public ImageView btnyunyin;
	@ViewInject(R.id.progress_layout)
	LinearLayout mProgressLayout;

	public Button speak;
	private View line;
	private ImageView btnjianpan, btntianjia;
	private LinearLayout emojilayout;

	private ImageView btnToInfo;
	private Button tuce;
	PullToRefreshView1 mPullToRefreshView;
	public ListView listView;
	TextView titleView;
	public Friends friend;
	/**
	 * Message picked by the last long press; popucopy copies its text and popudelete deletes it by
	 * id.
	 */
	private SendMsg selected;
	/**
	 * Set in onPause and cleared in onResume; while true, MyBroadcastReceiver ignores message
	 * broadcasts so the hidden list is not rebuilt.
	 */
	private boolean paused;
	private UserDBManager mUserDB;
	public FriendsDBManager friendsDBManager;
	public MsgDBManager msgDBManager;
	public Users users;
	private EditText edtsendms;
	private ImageView imgback;
	private TextView removeView;
	private TextView copyView;
	private PopupWindow popupWindow;
	private ViewPager emojiviewpager;
	String myid;
	String filepath;
	/**
	 * Doubles as an "initialised" marker: afterInitData does its one-time setup only while this is
	 * null, and onResume uses it to choose between a full setup and appending newer rows.
	 */
	BroadcastReceiver networkReceiver;
	private MyBroadcastReceiver broadcastReceiver;
	/**
	 * Filled by compressImage with the sender id and the compressed bitmap's size, then passed to
	 * ApkDownloader.uploadFile by sendPic and the 0x222 handler case.
	 */
	private ApkDownloader.Options upParam = null;
	/**
	 * The list the adapter shows, oldest first: getmsgList prepends older pages at index 0, while
	 * sends and merges add at the end.
	 */
	ArrayList<SendMsg> sendMsgList = new ArrayList<SendMsg>();
	Map<String, String> photomap;
	/**
	 * Becomes true once insertfriend has called checkUserOrGroup for this chat, so the merge paths
	 * skip that call afterwards; the 6001 result resets it when the chat target changes.
	 */
	private boolean ischeckFrends;
	/**
	 * True while the hold-to-talk button replaces the text box; the emoji and attachment toggles
	 * do nothing in that mode.
	 */
	private boolean isspeakflag;
	/**
	 * 1 while the picture/camera panel (selecttupianlin) is open, 0 when closed; every path that
	 * hides the panel resets it.
	 */
	private int xtkflag = 0;
	/**
	 * List position recorded by myLongClickListener together with selected, so popudelete can
	 * remove the same row from sendMsgList.
	 */
	private int deleteIndex = 0;
	public int mytime;
	/**
	 * True when the emoji panel is hidden, so the next emoji click shows it; focusing or clicking
	 * the text box resets it to true.
	 */
	private boolean imgflag = true;
	public AmrRecorder mr;
	/**
	 * Starts at Integer.MAX_VALUE, which getmsgListstart receives to load the newest page;
	 * notifyView treats any smaller value as a refresh in progress and finishes the header instead
	 * of scrolling.
	 */
	int index = Integer.MAX_VALUE;
	private Handler handler = new Handler();
	public String URL;
	public String action;
	SharedPreferences setting = null;
	int versionCode = 0;
	ChatUserInfoDBManager chatUserInfoDb = null;
	private VoiceRecorder chatVoice;
	int tempsize;
	private EmojiLoader loader;
	private String camerapath;
	/**
	 * Held by notifyView around the adapter refresh and scroll decision.
	 */
	Lock lock = new ReentrantLock();
	private String groupIds = null;
	/**
	 * Users mentioned with @ in the current draft, nicknames stored with a leading "@";
	 * OnKeyListenerEdit uses it to delete a mention in one keystroke, and sending the text clears
	 * it.
	 */
	private List<Users> userList = new ArrayList<Users>();
	/**
	 * Counter that createTmpFile increments on every attempt, so successive camera file names
	 * differ.
	 */
	private int SEQUENCE = 3324321;

	/**
	 * Recording state moved by MyOnTouchListener: RECORD_NO to RECORD_ING on press, RECORD_ING to
	 * RECODE_ED on release; the 3301 case in mhandler sets it back to RECORD_NO after storing the
	 * recording.
	 */
	public int RECODE_STATE = 0;
	public static int RECORD_NO = 0;
	public static int RECORD_ING = 1;
	public static int RECODE_ED = 2;
	public ArrayList<String> photoList = new ArrayList<String>();
	public MediaRecorder recorder;
	private View net_error;
	/**
	 * Updated by NetworkReceiver; getSendmsg stamps new messages with send flag "1" when true and
	 * "3" when false, and it stays false until that receiver has run once.
	 */
	public boolean hasNet = false;
	public Handler mhandler;

	/**
	 * Without a stored user the screen is swapped for RegistLoginActivity and closed. Otherwise
	 * the order matters: inithanlder must run before VoiceRecorder is built because it receives
	 * mhandler, and initView must run before initBaseData, which uses edtsendms and the bottom
	 * bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatService.onEvent(this, "CHAT", "chat", 1);
		setContentView(R.layout.chat_layout);

		getWindow().setBackgroundDrawable(null);

		AnnotationInjector.injectViews(this);

		applicationUtil = (ApplicationUtil) getApplication();
		mUserDB = getMyApplication().getDBManager(UserDBManager.class);

		users = mUserDB.getUser();

		if (users != null) {
			loader = new EmojiLoader(this);
			// 初始化handler
			inithanlder();
			// 初始化组件
			initView();

			msgDBManager = getMyApplication()
					.getDBManager(MsgDBManager.class);

			chatUserInfoDb = getMyApplication().getDBManager(
					ChatUserInfoDBManager.class);
			chatVoice = new VoiceRecorder(this, applicationUtil, mhandler);
			// Per-sender name and picture cache for getUserInfo, capped at 300 entries.
			mChatUserInfoMap = new LRUMap<String, ChatUserInfo>(0, 300);
			// 初始化基本数据
			initBaseData();

			initService();
		} else {
			Intent itent = new Intent(getApplicationContext(),
					RegistLoginActivity.class);
			startActivity(itent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Rebuilds the list on each return to the screen. If the app-level send cache holds messages
	 * for this chat, they are sorted and shown directly; the first time this runs they become the
	 * list through afterInitData, and later calls fetch only rows newer than the last shown
	 * message. Without cached messages the newest page is loaded in the background. The operation
	 * tip dialog appears until it has been confirmed for the current version code.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// 取消消息通知
		cancelNotification();

		// 检查当前的消息缓存是否有未发消息
		LinkedHashMap<String, LinkedList<SendMsg>> msgCacheMap = ApplicationUtil
				.getSendMsgCache();

		if (msgCacheMap != null && msgCacheMap.size() > 0) {
			LinkedList<SendMsg> cacheList = null;
			// The cache is keyed by the friend's miyaid in a private chat and by the group id in a
			// group chat, the same keys getSendmsg writes into toid.
			if ("msg".equals(action))
				cacheList = msgCacheMap.get(friend.miyaid);
			else
				cacheList = msgCacheMap.get(friend.groupid);

			// 当前的消息缓存有消息缓存
			if (cacheList != null && cacheList.size() > 0) {
				try {
					// 将缓存的消息按id号排序
					Collections.sort(cacheList, new SendMsgComparator());
					mProgressLayout.setVisibility(View.GONE);
					updataFriends(cacheList);

					// A null networkReceiver means afterInitData has not run yet, so the cached
					// messages become the whole list.
					if (networkReceiver == null)
						afterInitData(cacheList);
					else {
						// 一旦有新消息，首要更新消息缓存表friends的对应的friend字段，否则聊天列表显示不正确
						if (sendMsgList != null && sendMsgList.size() > 0) {
							// The newest shown message's id is the anchor; rows newer than it are
							// appended after the cached ones.
							SendMsg sendMsg = sendMsgList.get(sendMsgList
									.size() - 1);
							List<SendMsg> msgList;
							if ("msg".equals(action))
								msgList = msgDBManager.getNewlLmsgList(myid,
										friend.miyaid, sendMsg.id);
							else
								msgList = msgDBManager.getNewlgmsgList(myid,
										friend.groupid, sendMsg.id);

							if (sendMsgList != null && sendMsgList.size() > 0) {
								sendMsgList.addAll(msgList); // 将未发送的消息加入到列表中
								adapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				loadMsgData();
		} else
			loadMsgData();

		SendLastLogin sll = new SendLastLogin(this, users.getMiyaid());
		if (sll.isSendFlag())
			sll.sendLastLogin();

		versionCode = AppInfo.getVersionCode(getApplicationContext());
		setting = getSharedPreferences("isfirst", 0);
		// showRemindInfo stores versionCode under "remind_chat" when the user confirms, so the
		// request is skipped until the app version changes.
		if (setting.getInt("remind_chat", 0) != versionCode)
			getRemindInfo();
	}

	/**
	 * Runs the database query and updataFriends on the shared executor, then hides the progress
	 * layout and hands the rows to afterInitData on the UI thread, because the list and adapter
	 * may only be touched there.
	 */
	private void loadMsgData() {
		RequestExecutor.getExecutor().execute(new Runnable() {
			public void run() {
				final List<SendMsg> msgList = getmsgListstart(Integer.MAX_VALUE);
				updataFriends(msgList);
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressLayout.setVisibility(View.GONE);
						afterInitData(msgList);
					}
				});
			}
		});
	}

	/**
	 * Fetches the operation tip text from the server; the response's "info" JSON is shown by
	 * showRemindInfo.
	 */
	private void getRemindInfo() {
		HttpUtil.doRequest("http://web.server.example/front/user/operationtip.htm",
				new DoAfterJoinThread(ChatDetailActivity.this, false) {
			public void dataProcess(Bundle data) {
				String jsonStr = data.getString("info");
				showRemindInfo(jsonStr);
			}
		}, false);
	}

	/**
	 * The dialog only offers the button0 text; confirming it records the current version code so
	 * onResume stops asking.
	 */
	final void showRemindInfo(String jsonStr) {
		final RemindInfo remindInfo = JsonUtil.fromJson(jsonStr,
				RemindInfo.class);

		ConfirmDialog dialog = new ConfirmDialog(this) {
			@Override
			protected void onConfirm() {
				setting.edit().putInt("remind_chat", versionCode).commit();
			}
		};

		dialog.setContent(remindInfo.content);
		dialog.setTitle(remindInfo.title);
		dialog.ShowCancelOnly(remindInfo.button0);
		dialog.showDialog();
	}

	/**
	 * Registered by AnnotationInjector for the "updateuserinfook" broadcast; refreshes the title
	 * name from the server.
	 */
	@Broadcast("updateuserinfook")
	private void onUpdateNamePic() {
		updateNickName();
	}

	private void updateNickName() {
		if ("msg".equals(action)) {
			getfrnickname(friend.miyaid);// 获取好友的昵称
		} else if ("gmsg".equals(action)) { // 群消息
			getGroup(friend.groupid);
		}
	}

	/**
	 * Reloads the friend's profile and stores it through updateMiyauser; a noNet value of 2 skips
	 * processing, and a reply that lacks "miyaid" after its first character is ignored.
	 */
	private void getfrnickname(String miyaid) {
		HttpUtil.doRequest("http://web.server.example/front/user/baseinfo.htm",
				new DoAfterJoinThread(ChatDetailActivity.this, miyaid) {
			public void dataProcess(Bundle data) {
				int noNet = data.getInt("noNet");
				if (noNet != 2) {
					String jsonStr = data.getString("info");
					if (jsonStr.indexOf("miyaid") > 0)
						friendsDBManager.updateMiyauser(JsonUtil.fromJson(
								jsonStr, Users.class));
				}
			}
		}, false);
	}

	/**
	 * Looks up the group; with "stat" 1 the name is written to the database and, when that write
	 * succeeds, shown as the title and announced with "updategroupinfook". Any other stat runs
	 * outOfGroup for this group; a JSON error is only logged.
	 */
	private void getGroup(final String groupId) {
		HttpUtil.doRequest("http://web.server.example/front/group/baseinfo.htm",
				new DoAfterJoinThread(ChatDetailActivity.this, "groupids", groupId) {
			public void dataProcess(Bundle data) {
				String jsonStr = data.getString("info");
				if (!TextUtils.isEmpty(jsonStr)) {
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(jsonStr);
						if (jsonObj.getInt("stat") == 1) {
							JSONObject groupObj = jsonObj.getJSONObject("chatgroup");
							Friends f = new Friends();
							f.groupid = groupId;
							f.nickname = groupObj.optString("group_name", null);
							if ("gmsg".equals(action)) {
								f.action = "gmsg";
								f.gid = f.groupid;
								f.userid = users.getMiyaid();
							}
							if (f.nickname != null
									&& msgDBManager.updategroupname(f)) {
								titleView.setText(f.nickname);
								// Set so that, per the comment, the next onResume elsewhere
								// refreshes its data.
								applicationUtil.running = true;// 告诉onresume方法刷新数据
								sendBroadcast(new Intent("updategroupinfook"));// 修改群成功
							}
						} else
							outOfGroup(groupId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, false);
	}

	/**
	 * Handles the "updateuserpic" broadcast: the "pic" extra replaces the current user's picture
	 * and the list is redrawn so own messages show it.
	 */
	@Broadcast("updateuserpic")
	private void onPicChanged(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String pic = bundle.getString("pic");

		// 更新自己头像
		users.setPic(pic);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The first call sets everything up: it fills sendMsgList, starts watching connectivity, sets
	 * the title, creates and attaches the adapter, scrolls to the end, wires the text box, records
	 * the chat in the friends table and refreshes names. Because networkReceiver is assigned here,
	 * every later call only redraws the list.
	 */
	protected void afterInitData(List<SendMsg> msgList) {
		if (networkReceiver == null) {
			if (sendMsgList != null) {
				sendMsgList.clear();
				sendMsgList.addAll(msgList);
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			networkReceiver = new NetworkReceiver();
			registerReceiver(networkReceiver, filter);

			setTitle();
			adapter = new ChatMessageAdapter(ChatDetailActivity.this, loader,
					users, sendMsgList);
			listView.setAdapter(adapter);
			// Selecting the position equal to the size jumps to the last row; for 25 messages the
			// list shows row 24 at the bottom.
			listView.setSelection(sendMsgList.size());

			addTextChanged();
			insertfriend();

			cancelNotification();
			adapter.notifyDataSetChanged();
			updateNickName();
		} else
			adapter.notifyDataSetChanged();
	}

	/**
	 * Only a chat that already has messages is written to the friends table; any action other than
	 * "msg", including a missing one, is treated as a group.
	 */
	private void insertfriend() {
		if (sendMsgList.size() > 0) {
			if (TextUtils.isEmpty(action) || !"msg".equals(action))
				friendsDBManager.checkUserOrGroup(friend, users.getMiyaid(),
						true);
			else
				friendsDBManager.checkUserOrGroup(friend, users.getMiyaid(),
						false);
			ischeckFrends = true;
		}
	}

	// 初始化view
	public void initView() {

		net_error = findViewById(R.id.net_error);
		titleView = (TextView) findViewById(R.id.toid);
		btnsend = (TextView) findViewById(R.id.sendwenzi);
		edtsendms = (EditText) findViewById(R.id.editText1);
		btnsend.setOnClickListener(this);
		line = findViewById(R.id.line);
		speak = (Button) findViewById(R.id.speak);
		speak.setOnTouchListener(new ChatDetailActivity.MyOnTouchListener());

		// 相册和拍照
		tuce = (Button) findViewById(R.id.tuce);
		tuce.setOnClickListener(this);
		photo = (Button) findViewById(R.id.photo);
		photo.setOnClickListener(this);
		selecttupianlin = (LinearLayout) findViewById(R.id.selecttupian_lin);

		btnbiaoqing = (ImageView) findViewById(R.id.biaoqing);
		btnyunyin = (ImageView) findViewById(R.id.yuyin);
		btnjianpan = (ImageView) findViewById(R.id.jianpan);

		btntianjia = (ImageView) findViewById(R.id.tianjia);
		imgback = (ImageView) findViewById(R.id.jiantou);
		btnToInfo = (ImageView) findViewById(R.id.to_info_id);
		btnbiaoqing.setOnClickListener(this);
		btnyunyin.setOnClickListener(this);
		btnjianpan.setOnClickListener(this);
		btntianjia.setOnClickListener(this);
		imgback.setOnClickListener(this);
		btnToInfo.setOnClickListener(this);

		// removeView and copyView are still null here; the popup window wires its own delete and
		// copy views to this activity's onClick, which handles popudelete and popucopy.
		popupWindow = new longclickpopupwindow(getApplicationContext())
				.initPopupWindow(removeView, copyView, this);

		mPullToRefreshView = (PullToRefreshView1) findViewById(R.id.chat_refresh_view);
		listView = (ListView) findViewById(R.id.chat_d_list);
		// 下拉刷新
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		Date date = new Date();
		date.toLocaleString();
		PullToRefreshView1.setLastUpdated();
	}

	/**
	 * Builds one GridView page per applicationUtil.sampleSize, each with 8 columns; a grid's index
	 * is both its tag and the page number given to its adapter and click listener, which insert
	 * the emoji into edtsendms.
	 */
	private void initEmojiView() {
		emojilayout = (LinearLayout) findViewById(R.id.emoji_laout);
		emojiviewpager = (ViewPager) findViewById(R.id.emojiviewpager);
		final ArrayList<View> emojiList = new ArrayList<View>();
		int gridSize = applicationUtil.sampleSize;
		for (int i = 0; i < gridSize; i++) {
			GridView grid = new GridView(ChatDetailActivity.this);
			grid.setAdapter(new EmojiGridAdapter(getApplicationContext(),
					loader, i, applicationUtil));
			grid.setPadding(25, 25, 25, 0);
			grid.setTag(i);
			grid.setNumColumns(8);
			grid.setVerticalSpacing(25);
			grid.setOnItemClickListener(new EmojiItemClickListener(loader, i,applicationUtil,edtsendms));
			emojiList.add(grid);
		}
		ViewListPagerAdapter padapter = new ViewListPagerAdapter(emojiList);
		emojiviewpager.setAdapter(padapter);
	}

	// 初始化基本数据
	private void initBaseData() {

		try {
			if (users != null)
				users.setPic(getMyApplication().getConfig().getPic());
			friend = (Friends) getIntent().getSerializableExtra("friend");

			if (users == null)
				myid = getMyApplication().getConfig().getUsername();
			else
				myid = users.getMiyaid();
			action = getIntent().getStringExtra("action");

			broadcastReceiver = new MyBroadcastReceiver();
			registerBoradcastReceiver();
			friendsDBManager = getMyApplication().getDBManager(
					FriendsDBManager.class);

			String ShareText = getIntent().getStringExtra("sharetext");
			Uri shareImg = getIntent().getParcelableExtra("shareimage");
			if (ShareText != null) {
				SendMsg msg = getSendmsg(ShareText, 1, action);
				sendtextmsg(msg);
			}
			if (shareImg != null)
				sharePhoto(shareImg);

			setvis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		edtsendms.setOnKeyListener(new OnKeyListenerEdit());
	}

	// 游客禁止发送信息
	public void setvis() {
		if (users.getNickname().indexOf("游客") >= 0) {
			chat_notext.setVisibility(View.VISIBLE);
			chatBottom.setVisibility(View.GONE);
		} else {
			chat_notext.setVisibility(View.GONE);
			chatBottom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides both the input bar and the hint together with both panels; the panels are checked for
	 * null because initView or initEmojiView may not have created them yet.
	 */
	public void setChatGone() {
		chatBottom.setVisibility(View.GONE);
		chat_notext.setVisibility(View.GONE);
		if (selecttupianlin != null)
			selecttupianlin.setVisibility(View.GONE);
		if (emojilayout != null)
			emojilayout.setVisibility(View.GONE);
	}

	/**
	 * A missing nickname triggers getnofic, which fills the title once the profile arrives;
	 * private chats get the personal icon, everything else the group icon.
	 */
	public void setTitle() {
		if (friend.nickname == null)
			getnofic(friend.miyaid, false);
		else if ("msg".equals(action)) {
			titleView.setText(friend.nickname);
			btnToInfo.setImageResource(R.drawable.my_icon_a);
		} else {
			if (friend.nickname != null)
				titleView.setText(friend.nickname);
			else
				titleView.setText(friend.groupid);
			btnToInfo.setImageResource(R.drawable.group_icon);
		}
	}

	/**
	 * Focusing the text box closes the emoji panel and, if open, the picture panel; text changes
	 * go through loader, which reports them to FaceWatcherImpl.
	 */
	private void addTextChanged() {
		edtsendms.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					imgflag = true;
					if (emojilayout != null)
						emojilayout.setVisibility(View.GONE);
					if (xtkflag == 1) {
						selecttupianlin.setVisibility(View.GONE);
						xtkflag = 0;
					}

				}
			}
		});
		edtsendms.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onClickEdit(v);
			}
		});
		loader.bindEditText(edtsendms, new FaceWatcherImpl(), false);
	}

	/**
	 * Switches between the voice and send buttons by draft length: an empty draft shows the voice
	 * button, 1 to 1999 characters show send, and 2000 or more still show send but warn with a
	 * toast. In a group chat, typing "@" as the last character opens UsersActivity with request
	 * code 9001 so a member can be picked.
	 */
	private class FaceWatcherImpl implements
			EmojiLoader.EmojiTextWatcher {
		@Override
		public void afterTextChanged(String inputStr) {

			if (inputStr.length() == 0) {
				btnyunyin.setVisibility(View.VISIBLE);
				btnsend.setVisibility(View.GONE);
			} else if (inputStr.length() > 0 && inputStr.length() < 2000) {
				btnyunyin.setVisibility(View.GONE);
				btnsend.setVisibility(View.VISIBLE);
			} else if (inputStr.length() >= 2000) {
				btnyunyin.setVisibility(View.GONE);
				btnsend.setVisibility(View.VISIBLE);
				Toast.makeText(getApplication(), "对不起，您输入的内容过长", Toast.LENGTH_LONG)
						.show();
			}
			if (inputStr.length() > 0
					&& "@".equals(inputStr.substring(inputStr.length() - 1))
					&& "gmsg".equals(action)) {
				// 并且是群组
				Intent intent = new Intent(getApplication(),
						UsersActivity.class);
				intent.putExtra("groupid", friend.groupid);
				intent.putExtra("whereflag", 2);
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				ChatDetailActivity.this.startActivityForResult(intent, 9001);
				ChatDetailActivity.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_left_out);
			}
		}
	}

	/**
	 * A "file" URI already carries the path. Any other URI is queried through the content resolver
	 * and the path is read from the MediaStore DATA column of its first row. The cursor is closed
	 * in the finally block even when the lookup throws.
	 */
	public void sharePhoto(Uri imageuri) {
		Cursor cursor = null;
		String locationstr;
		String uristr = imageuri.toString();
		if (uristr.startsWith("file")) {
			Log.i("uri", uristr.substring(6));
			sendImg(imageuri.getPath());
		} else {
			ContentResolver resolver = getContentResolver();
			try {
				cursor = resolver
						.query(imageuri, null, null, null, null);
				cursor.moveToFirst();
				locationstr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				sendImg(locationstr);
			} finally {

				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Closes the emoji panel; the picture panel is closed only when the window's softInputMode is
	 * 0.
	 */
	final void onClickEdit(View v) {
		if (emojilayout != null)
			emojilayout.setVisibility(View.GONE);
		imgflag = true;

		if (getWindow().getAttributes().softInputMode == 0) {
			selecttupianlin.setVisibility(View.GONE);
			xtkflag = 0;
		}

	}

	/**
	 * Writes the newest message in msgList into the friends table, so the conversation list shows
	 * the latest text; updateFriendslist is used for private chats and updategrouplist for groups.
	 * An empty list changes nothing.
	 */
	final void updataFriends(List<SendMsg> msgList) {
		if ("msg".equals(action)) {
			SendMsg msg = null;
			int size = msgList.size();
			if (size > 0) {
				msg = msgList.get(size - 1);
				friendsDBManager.updateFriendslist(users.getMiyaid(), msg,
						friend);
			}
		} else {
			SendMsg msg = null;
			int size = msgList.size();
			if (size > 0) {
				msg = msgList.get(size - 1);
				friendsDBManager.updategrouplist(users.getMiyaid(), msg, friend);
			}
		}
	}

	/**
	 * The id is passed through as the paging anchor: Integer.MAX_VALUE for the newest page, the
	 * oldest shown id when paging back.
	 */
	public List<SendMsg> getmsgListstart(int msgId) {
		List<SendMsg> imsgList;
		if ("msg".equals(action))
			imsgList = msgDBManager.getlLmsgList(myid, friend.miyaid, msgId);
		else
			imsgList = msgDBManager.getlgmsgList(myid, friend.groupid, msgId);
		return imsgList;
	}

	/**
	 * Prepends the page before msgId to sendMsgList and, when it is not empty, scrolls after 100
	 * ms to the first previously shown row so the view does not jump. For example, 20 loaded rows
	 * put the old top message at position 20. Both refresh indicators are completed either way.
	 */
	public void getmsgList(int msgId) {
		boolean flag;
		final int size;

		if (adapter != null) {
			List<SendMsg> imsgList = new ArrayList<SendMsg>();
			if ("msg".equals(action)) {
				imsgList = msgDBManager.getlLmsgList(myid, friend.miyaid, msgId);
				size = imsgList.size();
				flag = imsgList.size() > 0;
				sendMsgList.addAll(0, imsgList);
			} else {
				imsgList = msgDBManager
						.getlgmsgList(myid, friend.groupid, msgId);
				size = imsgList.size();
				flag = imsgList.size() > 0;
				sendMsgList.addAll(0, imsgList);
			}
			adapter.notifyDataSetChanged();
			if (flag) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// 保持原视线的位置
						listView.setSelection(size);
					}
				}, 100);
			}
			// 下拉刷新完成
			new StringBuilder("更新于:").append(new Date().toLocaleString());
			mPullToRefreshView.onHeaderRefreshComplete();

			mPullToRefreshView.onFooterRefreshComplete();
		}

	}

	/**
	 * Treats the lists as equal when both sums of id plus numeric sendflag, over the first size
	 * items of each, match. For example, database rows ids 5 and 6 with flags "1" and "1" sum to
	 * 13, as does the screen list if its first two rows are the same messages. An empty database
	 * list counts as equal, and a database list longer than the screen list never does.
	 */
	private boolean isSame(List<SendMsg> imsgList, List<SendMsg> sendMsgList) {
		int size = imsgList.size();
		//有消息，再判断
		if(size != 0) {
			if(size <= sendMsgList.size()) {
				//imsgList 是数据库中的消息，sendMsgList是list展示界面上的消息，
				//如果id+status都相同，就认为是相同的
				int s1 = getIdCount(imsgList, size);
				int s2 = getIdCount(sendMsgList, size);
				return s1 == s2;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sums ids plus parsed send flags for at most size entries, skipping nulls; a flag that is not
	 * a number stops the loop, and the sum so far is returned.
	 */
	private int getIdCount(List<SendMsg> msgList, int size) {
		int i = 0; //count
		int count = 0;
		
		try {
			for(SendMsg msg : msgList) {
				//消息存在，将id加入
				if(msg != null) {
					count += msg.id;
					
					//消息状态存在, 将消息状态加入
					if(!TextUtils.isEmpty(msg.sendflag)) 
						count += Integer.parseInt(msg.sendflag);
				}
				
				//元素够了，校验完毕，退出
				i++;
				if(i == size) 
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return count;
	}

	/**
	 * Reloads the chat's rows and merges them into sendMsgList by "id" only when isSame reports a
	 * change; the four-argument query is used when the app-level send cache holds an entry for
	 * this chat. The return value comes from notifyView, which is true when new rows arrived while
	 * the user was reading further up.
	 */
	public boolean getNewmsgList(int msgId) {
		List<SendMsg> imsgList = new ArrayList<SendMsg>();
		boolean flag = false;
		if ("msg".equals(action)) {
			boolean isMainInterface = ApplicationUtil.getSendMsgCache()
					.get(friend.miyaid) != null;
			if (isMainInterface)
				imsgList = msgDBManager.getlLmsgList(myid, friend.miyaid, msgId,
						1);
			else
				imsgList = msgDBManager
						.getlLmsgList(myid, friend.miyaid, msgId);
			if (isSame(imsgList, sendMsgList)) {
				if (sendMsgList != null) {
					// With a single message the chat may be brand new, so its row in the friends
					// table is created and updated here even though nothing changed.
					if (sendMsgList.size() == 1) {
						if (!ischeckFrends)
							friendsDBManager.checkUserOrGroup(friend,
									users.getMiyaid(), false);
						updataFriends(sendMsgList);
					}
				}
				return false; // 消息内容无修改
			} else {
				JsonUtil.mergeList(sendMsgList, imsgList, "id", false);
				flag = notifyView();
			}

			if (!ischeckFrends)
				friendsDBManager.checkUserOrGroup(friend, users.getMiyaid(),
						false);
		} else {
			boolean isMainInterface = ApplicationUtil.getSendMsgCache().get(
					friend.groupid) != null;
			if (isMainInterface)
				imsgList = msgDBManager.getlgmsgList(myid, friend.groupid,
						msgId, 1);
			else
				imsgList = msgDBManager.getlgmsgList(myid, friend.groupid, msgId);
			if (isSame(imsgList, sendMsgList)) {
				if (sendMsgList != null) {
					if (sendMsgList.size() == 1) {
						if (!ischeckFrends) {
							friendsDBManager.checkUserOrGroup(friend,
									users.getMiyaid(), true);
							updataFriends(sendMsgList);
						}
					}
				}
				return flag; // 如果消息内容无修改
			} else {
				JsonUtil.mergeList(sendMsgList, imsgList, "id", false);
				flag = notifyView();
			}
			if (!ischeckFrends) {
				friendsDBManager.checkUserOrGroup(friend, users.getMiyaid(),
						true);
			}
		}
		updataFriends(sendMsgList);
		return flag;
	}

	/**
	 * Redraws the list under the lock. When the last visible row is more than 10 positions above
	 * the end, the user is reading history, so the view stays put and true is returned. Otherwise
	 * the list scrolls to the bottom. For example, 50 messages with row 30 visible gives 30 < 40,
	 * which returns true.
	 */
	private boolean notifyView() {
		if (adapter != null) {
			try {
				lock.lock();
				adapter.notifyDataSetChanged();

				if (index < Integer.MAX_VALUE) {
					mPullToRefreshView.onHeaderRefreshComplete();
					return false;
				}
				int last = listView.getLastVisiblePosition();
				if (last < sendMsgList.size() - 10)
					return true;
				listView.setSelection(sendMsgList.size());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		return false;
	}

	/**
	 * Filters broadcast messages down to this chat and merges them by "id". In a private chat,
	 * group messages and messages not sent by this friend are removed. In a group chat, private
	 * messages and other groups' messages are removed, except messages from "0002", which the
	 * filter keeps; those whose JSON has type 1 become group messages for data.tarGetId. It
	 * returns false when nothing remains.
	 */
	public boolean getgetNewmsgList(ArrayList<SendMsg> msgList) {
		if ("msg".equals(action)) {
			Iterator<SendMsg> iterator = msgList.iterator();
			while (iterator.hasNext()) {
				SendMsg msg = iterator.next();
				if (("gmsg".equals(msg.action))
						|| (!msg.fromid.equals(friend.miyaid)))
					iterator.remove();
			}
			if (msgList.size() == 0)
				return false; // 无当前好友新消息
			else {
				JsonUtil.mergeList(sendMsgList, msgList, "id", false);
				notifyView();
				if (!ischeckFrends)
					friendsDBManager.checkUserOrGroup(friend, users.getMiyaid(),
							false);
			}
		} else {

			Iterator<SendMsg> iterator = msgList.iterator();
			while (iterator.hasNext()) {
				SendMsg msg = iterator.next();

				if ("msg".equals(msg.action) && "0002".equals(msg.fromid)) {
					// 系统账号发来的通知，type为1时转为本群消息
					DataMsgClick data = JsonUtil.fromJson(msg.text,
							DataMsgClick.class);
					if (null != data && 1 == data.type) {
						msg.action = "gmsg";
						msg.toid = data.tarGetId;
						msg.gid = data.tarGetId;
						msg.userid = users.getMiyaid();
					}
				} else if ("msg".equals(msg.action)
						|| !msg.gid.equals(friend.groupid))
					iterator.remove();
			}
			if (msgList.size() == 0)
				return false; // 无当前群组新消息
			else {
				JsonUtil.mergeList(sendMsgList, msgList, "id", false);
				notifyView();
				if (!ischeckFrends)
					friendsDBManager.checkUserOrGroup(friend, users.getMiyaid(),
							true);
			}
		}
		updataFriends(sendMsgList);
		return true;
	}

	/**
	 * Gathers the text of every image row in a private chat into photoList; group chats leave the
	 * list empty.
	 */
	public void getimglist() {
		// 将发送和接收到的图片添加到photoList中轮片展示时候播放
		photoList.clear();
		if ("msg".equals(action)) {
			List<SendMsg> imgList = msgDBManager.getimgList(myid, friend.miyaid);
			for (int i = 0; i < imgList.size(); i++) {
				photomap = new HashMap<String, String>();
				photomap.put(imgList.get(i).id.toString(), imgList.get(i).text);
				photoList.add(imgList.get(i).text);
			}
		}
	}

	/**
	 * Opens the group's MamaQuanActivity in a group chat, otherwise the friend's
	 * PersonageStateActivity, telling the target which class to return to.
	 */
	@OnClick(R.id.newsstate)
	public void newsstateOnClick(View v) {
		Intent intent;
		if ("gmsg".equals(action)) {
			intent = new Intent(getApplicationContext(), MamaQuanActivity.class);
			intent.putExtra("groupids", friend.groupid);
		} else {
			intent = new Intent(getApplicationContext(),
					PersonageStateActivity.class);
			intent.putExtra("miyaid", friend.miyaid);
			intent.putExtra("nickname", friend.nickname);
			intent.putExtra("pic", friend.pic);
			intent.putExtra("self", false);

		}
		intent.putExtra("targetClassName", ChatDetailActivity.class.getName());
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);

	}

	/**
	 * Loads a profile whose nickname was missing, saves nickname, picture and status with
	 * updateFriendsTitle and shows the nickname as the title; needDialog is passed through to
	 * HttpUtil.
	 */
	private void getnofic(final String useId, boolean needDialog) {
		HttpUtil.doRequest("http://web.server.example/front/user/baseinfo.htm",
				new DoAfterJoinThread(ChatDetailActivity.this, useId) {

			public void dataProcess(Bundle data) {
				int noNet = data.getInt("noNet");

				if (noNet != 2) {
					String jsonStr = data.getString("info");
					if (jsonStr.length() > 0
							&& jsonStr.indexOf("miyaid") > 0) {
						Users friendsuser = JsonUtil.fromJson(jsonStr,
								Users.class);
						msgDBManager.updateFriendsTitle(users.getMiyaid(),
								friendsuser.getNickname(),
								friendsuser.getMiyaid(),
								friendsuser.getPic(), friendsuser.getStatus());
						titleView.setText(friendsuser.getNickname());
					}
				}
			}
		}, needDialog);
	}

	/**
	 * Scans the visible rows from the bottom for a progress label whose tag equals key, the
	 * Integer message id parsed in mhandler; rows scrolled out of view are not found and get no
	 * update.
	 */
	final TextView findProgress(Object key) {
		ChatMessageAdapter.ChatViewHolder holder;
		for (int i = listView.getChildCount() - 1; i >= 0; i--) {
			holder = (ChatMessageAdapter.ChatViewHolder) listView.getChildAt(i)
					.getTag();
			if (null != holder && null != holder.progressText
					&& key.equals(holder.progressText.getTag()))
				return holder.progressText;
		}

		return null;
	}

	// 将本地文件复制到新路径对应的缓存文件，并更新消息路径
	final void updateMsg(SendMsg msg, String newPath) {
		try {
			FileUtil.copyFile(new File(msg.text),
					getMyApplication().getCacheHelper().getCacheFile(
							newPath));

			MsgDBManager msgDB = getMyApplication().getDBManager(
					MsgDBManager.class);
			msg.text = newPath;
			msgDB.updatepath(msg.id, newPath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives upload progress, upload results, recording completion and voice upload results on
	 * the main thread. Each result ends either in getMessageService().send or in send flag "3"
	 * plus an "updatemsgok" broadcast.
	 */
	public void inithanlder() {
		mhandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				String filepath = "";
				String url = "";
				int size = 0;
				switch (msg.what) {

				case ApkDownloader.UPDATE_PROGRESS: // 上传进度更新
					// The payload is "id:percent"; for example "12:45" sets the label of message
					// 12 to "45%".
					String[] vs = ((String) msg.obj).split(":");
					String str = vs[0];
					if (TextUtils.isDigitsOnly(str)) {
						TextView v = findProgress(Integer.parseInt(str));
						if (null != v)
							v.setText(vs[1] + "%");
					}
					break;
				case ApkDownloader.UPDATE_END: // 上传结束
					String[] value = ((String) msg.obj).split(":");
					str = value[0];
					if (TextUtils.isDigitsOnly(str)) {
						int msgId = Integer.parseInt(str);
						if (value[1].contains("success")) {
							// value[1] is expected to start with "success", whose seven characters
							// substring(7) removes; "12:success/a/b.jpg" gives message 12 and path
							// "/a/b.jpg".
							filepath = value[1].substring(7);
							File file = new File(filepath);
							long tempsize = file.length();
							if (tempsize != 0)
								url = AppInfo.getUserPic(filepath);

							// The status is set to "1" before the send; if the database update
							// fails, the message is marked "3" instead.
							if (url != null
									&& msgDBManager.updatemsg(
											String.valueOf(msgId), "1", null)) {
								updateCacheMap(String.valueOf(msgId), "1");

								// updateMsg copies the local file to the URL's cache file and
								// turns the message's text into the URL before it is sent
								SendMsg entity = getSendmsg(filepath, 3,
										action);
								entity.id = msgId;
								ChatDetailActivity.this
										.updateMsg(entity, url);
								getMessageService().send(entity);
							} else {
								if (msgDBManager.updatemsg(String.valueOf(msgId),
										"3", null)) {
									updateCacheMap(String.valueOf(msgId), "3");
									sendBroadcast(new Intent("updatemsgok"));// 修改消息发送状态成功
								}
								Log.i("=========", "连接服务器失败");
							}
						} else {
							if (msgDBManager.updatemsg(String.valueOf(msgId), "3",
									null)) {
								updateCacheMap(String.valueOf(msgId), "3");
								sendBroadcast(new Intent("updatemsgok"));// 修改消息发送状态成功
							}
							Log.i("=========", "发送失败");
						}
					}
					break;
				// Bundle "filename" is the file to upload and arg1 the message id; with no space
				// left the message is marked failed rather than uploaded.
				case 0x222:
					Bundle b = msg.getData();
					filepath = (String) b.get("filename");
					
					if (ApkDownloader.hasEnoughSpace()) {
						String _id = ApkDownloader.uploadFile(mhandler,
								"http://web.server.example/front/upload1.htm",
								new File(filepath), upParam, msg.arg1, null);
						if (_id == null)
							Toast.makeText(getApplicationContext(), "格式不被支持",
									Toast.LENGTH_SHORT).show();
					} else {
						if (msgDBManager.updatemsg(String.valueOf(msg.arg1),
								"3", null)) {
							updateCacheMap(String.valueOf(msg.arg1), "3");
							sendBroadcast(new Intent("updatemsgok"));// 修改消息发送状态成功
						}
						Toast.makeText(getApplicationContext(), "存储空间不足",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 0x444:
					adapter.notifyDataSetChanged();
					break;
				// Stores the finished recording at the path MyOnTouchListener chose as a type 2
				// message, uploads it through sendVoice and resets the recording state, even when
				// the insert fails.
				case 3301: // 录音结束：存入语音消息并上传
					SendMsg voiceMsg = getSendmsg(ChatDetailActivity.this.filepath,
							2, action);
					if (msgDBManager.insertmsg(voiceMsg) != null) {
						sendMsgList.add(voiceMsg);
						adapter.notifyDataSetChanged();
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("miyaid", myid);
						sendVoice(params, voiceMsg);
					}
					RECODE_STATE = RECORD_NO;
					break;
				case 0x666:
					int count1 = msg.getData().getInt("count");
					// A "count" below 30 parses the reply's "path" into a type 5 message carrying
					// "size" as seconds; 30 or more marks message "id" failed.
					if (count1 < 30) {
						String infoStr = (String) msg.getData().get("info");
						try {
							if (infoStr.length() > 0) {
								JSONObject jsonObject = new JSONObject(infoStr);
								url = jsonObject.getString("path");
								SendMsg entity = getSendmsg(url, 5, action);
								size = msg.getData().getInt("size");
								entity.seconds = size;
								if (getMessageService().send(entity)) {
									adapter.notifyDataSetChanged();
									listView.setSelection(sendMsgList.size());
								}
							} else {
								Toast.makeText(getApplicationContext(), "发送失败",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							int id1 = msg.getData().getInt("id");
							if (msgDBManager.updatemsg(String.valueOf(id1), "3",
									null)) {
								updateCacheMap(String.valueOf(id1), "3");
								sendBroadcast(new Intent("updatemsgok"));// 修改消息发送状态成功
							}
						}
					} else {
						int id2 = msg.getData().getInt("id");
						if (msgDBManager.updatemsg(String.valueOf(id2), "3", null)) {
							updateCacheMap(String.valueOf(id2), "3");
							sendBroadcast(new Intent("updatemsgok"));// 修改消息发送状态成功
						}
						Log.i("+++++++", "发送失败");
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 更新内存缓存Map
	 */
	final void updateCacheMap(String key, String sendflag) {
		SendMsg sendMsg = msgDBManager.getMsg(key);
		if (sendMsg != null) {
			sendMsg.sendflag = sendflag;
			ApplicationUtil.updateSendMsg(sendMsg.toid, sendMsg);
		}
	}

	/**
	 * Marks this group's messages as not sendable first, then reloads the group info and updates
	 * the send status in the friends table; "updatefriends" and "chatsendok" let other screens and
	 * this one refresh.
	 */
	private void outOfGroup(String groupIds) {
		msgDBManager.updateGroupAllNotSent(groupIds);// 标示本群组的消息为不可发送状态
		HttpUtil.doRequest("http://web.server.example/front/group/info.htm",
				new DoAfterJoinThread(ChatDetailActivity.this, "groupids", groupIds) {
			public void dataProcess(Bundle data) {
				String jsonStr = data.getString("info");

				ArrayList<Friends> fList = new ArrayList<Friends>();
				Friends.fromJson(jsonStr, fList, Friends.class);
				friendsDBManager.updateGroupSendStatus(fList, users.getMiyaid());
				sendBroadcast(new Intent("updatefriends"));
				// 修改群成功
				sendBroadcast(new Intent("chatsendok"));
			}
		}, false);
	}

	/**
	 * Registered in initBaseData and unregistered in onDestroy; these actions are handled by
	 * MyBroadcastReceiver.
	 */
	public void registerBoradcastReceiver() {
		// 注册广播接收者
		IntentFilter filter = new IntentFilter();
		filter.addAction("chatsendok");
		filter.addAction("updateuser");
		filter.addAction("chatsenderror");
		filter.addAction("insertmsgok");
		filter.addAction("updatemsgok"); // 修改消息发送状态成功
		filter.addAction("updatesendflagok");
		filter.addAction("exitChat");
		filter.addAction("OutOfGroup");
		registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Shows a toast at the top with the preview from getLastText; nothing is shown for own
	 * messages, because getLastText scrolls to them instead.
	 */
	private void showLastMsgAtTop() {
		String fromid = getLastText();
		
		if(fromid != null) {
			Toast toast = new Toast(this);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.chat_top_text,
					null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText("新消息：" + fromid);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.setView(layout);
			toast.show();
		}
	}

	/**
	 * Reads the last message in sendMsgList; previews longer than 10 characters are cut, so
	 * "abcdefghijkl" shows as "abcdefghij...".
	 */
	private String getLastText() {
		SendMsg msg = sendMsgList.get(sendMsgList.size() - 1);
			
		String curUserId = users.getMiyaid();
		//消息若是当前发送，向下滑动
		if(curUserId.equals(msg.fromid)){
			listView.setSelection(sendMsgList.size());
			
			return null;
		}
		else {
			String text = SendMsg.getShowContent(msg.type + "", msg.text);

			if(text != null && text.length() > 10)
				//最多显示10个字
				text = text.substring(0, 10) + "...";
			
			return text;
		}
	}

	/**
	 * Builds an unsaved outgoing message from the current user to the friend or group. Callers
	 * pass 1 for typed text, 2 for recordings and 3 for pictures; private chats fill toid and sid
	 * with the friend id, groups fill toid and gid with the group id.
	 */
	final SendMsg getSendmsg(String msg,int type, String action) {
		SendMsg sendMsg = new SendMsg();
		sendMsg.sendflag = hasNet ? "1" : "3";
		sendMsg.action = action;
		sendMsg.fromid = myid;
		sendMsg.text = msg;
		sendMsg.type = type;
		sendMsg.userid = myid;
		if ("msg".equals(action)) {
			sendMsg.toid = friend.miyaid;
			sendMsg.sid = friend.miyaid;
		} else {
			sendMsg.toid = friend.groupid;
			sendMsg.gid = friend.groupid;
		}
		sendMsg.time = System.currentTimeMillis();

		return sendMsg;
	}

	/**
	 * A message without an id is inserted and appended to the list first, and a failed insert
	 * (null or non-positive id) sends nothing; a message that already has an id goes straight to
	 * the message service.
	 */
	public void sendtextmsg(SendMsg msg) {
		if (msg.id == null) {

			Integer result = msgDBManager.insertmsg(msg);
			if (result == null || result <= 0)
				return;

			// 把自己发出的消息加入到缓存消息队列中
			if (sendMsgList != null) {
				sendMsgList.add(msg);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					listView.setSelection(sendMsgList.size());
				}
			}
		}
		getMessageService().send(msg);
	}

	/**
	 * Shows the keyboard only when it is not active and hides it only when it is.
	 */
	public void setInputMethod(boolean flag) {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		if (flag && !imm.isActive()) {
			imm.showSoftInput(edtsendms, InputMethodManager.SHOW_FORCED);
		} else if (!flag && imm.isActive()) {
			imm.hideSoftInputFromWindow(edtsendms.getWindowToken(), 0);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jiantou:
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtsendms.getWindowToken(), 0);
			back(null);
			break;
		case R.id.biaoqing:
			// The emoji panel is created on the first click, so emojilayout is null until then.
			if( emojilayout == null ) {
				initEmojiView();
			}
			selecttupianlin.setVisibility(View.GONE);
			btntianjia.setBackgroundResource(R.drawable.tianjia);
			xtkflag = 0;
			if (!isspeakflag) {
				if (imgflag) {
					emojilayout.setVisibility(View.VISIBLE);
					imgflag = false;
				} else {
					emojilayout.setVisibility(View.GONE);
					imgflag = true;
				}

				isspeakflag = false;
			}
			InputMethodManager im1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// getCurrentFocus() must return a view here, or getting the window token throws.
			im1.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;

		case R.id.to_info_id: // 跳转到聊天对象个人页
			Intent myhome;
			if ("msg".equals(action)) {
				myhome = new Intent(getApplicationContext(),
						Discover_MyHome.class);
				myhome.putExtra("flag", "other");
				myhome.putExtra("miyaId", friend.miyaid);
				myhome.putExtra("targetClassName", ChatDetailActivity.class
						.getName());

			} else {
				myhome = new Intent(getApplicationContext(), OpenQun.class);

				myhome.putExtra("targetClassName", ChatDetailActivity.class
						.getName());
				myhome.putExtra("flag", "qunzu");
				myhome.putExtra("Groupsid", friend.groupid);
			}
			myhome.putExtra("chatflag", true);
			startActivity(myhome);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;

		case R.id.tianjia:
			if (!isspeakflag) {
				if (xtkflag == 0) {
					selecttupianlin.setVisibility(View.VISIBLE);
					btntianjia.setBackgroundResource(R.drawable.shangchuan_03);
					xtkflag = 1;
				} else {
					selecttupianlin.setVisibility(View.GONE);
					btntianjia.setBackgroundResource(R.drawable.tianjia);
					xtkflag = 0;
				}
				if (emojilayout != null)
					emojilayout.setVisibility(View.GONE);
				imgflag = true;
				isspeakflag = false;
				InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm1.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		case R.id.yuyin:
			setInputMethod(false);
			speak.setVisibility(View.VISIBLE);
			btnjianpan.setVisibility(View.VISIBLE);
			btnyunyin.setVisibility(View.GONE);
			edtsendms.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			isspeakflag = true;
			selecttupianlin.setVisibility(View.GONE);
			btntianjia.setBackgroundResource(R.drawable.tianjia);
			xtkflag = 0;
			if (emojilayout != null)
				emojilayout.setVisibility(View.GONE);
			imgflag = true;
			break;
		case R.id.sendwenzi:
			// The draft is trimmed and each double line break becomes one; blank drafts are not
			// sent but the box and mentions are still cleared.
			String str = edtsendms.getText().toString().trim().replace("\n\n", "\n");
			if (str.length() > 0) {
				SendMsg msg = getSendmsg(str, 1, action);
				sendtextmsg(msg);
			}
			edtsendms.setText("");
			userList.clear();
			break;
		case R.id.jianpan:
			edtsendms.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			edtsendms.requestFocus();
			speak.setVisibility(View.GONE);
			btnjianpan.setVisibility(View.GONE);
			btnyunyin.setVisibility(View.VISIBLE);
			isspeakflag = false;

			break;
		case R.id.tuce: // 相册选择
			starttuce();
			break;
		case R.id.photo: // 照相
			paizhao();

			break;
		case R.id.popudelete:
			// deleteIndex and selected come from the same long press, so the row removed from the
			// list and the id deleted from the database match.
			sendMsgList.remove(deleteIndex);
			updataFriends(sendMsgList);
			if (popupWindow.isShowing())
				popupWindow.dismiss();
			msgDBManager.delmsg(selected.id.toString());
			adapter.notifyDataSetChanged();
			break;

		case R.id.popucopy:
			ClipboardManager myClipboard = (ClipboardManager) getApplicationContext()
					.getSystemService(CLIPBOARD_SERVICE);
			myClipboard.setText(selected.text);
			if (popupWindow.isShowing())
				popupWindow.dismiss();
			break;
		}
	}

	/**
	 * Adds a mentioned user at the cursor unless the miyaid is already in userList, switches back
	 * to text mode and forces the keyboard open.
	 */
	public void setNickName(Users info) {
		boolean flag = false;
		if (userList != null && userList.size() > 0) {
			int size = userList.size();
			for (int i = 0; i < size; i++) {
				if (userList.get(i).getMiyaid().equals(info.getMiyaid())) {

					flag = true;
					break;
				}
			}

		}
		if (!flag) {
			userList.add(info);
			edtsendms.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			edtsendms.requestFocus();
			speak.setVisibility(View.GONE);
			btnjianpan.setVisibility(View.GONE);
			btnyunyin.setVisibility(View.VISIBLE);
			isspeakflag = false;
			edtsendms.getEditableText().insert(edtsendms.getSelectionEnd(),
					info.getNickname() + " ");
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(edtsendms, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	private class OnKeyListenerEdit implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& userList != null && userList.size() > 0) {
				int index = 0;
				int post = edtsendms.getSelectionStart();
				for (int i = 0; i < userList.size(); i++) {

					if (!TextUtils.isEmpty(userList.get(i).getNickname())) {
						// 在前一个基础上往后搜索
						index = edtsendms.getText().toString()
								.indexOf(userList.get(i).getNickname(), index);

						if (index != -1) {
							if (post != 0
									&& post >= index
									&& post <= (index + userList.get(i)
											.getNickname().length())) {
								// 整体删除被@的昵称
								String text = edtsendms.getText().toString();

								edtsendms
										.setText(text.substring(0, index)
												+ text.substring(index
														+ userList.get(i)
																.getNickname()
																.length()));

								userList.remove(i);
								edtsendms.setSelection(index);
								return true;
							}
						} else {
							index += ("@" + userList.get(i).getNickname() + " ")
									.length();
						}
					}
				}
			}
			return false;

		}
	}

	/**
	 * "updateuser" reloads the user and input bar, "exitChat" closes the screen and "OutOfGroup"
	 * runs outOfGroup. Other actions are ignored while paused. Status broadcasts only merge
	 * changed rows, while "insertmsgok" merges new ones and, if the list is more than 10 rows from
	 * its end, shows the newest text at the top. For example, 50 messages with position 45 visible
	 * give 5, so no toast.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			boolean bool = true;
			// This local action is the broadcast's action and hides the activity's field of the
			// same name within this method.
			String action = intent.getAction();

			if ("updateuser".equals(action)) {
				users = mUserDB.getUser();
				setvis();
			}

			if ("exitChat".equals(action)) {// 退出

				finish();

			} else if ("OutOfGroup".equals(action)) {
				groupIds = intent.getStringExtra("groupids");
				outOfGroup(groupIds);
			} else {
				if (paused)
					return;

				int dis = sendMsgList.size()
						- listView.getLastVisiblePosition();
				boolean latestVisible = dis < 10;

				// 新消息
				if (action.equals("insertmsgok"))
				{ // 获取新消息

					ArrayList<SendMsg> msgList = (ArrayList<SendMsg>) intent
							.getSerializableExtra("msglist");
					if (msgList != null)
						bool = getgetNewmsgList(msgList);
					else
						bool = getNewmsgList(Integer.MAX_VALUE);
				}

				else if ("updatemsgok".equals(action)
						|| "updatesendflagok".equals(action) 
						|| "chatsendok".equals(action)
						) {
					getNewmsgList(Integer.MAX_VALUE);
					return;
				}

				if (bool && !latestVisible)
					// 列表未停在底部时提示最新消息
					showLastMsgAtTop();
			}
		}
	}

	/**
	 * Loops, bumping SEQUENCE on each try, until the ".jpeg" name does not exist in dir.
	 */
	private String createTmpFile(File dir) {
		String fileName;
		do {
			fileName = Math.abs((long) Math.random()) + SEQUENCE++ + ".jpeg";
		} while (new File(dir, fileName).exists());
		return fileName;
	}

	/**
	 * Opens the gallery picker; the chosen image comes back to onActivityResult as request code
	 * 101.
	 */
	public void starttuce() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, 101);
	}

	/**
	 * The camera writes into a new file in the cache directory; camerapath keeps that path so
	 * request code 201 can check and send it.
	 */
	public void paizhao() {
		ApplicationUtil application = getMyApplication();
		File photoDir = application.getCacheHelper().getCacheDir();
		String fileName = createTmpFile(photoDir);

		camerapath = photoDir.getAbsolutePath() + "/" + fileName;
		try {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(new File(camerapath));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, 201);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(application, "本手机不支持拍照或系统错误", Toast.LENGTH_SHORT).show();
			// 如果没有相机，会崩溃
		}
	}

	/**
	 * 101 sends the picked gallery image and 201 the camera picture; both close the picture panel.
	 * 6001 switches the chat to the returned friend, reloads its messages and sends the returned
	 * message. 9001 inserts the member picked after "@".
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 101: // 相册选取照片后

			selecttupianlin.setVisibility(View.GONE);
			btntianjia.setBackgroundResource(R.drawable.tianjia);
			xtkflag = 0;
			if (data != null) {

				Cursor cursor = null;

				Uri imageuri = data.getData();
				String locationstr;
				String uristr = imageuri.toString();
				if (uristr.startsWith("file")) {
					Log.i("---uri-->", uristr.substring(6));
					sendImg(imageuri.getPath());
				} else {
					ContentResolver resolver = getContentResolver();
					try {
						cursor = resolver
								.query(imageuri, null, null, null, null);
						cursor.moveToFirst();
						locationstr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						sendImg(locationstr);
						Log.i("---发图-->", locationstr);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}

			}
			break;

		case 201:
			selecttupianlin.setVisibility(View.GONE);
			btntianjia.setBackgroundResource(R.drawable.tianjia);
			xtkflag = 0;
			try {
				File file = new File(camerapath);
				// A camera that was cancelled or wrote nothing leaves a missing or empty file; an
				// empty file is deleted and nothing is sent.
				if (!file.exists() || file.length() <= 0) {
					if (file.exists())
						file.delete();
					break;
				}
				sendImg(camerapath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 6001:// 更改群成功，添加群名称，群头像
			// 查询是否有这个人，然后插入聊天列表
			if (ischeckFrends)
				ischeckFrends = false;
			Friends newfriend = (Friends) data
					.getSerializableExtra("friend");
			if (newfriend != null) {
				friend = newfriend;
				action = friend.action;
				sendMsgList.clear();
				sendMsgList.addAll(getmsgListstart(index));
				setTitle();
				insertfriend();
				adapter.notifyDataSetChanged();
				SendMsg msg = (SendMsg) data.getSerializableExtra("msg");
				SendMsg message = getSendmsg(msg.text, msg.type, action);
				sendtextmsg(message);
			}
			break;
		case 9001:
			String nickName = data.getStringExtra("nickname");
			String userId = data.getStringExtra("miyaid");
			if (!TextUtils.isEmpty(nickName)) {
				boolean flag = false;
				if (userList != null && userList.size() > 0) {
					int size = userList.size();
					for (int i = 0; i < size; i++) {
						if (userList.get(i).getMiyaid().equals(userId)) {
							flag = true;
							break;
						}
					}
				}
				if (!flag) {

					Users info = new Users();
					info.setMiyaid(userId);
					// Stored with "@" because the user already typed it; only the name is
					// inserted, so "@Ann " appears as one token for OnKeyListenerEdit.
					info.setNickname("@" + nickName);
					edtsendms.getEditableText().insert(
							edtsendms.getSelectionEnd(), nickName + " ");

					userList.add(info);
				}
			}
		}
	}

	// 发送图片
	public void sendImg(final String mSelectFilePath) {
		if (ApkDownloader.hasEnoughSpace()) {
			
			File file = new File(mSelectFilePath);
			if (!file.exists() || file.length() == 0)
				Toast.makeText(this, "图片不存在或格式错误", Toast.LENGTH_SHORT).show();
			else {
				new AsyncTask<String, Void, Integer>() {
					SendMsg picMsg;

					protected Integer doInBackground(String... params) {
						try {
							picMsg = getSendmsg(
									ChatDetailActivity.this.compressImage(
											ChatDetailActivity.this,
											mSelectFilePath,
											(long) (Math.random() * Long.MAX_VALUE) + ".jpg",
											50), 3, action);
							if (msgDBManager.insertmsg(picMsg) == null)
								return 2;
							return sendPic(picMsg.text, picMsg.id) ? 1 : 2;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return 2;
						}
					}

					protected void onPostExecute(Integer result) {
						if (picMsg != null && picMsg.id != null) {
							sendMsgList.add(picMsg);
							adapter.notifyDataSetChanged();
						}
						if (result == 1) {
							ChatMessageAdapter.ChatViewHolder holder;
							// 滚动到合适的位置，否则progressbar可能显示不出来
							listView.setSelection(listView.getBottom());
							for (int i = listView.getChildCount() - 1; i >= 0; i--) {
								holder = (ChatMessageAdapter.ChatViewHolder) listView
										.getChildAt(i).getTag();
								if (null != holder
										&& null != holder.progressText) {
									holder.progressText
											.setVisibility(View.VISIBLE);
									break;
								}
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { mSelectFilePath });
			}

		} else {
			Toast.makeText(this, "存储空间不足", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * An empty compressed file, an unsupported format (uploadFile returning null) or a missing
	 * file each post a toast to the main thread and return false; progress and the final result
	 * arrive later through mhandler.
	 */
	public boolean sendPic(String filePath, Integer msgId) {
		File file = new File(filePath);
		if (file.exists()) {
			if(file.length() == 0){
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "图片处理失败", Toast.LENGTH_SHORT).show();
					}
				});
				return false;
			}
			String _id = ApkDownloader.uploadFile(mhandler,
					"http://web.server.example/front/upload1.htm",
					file, upParam, msgId, file);
			if (_id == null)
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "格式不被支持",
								Toast.LENGTH_SHORT).show();
					}
				});
			else 
				return true;
				
		} else
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "文件不存在",
							Toast.LENGTH_SHORT).show();
				}
			});
		
		return false;
	}

	/**
	 * Receives the voice upload result for the message whose id and local path were set by
	 * sendVoice; the reply's "path" becomes the URL, to which updateMsg copies the local recording
	 * before it is sent.
	 */
	class VoiceHandler extends Handler {
		Integer id;
		String path;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				String infoStr = (String) msg.obj;
				try {
					if (infoStr.length() > 0) {
						JSONObject jsonObject = new JSONObject(infoStr);
						URL = jsonObject.getString("path");
						SendMsg entity = getSendmsg(path, 2, action);
						entity.id = id;
						updateMsg(entity, URL);
						if (getMessageService().send(entity)) {
							adapter.notifyDataSetChanged();
							// 跳到最后一条
							listView.setSelection(sendMsgList.size());
						}

					} else {
						Toast.makeText(getApplicationContext(), "发送失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (msgDBManager.updatemsg(String.valueOf(id), "3", null)) {
						updateCacheMap(String.valueOf(id), "3");
						sendBroadcast(new Intent("updatemsgok"));// 修改消息发送状态成功
					}
				}
				break;
			case 2100:
				if (msgDBManager.updatemsg(String.valueOf(id), "3", null)) {
					updateCacheMap(String.valueOf(id), "3");
					sendBroadcast(new Intent("updatemsgok"));// 修改消息发送状态成功
				}
				Log.i("+++++++", "发送失败");
				break;
			default:
				break;

			}
		}
	}

	/**
	 * Each upload gets its own VoiceHandler, so concurrent recordings report to the right message
	 * id.
	 */
	public void sendVoice(HashMap<String,String> sessionMap, SendMsg msg){
		VoiceHandler voiceHandler = new VoiceHandler();
		voiceHandler.id = msg.id;
		voiceHandler.path = msg.text;
		FileUploader fileUploade = new FileUploader(voiceHandler, getApplication());
		fileUploade.upload(sessionMap, msg.text, msg.id+"");
	}

	/**
	 * A press starts a new AMR recording in "miya/chat/voice" named by the current time and shows
	 * the recording dialog; a release only changes the button and state and records the duration.
	 * A press is ignored while the state is RECODE_ED, so a new recording waits until the 3301
	 * case resets it. Returning false leaves the event to the button.
	 */
	class MyOnTouchListener implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// 按下录音
			case MotionEvent.ACTION_DOWN:
				if (RECODE_STATE != RECODE_ED) {

					speak.setBackgroundResource(R.drawable.songkai);
					speak.setTextColor(Color.WHITE);
					speak.setText("松开发送");
					if (RECODE_STATE != RECORD_ING) {
						long times = System.currentTimeMillis();
						ApplicationUtil myApp = getMyApplication();
						File dir = myApp.getStorageDir("miya/chat/voice");
						filepath = dir.getAbsolutePath() + "/" + times + ".amr";
						VoiceRecorder.deleteFile(filepath);
						try {
							getApplicationContext();
							mr = new AmrRecorder(filepath);
							RECODE_STATE = RECORD_ING;
							chatVoice.showDialog();

							mr.start();
							chatVoice.startRecordThread();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ChatDetailActivity.this, "录音出错",
									Toast.LENGTH_SHORT).show();

						}
					}
				}
				break;
			// 松开发送
			case MotionEvent.ACTION_UP:
				if (RECODE_STATE == RECORD_ING) {
					speak.setBackgroundResource(R.drawable.anzhushuohua_bg);
					speak.setTextColor(Color.BLACK);
					speak.setText("按住说话");
					RECODE_STATE = RECODE_ED;
					mytime = (int) VoiceRecorder.recordDuration;
				}
				break;
			default:
				break;
			}
			return false;
		}
	}

	/**
	 * Uses "g" plus the group id, or the friend's miyaid for a private chat, as key. It stores the
	 * key as the application's cachePath and cancels notification 328611 only when the key equals
	 * application.token.
	 */
	private void cancelNotification() {
		if (null != friend) {
			String key = friend.groupid;
			if (key == null)
				key = friend.miyaid;
			else
				key = "g" + key;
			if (null != key) {
				ApplicationUtil application = (ApplicationUtil) getApplication();
				application.cachePath = key;
				if (key.equals(application.token)) {
					// 取消当前聊天对象的消息通知
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(328611);
				}
			}
		}
	}

	/**
	 * Sources over 500 KB by available() go through BitmapUtil.decodeFile, smaller ones through
	 * BitmapFactory; for example 600 KB gives 600 > 500. The bitmap is rotated by the degree read
	 * from the file and saved as JPEG at the given quality. The source path is returned when
	 * decoding fails or anything throws.
	 */
	public String compressImage(Context context,
			final String srcFilePath, String targetFileName, int quality)
			throws FileNotFoundException {
		FileInputStream fis = null;
		String targetFilePath = null;
		try {
			fis = new FileInputStream(new File(srcFilePath));
			Bitmap bitmap;
			if ((fis.available() / 1024) > 500)
				bitmap = BitmapUtil.decodeFile(srcFilePath);
			else
				bitmap = BitmapFactory.decodeFile(srcFilePath, null);
			if (bitmap == null)
				return srcFilePath;
			int digree = BitmapUtil.readPictureDegree(srcFilePath);
			if (digree != 0)
				bitmap = BitmapUtil.rotateBitmap(bitmap, digree);

			File saveFileDir = getMyApplication().getCacheHelper()
					.getCacheDir();

			File targetFile = new File(saveFileDir, targetFileName);

			FileOutputStream out = new FileOutputStream(targetFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
			// The upload options are replaced for every picture, so they describe the most
			// recently compressed image.
			upParam = new ApkDownloader.Options();
			upParam.miyaId = users.getMiyaid();
			upParam.width = bitmap.getWidth();
			upParam.height = bitmap.getHeight();

			targetFilePath = targetFile.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return targetFilePath == null ? srcFilePath : targetFilePath;
	}

	/**
	 * Opens profile editing for the current user from the hint shown in place of the input bar.
	 */
	@OnClick(R.id.notext)
	public void toperfectinfo(View v) {
		Intent intent = new Intent(ChatDetailActivity.this, XiuGaiActivity.class);
		intent.putExtra("users", users);
		intent.putExtra("targetClassName", ChatDetailActivity.class.getName());
		startActivity(intent);
		ActivityAnimUtil.setTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	/**
	 * Both receivers are unregistered only if they were created, since afterInitData may never
	 * have run. Players and the recorder are stopped with errors logged, so teardown finishes.
	 */
	@Override
	protected void onDestroy() {
		if (networkReceiver != null)
			unregisterReceiver(networkReceiver);
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);

		if (mChatUserInfoMap != null)
			mChatUserInfoMap.clear();
		sendMsgList.clear();

		upParam = null;

		try {
			if (VoicePlayer.player != null) {
				if (VoicePlayer.player.isPlaying())
					VoicePlayer.player.stop();
				VoicePlayer.player.release();
				VoicePlayer.player = null;
			}
			if (mr != null)
				mr.stop();
			if (VoicePlayer.tonePlayer != null) {
				VoicePlayer.tonePlayer.stop();
				VoicePlayer.tonePlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}

	/**
	 * Clearing cachePath undoes what cancelNotification set in onResume; playback and recording
	 * stop when the screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;

		((ApplicationUtil) getApplication()).cachePath = null;

		SendLastLogin sll = new SendLastLogin(this, users.getMiyaid());
		if (sll.isSendFlag())
			sll.sendLastLogin();

		try {
			if (VoicePlayer.player != null) {
				if (VoicePlayer.player.isPlaying())
					VoicePlayer.player.stop();
				VoicePlayer.player.release();
				VoicePlayer.player = null;
			}
			if (mr != null)
				mr.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the profile of the sender at position p, with flag "my" for own messages and "other"
	 * for everyone else.
	 */
	class imgOnClickListener implements View.OnClickListener {
		int p = 0;

		public imgOnClickListener(int postion) {
			p = postion;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),
					Discover_MyHome.class);
			if (sendMsgList.get(p).fromid.equals(myid))
				intent.putExtra("flag", "my");
			else
				intent.putExtra("flag", "other");
			intent.putExtra("miyaId", sendMsgList.get(p).fromid);
			intent.putExtra("targetClassName", MySettingActivity.class.getName());
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

		}
	}

	/**
	 * Records the pressed message for popudelete and popucopy and shows the popup a third of the
	 * row's width to the right and one and a half row heights up; a 300 by 100 row gives an offset
	 * of (100, -150).
	 */
	class myLongClickListener implements View.OnLongClickListener {
		int p = 0;

		public myLongClickListener(int postion) {
			p = postion;
		}

		@Override
		public boolean onLongClick(View v) {
			selected = sendMsgList.get(p);
			deleteIndex = p;
			// 长按显示复制、删除窗口
			if (!popupWindow.isShowing()) {
				popupWindow.showAsDropDown(v, v.getWidth() / 3,
						-(int) (1.5 * v.getHeight()));
			}
			return true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Only the header loads data, so a footer pull is completed at once.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * Id of the oldest shown message, used as the anchor for the next older page; mRefresh turns
	 * false once a pull finds no new rows, and later pulls then only close the indicator.
	 */
	int index1 = Integer.MAX_VALUE;
	boolean mRefresh = true;

	/**
	 * The query runs on the executor and the comparison on the UI thread; only when isSame sees a
	 * difference does getmsgList reload and prepend the page.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {// 刷新上一页的数据

		if (adapter != null && mRefresh) {
			if (sendMsgList != null && sendMsgList.size() > 0
					&& sendMsgList.get(0).id != 0)
				index1 = sendMsgList.get(0).id;
			RequestExecutor.getExecutor().execute(new Runnable() {
				public void run() {
					final List<SendMsg> sList = getmsgListstart(index1);
					runOnUiThread(new Runnable() {
						public void run() {
							boolean istrue = isSame(sList, sendMsgList);
							mRefresh = !istrue;
							if (!istrue) {
								getmsgList(index1);
							} else
								mPullToRefreshView.onHeaderRefreshComplete();
						}
					});
				}
			});
		} else
			mPullToRefreshView.onHeaderRefreshComplete();
	}

	/****************
	 ** 聊天用户信息
	 ****************/
	boolean flag = false;
	/**
	 * Created in onCreate with room for 300 senders; getUserInfo fills it and onDestroy clears it.
	 */
	LRUMap<String, ChatUserInfo> mChatUserInfoMap = null;

	/**
	 * Returns a cached ChatUserInfo at once; on a miss it returns null and starts a request that,
	 * when the reply contains "nickname", caches the entry, updates the friends table and redraws
	 * the list so the row can be drawn again.
	 */
	public ChatUserInfo getUserInfo(final String userId, SendMsg sendMsg,
			TextView nameView, ImageView picView) {
		final ChatUserInfo info = null;
		if (mChatUserInfoMap.get(userId) != null) {
			return mChatUserInfoMap.get(userId);
		} else {
			try {
				HttpUtil.doRequest("http://web.server.example/front/user/baseinfo.htm",
						new DoAfterJoinThread(ChatDetailActivity.this, userId) {
							@Override
							public void dataProcess(Bundle bundle) {

								int noNet = bundle.getInt("noNet");
								if (noNet != 2) {
									String userInfoStr = bundle
											.getString("info");
									if (userInfoStr.indexOf("nickname") < 0)
										return;
									Users mu = JsonUtil.fromJson(userInfoStr,
											Users.class);

									mChatUserInfoMap.put(userId,
											new ChatUserInfo(mu.getNickname(), mu.getPic()));
									friendsDBManager.updateMiyauser(mu);
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							}
						}, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return info;
		}

	}

	/**
	 * Treats the device as online if either Wi-Fi or mobile data is connected; the result feeds
	 * hasNet for new messages and toggles the net_error banner.
	 */
	class NetworkReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			boolean bool = false;
			NetworkInfo wifiInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null)
				bool = wifiInfo.isConnected();

			wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wifiInfo != null)
				bool |= wifiInfo.isConnected();

			hasNet = bool;
			net_error.setVisibility(bool ? View.GONE : View.VISIBLE);
		}
	}

}
