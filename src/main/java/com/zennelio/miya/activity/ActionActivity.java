/*
 * A base activity that registers itself with the application object and reports app-level leave
 * and return events to analytics. Leaving the app starts a one-shot timer of PERIOD. Leaving means
 * a user leave hint, or a tab page pausing when no in-app navigation is pending. If the timer
 * fires, a stop event is sent. When a non-tab page resumes, afterResume cancels the timer and
 * sends a resume event only if more than PERIOD has passed since stopTime. The timer, stopTime and
 * newActivity are static, so every instance shares them, and they are guarded by the class lock.
 */
package com.zennelio.miya.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ActionActivity extends Activity {
	private final String mPageName = "AnalyticsHome";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ApplicationUtil) getApplication()).addActivity(this);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		beforeLeave();
	}

	@Override
	public void startActivity(android.content.Intent intent) {
		if(intent==null){
			return;
		}
		// Marks the pause that follows as in-app navigation, so a tab page's onPause clears the
		// flag instead of treating it as leaving.
		newActivity = true;
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		super.startActivity(intent);
	};

	/**
	 * 获取application
	 * 
	 * @return ApplicationUtil
	 */
	public ApplicationUtil getMyApplication() {
		return (ApplicationUtil) getApplication();
	}

	@Override
	protected void onDestroy() {
		getMyApplication().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPageEnd(mPageName);
			MobclickAgent.onPause(this); /*友盟统计*/
			// On tab pages, a pause right after startActivity or clickTab only resets newActivity;
			// any other pause starts the leave check.
			if (tabPage) {
				if (!newActivity) {
					beforeLeave();
				} else {
					newActivity = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从后台唤醒,进入活动
	@Override
	protected void onResume() {
		super.onResume();
		try {
			MobclickAgent.onPageStart(mPageName); // 统计页面
			MobclickAgent.onResume(this); /*友盟统计*/
			// Tab pages skip afterResume and only clear newActivity.
			if (!tabPage) {
				afterResume(this);
			} else {
				newActivity = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a check only when none is pending, so repeated leave signals keep the first stopTime.
	 */
	void beforeLeave() {
		if (timer == null) {
			synchronized (ActionActivity.class) {
				stopTime = System.currentTimeMillis();
				timer = new Timer("user resume check");
				timer.schedule(new WaitResumeTask(), PERIOD);
			}
		}
	}

	/**
	 * Runs once, PERIOD after leaving. It sends the stop event and clears the timer so a later
	 * leave can start a new check.
	 */
	private class WaitResumeTask extends TimerTask {
		@Override
		public void run() {
			StatService.onEvent(getApplicationContext(), "TYPE_STOP",
					"app_stop", 1);
			synchronized (ActionActivity.class) {
				if (timer != null) {
					timer.cancel();
				}
				timer = null;
			}
		}
	}
	
	static synchronized void clickTab(){
		newActivity = true;
	}
	
	/**
	 * Cancels any pending check. Example: leave at 0 s and return at 40 s, 40000 > 30000, so a
	 * resume event is sent. Return at 10 s instead, and the timer is cancelled and neither event
	 * is sent. Resetting stopTime to 0 means a resume with no prior leave sends nothing.
	 */
	static void afterResume(Context context){
		MobclickAgent.onEvent(context, eventId);
		if (stopTime > 0) {
			synchronized (ActionActivity.class) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if ((System.currentTimeMillis() - stopTime) > PERIOD) {
					StatService.onEvent(context,
							"TYPE_RESUME", "app_resume", 1);
				}
				stopTime = 0;
			}
		}
	}
	
	protected boolean tabPage;
	private static long stopTime = 0;
	private static Timer timer;
	/**
	 * Thirty seconds in milliseconds, used as both the timer delay and the resume threshold.
	 */
	private static final long PERIOD = 30 * 1000;
	private static boolean newActivity;
	private static String eventId = "statisevent";

}
