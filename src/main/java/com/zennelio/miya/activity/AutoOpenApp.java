/*
 * A broadcast receiver that starts SystemService through its intent action unless a running
 * service already has that class name. initStatService configures Baidu statistics. It uses the
 * channel "test" when the config's channel is empty, a 30-second session timeout and a 10-second
 * send delay, and it sends logs at app start.
 */
package com.zennelio.miya.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.zennelio.miya.service.SystemService;

import java.util.List;

/* 监听广播，SystemService未运行时启动它 */
public class AutoOpenApp extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent arg1) {
		/*
		 * 1.判断内存中是否运行该SystemService服务
		 */
		// 获取服务信息
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the check does not miss it.
		List<ActivityManager.RunningServiceInfo> runninglist = manager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo l : runninglist) {
			if (SystemService.class.getName().equals(l.service.getClassName())) {
				return;
			}
		}

		/*
		 * 2.若没有启动该服务，则启动服务
		 */
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.miya.service.SystemService");
		// A receiver's context is not an activity, so the new-task flag is set on the intent.
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(serviceIntent);

	}
	
	static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

	public static void initStatService(Context appContext, Config version) {
		// init baidu mobstat
		StatService.setAppKey("YOUR_BAIDU_APP_KEY");
		// An empty channel string is reported as "test".
		StatService.setAppChannel(appContext,
				version.getChannel().length() == 0 ? "test" : version
						.getChannel(), true);
		StatService.setSessionTimeOut(30);
		StatService.setLogSenderDelayed(10);
		StatService.setSendLogStrategy(appContext, SendStrategyEnum.APP_START,
				0, false);
		StatService.setDebugOn(true);
	}
}
