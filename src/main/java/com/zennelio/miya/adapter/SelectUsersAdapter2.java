/*
 * List adapter for users that can be followed, showing nickname, signature, pregnancy week or
 * birth, avatar, badge and a follow button. The current user is read from the user database once,
 * in the constructor. Each bind builds a parameter map from that user's miyaid and the row user's
 * miyaid and attaches a FollowClickListener2. That listener calls back through callback and writes
 * selectedPosition.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.SelectUsers;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.helper.BadgeHelper;
import com.zennelio.miya.service2.UserApi;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class SelectUsersAdapter2 extends BaseAdapter {

	ArrayList<SelectUsers> users;
	Users currentUser;
	ListView listView;
	UserApi callback;
	/**
	 * Index of the last row whose follow button was clicked; -1 until any click.
	 */
	public int selectedPosition = -1;
	public Context context;
	private ImageUtils imageHelper;

	public SelectUsersAdapter2(Activity activity, ArrayList<SelectUsers> users, ListView list,
			UserApi callback) {
		this.context = activity;
		ApplicationUtil app = (ApplicationUtil) activity.getApplication();
		this.imageHelper = app.getCacheHelper();
		this.users = users;
		this.listView = list;
		this.callback = callback;
		currentUser = app.getDBManager(UserDBManager.class).getUser();
	}

	@Override
	public final int getCount() {
		// users must not be null; there is no empty fallback here.
		return users.size();
	}

	@Override
	public final Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		SelectViewHolder selectUsersHolder;

		// A recycled view is reused only when it is a LinearLayout, whose tag is then cast to
		// SelectViewHolder; any other view is dropped and a fresh row is inflated.
		if ((convertView == null) || ((convertView instanceof LinearLayout == false))) {
			selectUsersHolder = new SelectViewHolder();
			convertView = View.inflate(context, R.layout.select_item, null);
			selectUsersHolder.nicknameView = (TextView) convertView.findViewById(R.id.tv_lama_id);
			selectUsersHolder.avatar = (ImageView) convertView.findViewById(R.id.image_head_id);
			selectUsersHolder.signatureView = (TextView) convertView.findViewById(R.id.ex_rensu_id);
			selectUsersHolder.weekView = (TextView) convertView.findViewById(R.id.ex_yunzhou_id);
			selectUsersHolder.followView = (TextView) convertView.findViewById(R.id.tv_guanzhu);
			selectUsersHolder.badgeView = (TextView) convertView.findViewById(R.id.touxian);
			convertView.setTag(selectUsersHolder);
		} else {
			selectUsersHolder = (SelectViewHolder) convertView.getTag();
		}

		selectUsersHolder.nicknameView.setText(users.get(position).getNickname());
		// Only the literal text "null" hides the signature; a Java null still shows the view and
		// is passed to setText.
		if (!"null".equals(users.get(position).getSignature())) {
			selectUsersHolder.signatureView.setVisibility(View.VISIBLE);
			selectUsersHolder.signatureView.setText(users.get(position).getSignature());
		} else{
			selectUsersHolder.signatureView.setVisibility(View.GONE);
		}
		int week = users.get(position).getWeek();
		// Below 0 hides the label, 0 to 40 shows the week count, and 41 or more shows the born
		// text. For example, 12 gives "已怀孕12周" and 41 gives "宝宝已出生".
		if (week < 0) {
			selectUsersHolder.weekView.setVisibility(View.GONE);
		} else if (week < 41) {
			selectUsersHolder.weekView.setVisibility(View.VISIBLE);
			selectUsersHolder.weekView.setText("已怀孕" + String.valueOf(week) + "周");
		} else {
			selectUsersHolder.weekView.setVisibility(View.VISIBLE);
			selectUsersHolder.weekView.setText("宝宝已出生");
		}
		// The default picture is set first, so a recycled row shows it rather than the previous
		// user's avatar until display sets a new image.
		selectUsersHolder.avatar.setImageResource(R.drawable.user_pic);
		String pic = users.get(position).getPic();
		imageHelper.getBitmapUtils().display(selectUsersHolder.avatar, pic, imageHelper.getDisplayConfig());
		// Button text and colour follow isFriend, the same test FollowClickListener2 uses to
		// choose between unfollow and follow.
		if (users.get(position).isFriend()) {
			selectUsersHolder.followView.setText("已关注");
			selectUsersHolder.followView.setTextColor(Color.RED);
		} else {
			selectUsersHolder.followView.setText("+关注");
			selectUsersHolder.followView.setTextColor(Color.rgb(0x82, 0xce, 0x16));
		}
		if (users.get(position).titles != null) {
			selectUsersHolder.badgeView.setVisibility(View.VISIBLE);
			BadgeHelper.showBadge(selectUsersHolder.badgeView, users.get(position).titles.chat);
		} else {
			selectUsersHolder.badgeView.setVisibility(View.GONE);
		}
		TextView followView = selectUsersHolder.followView;
		// A new map and listener are made on every bind and replace the recycled view's old
		// listener, so a click targets the user now shown at this position.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("miyaid", currentUser.getMiyaid());
		params.put("miyaidr", users.get(position).getMiyaid());
		followView.setOnClickListener(new FollowClickListener2(this, position, params));
		return convertView;
	}

	static final class SelectViewHolder {
		TextView nicknameView;
		ImageView avatar;
		TextView signatureView;
		TextView weekView;
		TextView followView;
		TextView badgeView;
	}

}
