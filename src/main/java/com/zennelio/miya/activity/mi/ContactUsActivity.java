/*
 * Contact screen where the back arrow closes with a slide animation and tapping the contact text
 * opens ChatDetailActivity with a fixed helper account.
 */
package com.zennelio.miya.activity.mi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Friends;

public class ContactUsActivity extends CommonActivity {
	
	@ViewInject(R.id.jiantou)
	private ImageView back;
	
	@ViewInject(R.id.contact_miya)
	private TextView contactmiya;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactus);
		ViewUtils.inject(this);
		// The back arrow gets its listener by hand, while the contact text is bound through the
		// OnClick annotation that ViewUtils.inject processes.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactUsActivity.this.finish();
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_right_out);
			}
		});

	
	}

	@OnClick(R.id.contact_miya)
	public void toChat(View view) {
		// The chat partner is built locally from fixed values, with id, nickname, picture and an
		// unread count of "0", and is not loaded from the server.
		Friends client = new Friends();
		client.miyaid = "729900403903";
		client.count = "0";
		client.nickname = "miya助手";
		client.flag = "yes";
		client.action = "msg";
		client.pic = "http://web.shop.example/Tpl/Public/source/userpic/729900403903/1407223772.jpg";
		Intent intent = new Intent(getApplicationContext(),
				ChatDetailActivity.class);
		intent.putExtra("targetClassName", ContactUsActivity.class.getName());
		intent.putExtra("friend", client);
		intent.putExtra("action", "msg");
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
		// Finishing after the launch means leaving the chat does not return to this screen.
		finish();
	}
}
