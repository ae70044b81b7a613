/*
 * Background service that keeps the chat socket connected and turns incoming broadcasts into
 * system notifications. initServices sets everything up once: it registers receivers for
 * connectivity changes, message and notice actions and the minute tick, and it creates the socket
 * client over a ChatConnection store. The binder, the network receiver and a password change all
 * attempt connections under one shared static lock. Each attempt runs only if a user name is set
 * and no attempt is marked in progress; it then sets connecting, restarts the client and
 * broadcasts "nofity_miya", which MessageReceiver answers by fetching event notices.
 * stopConnection clears the connecting flag so a later attempt can run.
 */
package com.zennelio.miya.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.mobstat.StatService;
import com.zennelio.miya.activity.AutoOpenApp;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.service2.ActionListener;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.ChatConnection;
import com.zennelio.miya.uitls.dialog.MsgSerializer;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.voice.SocketClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SystemService extends Service {

	ApplicationUtil app = null;
	/**
	 * Shared with EventNotifyCallback, which replaces it when it posts an event notification.
	 */
	Notification notification;
	/**
	 * Loaded from the application in initServices and reloaded in changePwd; a non-empty username
	 * is required before any connection attempt.
	 */
	Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		initServices();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it; repeating
		// initServices here is harmless because it returns early once receivers exist.
		super.onStartCommand(intent, Service.START_STICKY, startId);
		initServices();
		Log.i("启动================", "启动========");
		return Service.START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		initServices();
		super.onStart(intent, startId);
	}

	private MsgSerializer messageSerializer;

	SocketClient chatConnection;
	/**
	 * Time of the last chat notification that played sound and vibration.
	 */
	private long lastNotifyTime;

	/**
	 * Set only while holding lock and cleared by stopConnection; while true, further connection
	 * attempts are skipped.
	 */
	private boolean connecting = false;

	/**
	 * Used both to cache outgoing messages and as the socket client's store; SendMsgThread marks
	 * sent messages here.
	 */
	ChatConnection messageStore;

	private void initServices() {
		// networkReceiver serves as the initialized marker, so the body runs once per service
		// instance even though onCreate, onStartCommand and onStart all call this.
		if (networkReceiver == null) {
			app = (ApplicationUtil) getApplication();
			config = app.getConfig();
			AutoOpenApp.initStatService(this, config);
			StatService.onEvent(this, "AUTO_START", "AUTO_START", 1);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			networkReceiver = new NetworkReceiver();
			registerReceiver(networkReceiver, intentFilter);

			messageReceiver = new MessageReceiver();
			IntentFilter messageIntentFilter = new IntentFilter();
			messageIntentFilter.addAction("updateuserinfook");
			messageIntentFilter.addAction("nofity_miya");
			messageIntentFilter.addAction("nofity_gold");
			registerReceiver(messageReceiver, messageIntentFilter);

			messageSerializer = new MsgSerializer();
			messageStore = new ChatConnection(getApplicationContext());
			messageStore.disableAutoLogin();

			// 注册广播接收者
			IntentFilter intentFilter2 = new IntentFilter(
					"android.intent.action.TIME_TICK");

			timeTickReceiver = new AutoOpenApp();
			registerReceiver(timeTickReceiver, intentFilter2);
			chatConnection = new SocketClient(messageStore, "chat.server.example");
			// Starting the clock here means a chat notification within a minute of startup is
			// silent unless the user is mentioned.
			lastNotifyTime = System.currentTimeMillis();

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder();
	}

	/** 断开服务的时候触发 */
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/** 服务销毁时触发 */
	@Override
	public void onDestroy() {
		// Each member is null-checked because initServices may never have run for this instance.
		if (chatConnection != null)
			stopConnection();

		if (networkReceiver != null)
			unregisterReceiver(networkReceiver);
		if (messageReceiver != null)
			unregisterReceiver(messageReceiver);
		if (timeTickReceiver != null)
			unregisterReceiver(timeTickReceiver);
		super.onDestroy();
	}

	/** 关闭SocketClient连接 */
	private void stopConnection() {
		if (chatConnection != null)
			chatConnection.stop();
		// Clearing the flag is what lets the next guarded block start a new attempt.
		connecting = false;
	}

	public static void noop() {
	}

	/**
	 * Returned from onBind; it exposes sending and password change and gives SendMsgThread access
	 * to the outer service.
	 */
	public final class ServiceBinder extends Binder implements ActionListener {
		/** 外部服务，供发送线程使用 */
		final SystemService service = SystemService.this;

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,

		int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public boolean send(SendMsg message) {
			// Returns false only when there was no socket client and a reconnect was attempted; a
			// message with an empty toid is cached, but no sending thread starts.
			boolean ret = true;
			if (chatConnection != null
					&& messageStore.cacheSendMsg(message)) {
				if (!TextUtils.isEmpty(message.toid)) {
					SendMsgThread sendMsgThread = new SendMsgThread(this,
							message);
					sendMsgThread.start();
				}
			} else {
				if (chatConnection == null) {
					connecting = false;
					// connecting was reset just above so the guarded block can run; initServices
					// builds the client only if the receivers were never created.
					initServices();
					lock.lock();
					try {
						if (!TextUtils.isEmpty(config.getUsername())
								&& !connecting) {
							connecting = true;
							chatConnection.stop();
							chatConnection.start();
							SystemService.this
									.sendBroadcast(new Intent(
											"nofity_miya"));
						}
					} finally {
						lock.unlock();
					}
					ret = false;
				}
			}
			return ret;
		}

		@Override
		public void changePwd() {

			if (config != null)
				config.refresh();

			// Stopping first clears connecting, so the guarded block below restarts the client
			// with the refreshed config.
			if (chatConnection != null) {
				stopConnection();
			}
			if (config != null) {
				ApplicationUtil app = (ApplicationUtil) getApplication();
				config = app.getConfig();
			}
			if (messageStore != null) {
				messageStore.disableAutoLogin();
			}

			lock.lock();
			try {
				if (!TextUtils.isEmpty(config.getUsername()) && !connecting) {
					connecting = true;
					chatConnection.stop();
					chatConnection.start();
					SystemService.this.sendBroadcast(new Intent(
							"nofity_miya"));
				}
			} finally {
				lock.unlock();
			}

		}
	}

	private NetworkReceiver networkReceiver;

	private BroadcastReceiver timeTickReceiver;

	final class NetworkReceiver extends BroadcastReceiver {
		/**
		 * 0 means no connection, 1 Wi-Fi and 2 mobile; it starts at 0, so a first broadcast
		 * reporting no network is ignored.
		 */
		private int lastNetworkState = 0;

		@Override
		public final void onReceive(Context context, Intent intent) {
			int networkState = 0;
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (networkInfo != null && networkInfo.isConnected())
				networkState = 1;

			// Mobile is checked after Wi-Fi, so when both report connected the state is 2.
			networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null && networkInfo.isConnected()) {
				networkState = 2;
			}

			// Repeated broadcasts for the same state do nothing; switching from Wi-Fi (1) to
			// mobile (2) counts as a change and triggers a reconnect.
			if (networkState == lastNetworkState)
				return;
			lastNetworkState = networkState;
			if (networkState > 0) {

				lock.lock();
				try {
					if (!TextUtils.isEmpty(config.getUsername())
							&& !connecting) {
						connecting = true;
						chatConnection.stop();
						chatConnection.start();
						SystemService.this.sendBroadcast(new Intent(
								"nofity_miya"));
					}
				} finally {
					lock.unlock();
				}
				// When initDeviceId returns true, the connection just started is stopped and
				// started again; stopConnection clears connecting so the second guarded block is
				// not skipped.
				if (config.initDeviceId(
								getApplicationContext(), true)) {
					stopConnection();
					lock.lock();
					try {
						if (!TextUtils.isEmpty(config.getUsername())
								&& !connecting) {
							connecting = true;
							chatConnection.stop();
							chatConnection.start();
							SystemService.this.sendBroadcast(new Intent(
									"nofity_miya"));
						}
					} finally {
						lock.unlock();
					}
				}

			} else {
				// With no network the client is stopped and connecting is cleared.
				stopConnection();
			}
			if (networkState > 0) {
				SystemService.this.sendBroadcast(new Intent(
						"loginauthok"));
			}
		}
	};

	private MessageReceiver messageReceiver;

	/** 处理新消息提醒和活动通知的广播 */
	final class MessageReceiver extends BroadcastReceiver {
		/**
		 * Key of the last message considered for notification, used to drop repeats.
		 */
		private String lastMessageKey;

		@Override
		public final void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("updateuserinfook")) {

				ApplicationUtil app = (ApplicationUtil) getApplication();

				// When msg_notify is off, no chat notifications are shown.
				if (!app.getAppConfig().getBooleanValue("msg_notify")) {
					return;
				}

				Friends message = (Friends) intent
						.getSerializableExtra("Friends");

				if (message != null && message.msgtext != null) {
					String text = message.msgtext;
					// The key joins sender, group and text; for a private message the group is
					// null, so sender "u1" and text "hi" give "u1_nullhi".
					String messageKey = message.miyaid + "_" + message.groupid
							+ text;
					// 如果消息没有发现比较大的变化不进行提醒
					if (!messageKey.equals(lastMessageKey)) {
						// The key is recorded before the checks below, so a repeat of a skipped
						// message is not reconsidered either.
						lastMessageKey = messageKey;
						boolean mention = text.indexOf("@" + config.getName()) >= 0;
						// Group chats are keyed as "g" plus the group id, so group "15" becomes
						// "g15"; private chats use the sender's id.
						String toid = message.groupid == null ? message.miyaid
								: "g" + message.groupid;

						if (toid == null)
							return;

						ApplicationUtil app1 = (ApplicationUtil) getApplication();
						// 不在当前聊天中，且开启了组通知或被@时通知
						if ((!toid.equals(app1.cachePath) && true == app1
								.getAppConfig()
								.getGroupNotify(message.groupid))
								|| (!toid.equals(app1.cachePath) && mention)) {
							// Reached only when the chat is not the one in app1.cachePath and
							// either group notify is on for that group or the user was mentioned;
							// token records the chat being notified.
							app1.token = toid;
							showNotification(message, mention,
									System.currentTimeMillis());
						}
					}
				}
			} else if (action.equals("nofity_miya")) {
				// A "nofity_miya" broadcast follows every connection attempt and fetches event
				// notices through EventNotifyCallback.
				HttpUtil.doRequest(
						"http://chat.server.example/front/user/notify.htm",
						new EventNotifyCallback(SystemService.this,
								SystemService.this), true);
			}
		}
	}

	/** 通知事件 */
	private void showNotification(Friends fs, boolean mention, long currentTimeMillis) {

		// 获取系统通知服务
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		// Nothing is posted when getShowContent returns null for this message type and text.
		String msgShow = SendMsg.getShowContent(fs.msgtype, fs.msgtext);
		if (msgShow != null) {
			contentView.setTextViewText(R.id.notifi_text,
					(fs.nickname + " :" + msgShow));
			contentView.setImageViewResource(R.id.notifi_icon,
					R.drawable.broadcast);

			notification = new Notification(R.drawable.broadcast,
					msgShow, System.currentTimeMillis());

			// Sound and vibration play when the user is mentioned or more than 60 s have passed
			// since the last audible alert: with the last alert at 0 ms, a message at 45,000 ms
			// shows silently, and one at 61,000 ms plays and resets lastNotifyTime.
			if (true == mention
					|| currentTimeMillis - lastNotifyTime > 60 * 1000) {
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				lastNotifyTime = currentTimeMillis;
			}

			// 表示通知消息是否为正在进行的类型，例如音乐回放。请注意，这些通知只能通过
			// NotificationManager.cancel（）明确地删除取，而不是在“清除”按钮单击时被删除
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			notification.contentView = contentView;
			// 设置点击通知栏跳转Activity
			Intent resultIntent = new Intent(getApplicationContext(),
					ChatDetailActivity.class);
			resultIntent.putExtra("friend", fs);
			resultIntent.putExtra("action", fs.action);

			Context context = getApplicationContext(); // 上下文
			CharSequence contentTitle = mention ? "您的米呀好友喊你了"
					: "您的米呀好友发来新消息";// 标题
			CharSequence contentText = fs.nickname +" :"+ msgShow; // 内容

			// FLAG_CANCEL_CURRENT with request code 0 replaces the earlier pending intent, so a
			// tap opens ChatDetailActivity with this message's friend and action extras.
			PendingIntent pdIntent = PendingIntent.getActivity(this, 0,
					resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			notification.contentIntent = pdIntent;
			notification.setLatestEventInfo(context, contentTitle, contentText, pdIntent);

			// A fixed id, so each chat notification replaces the previous one; it differs from the
			// event notification's id, so both can be shown at once.
			mNotifyMgr.notify(328611, notification);
		}
	}

	/**
	 * Static, so every instance of the service shares it; it keeps the check-and-set of connecting
	 * atomic across the binder, the network receiver and password change.
	 */
	private static final Lock lock = new ReentrantLock();
	private static final DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss : ");
}
