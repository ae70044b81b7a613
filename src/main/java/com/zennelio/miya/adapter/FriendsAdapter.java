/*
 * Fills a ListView of friends in which an entry with a one-character nickname and a null miyaid is
 * an index header: it is disabled and drawn from the index layout instead of a person row.
 * listType picks the trailing control: 1 shows the follow label, 2 the checkbox, anything else
 * neither. showFollow decides whether that label is a plain status or a tappable
 * FollowClickListener calling the supplied UserApi. Checked state lives in each Friends.checkflag,
 * cleared on construction and by clearChecked.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.helper.BadgeHelper;
import com.zennelio.miya.service2.UserApi;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class FriendsAdapter extends BaseAdapter {
	/**
	 * Position of the last row whose follow label was tapped; FollowClickListener writes it, and
	 * nothing in this class reads it.
	 */
	public int clickedPosition;
	String username;
	private boolean showFollow; // 标记只显示关注按钮还是显示互相关注
	ArrayList<Friends> friends;
	private Context context;
	View indexView;
	TextView indexLabel;
	private int listType;
	/**
	 * Emptied by clearChecked; nothing in this class adds names to it.
	 */
	public ArrayList<String> selectedNames = new ArrayList();
	ListView listView;
	/**
	 * Null through the short constructor; only FollowClickListener uses it, and that listener is
	 * attached only when showFollow is true.
	 */
	UserApi followManager;
	private ImageUtils imageLoader;

	/** A plain friends list: no follow label, no checkbox. */
	public FriendsAdapter(Activity activity, ArrayList<Friends> friends, ListView listView) {
		// listType 0 and showFollow false keep the label and checkbox hidden, and no follow
		// listener is attached, so the null UserApi is never reached.
		this(0, activity, friends, listView, null, false);
	}

	public FriendsAdapter(int listType, Activity activity,
			ArrayList<Friends> friends, ListView listView,
			UserApi followManager, boolean showFollow) {
		this.context = activity;
		this.friends = friends;
		this.showFollow = showFollow;
		this.followManager = followManager;
		this.username = ((ApplicationUtil) activity.getApplication())
				.getConfig().getUsername();
		imageLoader = ((ApplicationUtil) activity.getApplication())
				.getCacheHelper();
		this.listView = listView;
		this.listType = listType;
		// Resets any selection left on the shared Friends objects, so every row starts unchecked.
		for (int i = 0; i < friends.size(); i++) {
			friends.get(i).checkflag = false;
		}
	}

	@Override
	public final int getCount() {
		return friends.size();
	}

	@Override
	public final Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final boolean isEnabled(int position) {
		// Uses the same header test as getView: a one-character nickname and no miyaid.
		if ((friends.get(position).nickname.length() != 1)
				|| (friends.get(position).miyaid != null)) {
			return super.isEnabled(position);
		} else {
			return false;
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		String currentStr = friends.get(position).nickname;
		String previewStr = friends.get(position).miyaid;
		FriendViewHolder viewHolder;
		// Header rows inflate a fresh index view on every call and never reuse convertView; the
		// latest one is also kept in indexView and indexLabel.
		if ((currentStr.length() == 1) && (previewStr == null)) {
			indexView = LayoutInflater.from(context).inflate(R.layout.index,
					null);
			indexLabel = (TextView) indexView.findViewById(R.id.indexTv);
			indexLabel.setText(friends.get(position).nickname);
			convertView = indexView;
		} else {
			// 获取当前视图的viewHolder
			if ((convertView != null) && (convertView instanceof LinearLayout)) {
				viewHolder = (FriendViewHolder) convertView.getTag();
			} else {
				viewHolder = new FriendViewHolder();
				convertView = View.inflate(context, R.layout.connect_item, null);
				viewHolder.nameText = ((TextView) convertView
						.findViewById(R.id.itemTv));
				viewHolder.badgeText = ((TextView) convertView
						.findViewById(R.id.xunzhang));
				viewHolder.followText = ((TextView) convertView
						.findViewById(R.id.tv_guanzhu));
				viewHolder.avatar = ((ImageView) convertView
						.findViewById(R.id.userpic));
				viewHolder.checkBox = ((CheckBox) convertView
						.findViewById(R.id.item_checkox));
				convertView.setTag(viewHolder);
			}
			viewHolder.nameText.setText(friends.get(position).nickname);
			imageLoader.getBitmapUtils()
					.display(viewHolder.avatar, friends.get(position).pic,
							imageLoader.getDisplayConfig());

			// Both controls are hidden first so a recycled row never keeps the previous row's
			// visibility; listType 1 or 2 then turns one back on.
			viewHolder.followText.setVisibility(View.GONE);
			viewHolder.checkBox.setVisibility(View.GONE);
			if (listType == 1) {
				{
					viewHolder.checkBox.setVisibility(View.GONE);
					viewHolder.followText.setVisibility(View.VISIBLE);
				}
			} else {
				if (listType == 2) {
					viewHolder.checkBox.setVisibility(View.VISIBLE);
					viewHolder.followText.setVisibility(View.GONE);
				}
			}
			// Mutual friends read 已互粉 in red; others get the green +关注 follow prompt, which the
			// next block replaces when showFollow is off.
			if (friends.get(position).friend == true) {
				viewHolder.followText.setText("已互粉");
				viewHolder.followText.setTextColor(Color.RED);
			} else {
				viewHolder.followText.setText("+关注");
				viewHolder.followText.setTextColor(Color.rgb(130, 206, 22));
			}
			// With showFollow off, the label is a plain status: non-mutual entries read 已关注, and
			// no click listener is set.
			if (!showFollow) {
				if (friends.get(position).friend == true) {
					viewHolder.followText.setText("已互粉");
					viewHolder.followText.setTextColor(Color.RED);
				} else {
					viewHolder.followText.setText("已关注");
					viewHolder.followText.setTextColor(Color.rgb(130, 206, 22));
				}
			} else {
				TextView followText = viewHolder.followText;

				// A fresh map is built on every bind from the current user name and this row's
				// miyaid, so each listener carries its own parameters.
				HashMap queryParams = new HashMap();
				queryParams.put("miyaid", username);
				queryParams.put("miyaidr", this.friends.get(position).miyaid);
				followText.setOnClickListener(new FollowClickListener(this,
						position, queryParams));
			}
			// 徽章
			if (friends.get(position).titles != null) {
				// BadgeHelper draws titles.chat on the badge field; entries without titles hide
				// the badge so a recycled row shows none.
				viewHolder.badgeText.setVisibility(View.VISIBLE);
				BadgeHelper.showBadge(viewHolder.badgeText,
						Integer.valueOf(friends.get(position).titles.chat));
			} else {
				viewHolder.badgeText.setVisibility(View.GONE);
			}
			// 处理选择框
			if (!friends.get(position).checkflag) {
				// checkflag is applied both ways so a reused checkbox never keeps the previous
				// row's state.
				viewHolder.checkBox.setChecked(false);
			} else {
				viewHolder.checkBox.setChecked(true);
			}

		}
		return convertView;
	}

	/**
	 * Unchecks every entry and empties selectedNames but doesn't refresh the list, so visible
	 * checkboxes change only on the next bind.
	 */
	public final void clearChecked() {
		for (int i = 0; i < this.friends.size(); i++) {
			friends.get(i).checkflag = false;
		}
		this.selectedNames.clear();
	}

	/**
	 * Holds a person row's child views in the row's tag so rebinding skips findViewById.
	 */
	static final class FriendViewHolder {
		// the follow button
		TextView followText;
		// the avatar view
		ImageView avatar;
		// the name field
		TextView nameText;
		// the badge field
		TextView badgeText;

		/**
		 * Selection box, visible only when listType is 2.
		 */
		CheckBox checkBox;
	}
}
