/*
 * Receives follow and unfollow results on the main thread and applies them to SameCityAndWeek's
 * list. For either message, a reply of "1" sets or clears the friend flag of the user at the
 * adapter's selectedPosition, redraws the list, sets the application's isFirstRun flag and
 * broadcasts "friends_refresh". Any other reply shows a slow-network toast.
 */
package com.zennelio.miya.activity.commbook;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zennelio.miya.bean.SelectUsers;

class SameCityHandler extends Handler {
	final SameCityAndWeek activity;

	SameCityHandler(SameCityAndWeek activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// 加关注返回结果
		case 10081:
			activity.focusUser = (String) msg.obj;
			if ("1".equals(activity.focusUser)) {
				// Relies on selectedPosition still naming the tapped row when the reply arrives.
				SelectUsers selectuser = activity.findAllUsers.get(activity.selectadapter.selectedPosition);
				selectuser.setFriend(true);
				activity.selectadapter.notifyDataSetChanged();
				activity.getMyApplication().isFirstRun = true;
				activity.sendBroadcast(new Intent("friends_refresh"));
			} else {
				Toast.makeText(activity.getApplicationContext(), "网络访问较慢", Toast.LENGTH_SHORT).show();
			}
			break;
		// 删除关注
		case 10082:
			activity.delFocusUser = (String) msg.obj;
			if ("1".equals(activity.delFocusUser)) {
				SelectUsers selectuser = activity.findAllUsers.get(activity.selectadapter.selectedPosition);
				selectuser.setFriend(false);
				activity.selectadapter.notifyDataSetChanged();
				activity.getMyApplication().isFirstRun = true;
				activity.sendBroadcast(new Intent("friends_refresh"));
			} else {
				Toast.makeText(activity.getApplicationContext(), "网络访问较慢", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

}
