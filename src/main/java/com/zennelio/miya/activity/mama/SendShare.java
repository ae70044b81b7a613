/*
 * Packs shared content into a chat message and opens the phone-book screen to pick a recipient.
 * The title, trimmed text, link, picture and share type become the message body as JSON, sent as
 * message type 9 from the stored miyaid.
 */
package com.zennelio.miya.activity.mama;

import android.app.Activity;
import android.content.Intent;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;
import com.zennelio.miya.bean.DataStructure;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.uitls.pojo.JsonUtil;

public class SendShare {
	private Activity mActivity = null;
	private String miyaid;

	public SendShare(Activity mActivity, String miyaid) {
		this.mActivity = mActivity;
		this.miyaid = miyaid;
	}

	public void sendshareMsg(String title, String msg, String linkUrl,
			String pic, int type) {
		DataStructure msgData = new DataStructure();
		msgData.title = title;
		// msg must be non-null, since trim is called on it.
		msgData.content = msg.trim();
		msgData.url = linkUrl;
		msgData.pic = pic;
		msgData.type = type;
		SendMsg m = new SendMsg();
		m.text = JsonUtil.toJson(msgData);
		m.type = 9;
		m.fromid = miyaid;

		Intent intent = new Intent(mActivity, PhoneBookActivity.class);
		intent.putExtra("msg", m);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

}
