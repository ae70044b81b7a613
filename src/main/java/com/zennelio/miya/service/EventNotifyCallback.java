/*
 * Requests the current user's event notices over HTTP, stores them and alerts the user to one of
 * them. The request base class calls initParams to fill the query with the user id, an app type
 * and the device id, then passes the response body to processResult. processResult parses the body
 * into MiyaEvent objects, sorts them and saves them through FriendsDBManager. Only when at least
 * one row is saved does it broadcast "inserteventok" and pass one event to notificationEventPush,
 * which posts a system notification that opens MiyaEventActivity. Failures are ignored.
 */
package com.zennelio.miya.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.MiyaEventActivity;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** 查询活动通知，保存到数据库并提醒最新一条 */
final class EventNotifyCallback extends HttpUtil.CachedRequest {

	/**
	 * Owning service; it supplies the config, the application's database manager, broadcasts,
	 * notification access and the shared Notification field.
	 */
	final SystemService miyaService;

	EventNotifyCallback(SystemService miyaService, Context context) {
		super(context, true);
		this.miyaService = miyaService;

	}

	@Override
	protected final void initParams(Map<String, Object> params) {

		params.put("miyaid", miyaService.config.getUsername());
		params.put("appType", 2);
		params.put("deviceId", miyaService.config.getDeviceId());

		Log.i("测试活动------>","http://chat.server.example/front/user/notify.htm" + params.toString());
	}

	@Override
	protected final boolean processResult(String responseBody)
			throws Exception {

		ArrayList<MiyaEvent> eventList = JsonUtil.parseList(responseBody, MiyaEvent.class);
		// Nothing is stored for an empty list or when the first element, checked before sorting,
		// has type "ad"; returning true still reports the response as handled.
		if (eventList.size() == 0 || eventList.get(0).type.equals("ad")) {
			return true;
		}
		// 排序
		Collections.sort(eventList);
		FriendsDBManager userDB = ((ApplicationUtil) miyaService
				.getApplication()).getDBManager(FriendsDBManager.class);
		// Zero saved rows means no broadcast and no notification follow.
		if (userDB.inserttEvent(eventList, miyaService.config.getUsername()) > 0) {
			miyaService.sendBroadcast(new Intent("inserteventok"));

			if (eventList.size() > 0) {
				// After the sort, this is the element that sorts last by MiyaEvent's natural
				// order, and it is the only event shown.
				MiyaEvent miyaEvent = eventList.get(eventList.size() - 1);
				notificationEventPush(miyaEvent);
			}
		}
		return true;
	}

	/** 通知活动 */
	private void notificationEventPush(MiyaEvent miyaEvent) {
		NotificationManager mNotifyMgr = (NotificationManager) miyaService
				.getSystemService(miyaService.NOTIFICATION_SERVICE);
		RemoteViews contentView = new RemoteViews(
				miyaService.getPackageName(),
				R.layout.notification_layout);
		String msgShow = miyaEvent.desc;
		contentView.setTextViewText(R.id.notifi_text,(miyaEvent.title + " :" + miyaEvent.desc));
		contentView.setImageViewResource(R.id.notifi_icon,
				R.drawable.broadcast);

		// Stored on the service field, so it replaces whichever notification object the service
		// last built.
		miyaService.notification = new Notification(R.drawable.broadcast, msgShow,
				System.currentTimeMillis());

		miyaService.notification.defaults |= Notification.DEFAULT_SOUND;
		miyaService.notification.defaults |= Notification.DEFAULT_VIBRATE;

		// 表示通知消息是否为正在进行的类型，例如音乐回放。请注意，这些通知只能通过
		// NotificationManager.cancel（）明确地删除取，而不是在“清除”按钮单击时被删除
		miyaService.notification.flags |= Notification.FLAG_ONGOING_EVENT;

		miyaService.notification.flags = Notification.FLAG_AUTO_CANCEL;
		miyaService.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		miyaService.notification.defaults |= Notification.DEFAULT_LIGHTS;

		miyaService.notification.contentView = contentView;
		// 设置点击通知栏跳转Activity
		Intent resultIntent = new Intent(
				miyaService.getApplicationContext(),
				MiyaEventActivity.class);
		resultIntent.putExtra("miyaEvent", miyaEvent);

		Context context = miyaService.getApplicationContext(); // 上下文
		CharSequence contentTitle = miyaEvent.title;
		CharSequence contentText = miyaEvent.title +" :"+ miyaEvent.desc; // 内容
		// FLAG_CANCEL_CURRENT with request code 0 cancels any earlier matching pending intent, so
		// a tap delivers this miyaEvent extra.
		PendingIntent pdIntent = PendingIntent.getActivity(miyaService, 0,
				resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		miyaService.notification.contentIntent = pdIntent;
		miyaService.notification.setLatestEventInfo(context, contentTitle,
				contentText, pdIntent);
		// A fixed id, so a newer event notification replaces the one already shown instead of
		// stacking.
		mNotifyMgr.notify(83812111, miyaService.notification);
	}

	@Override
	protected final void processFailed(boolean bool) {

	}

}
