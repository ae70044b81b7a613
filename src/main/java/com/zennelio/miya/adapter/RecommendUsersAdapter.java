/*
 * List adapter that shows recommended users, each row with nickname, signature, fan count, avatar,
 * optional badge and baby birth date. Rows are recycled through a view holder stored in the row's
 * tag. Avatars load through the image helper taken from the application's cache helper.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.RecommendUsers;
import com.zennelio.miya.helper.BadgeHelper;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

import java.util.ArrayList;

/**
 * 推荐用户
 * 
 */
public final class RecommendUsersAdapter extends BaseAdapter {

	private ArrayList<RecommendUsers> users;
	private Activity activity;
	private ImageUtils imageHelper;
	/**
	 * Shared field overwritten on every getView call; it is only meaningful inside that call.
	 */
	RecommendViewHolder holder = null;

	public RecommendUsersAdapter(Activity activity, ArrayList<RecommendUsers> users) {
		this.activity = activity;
		this.users = users;
		// The activity's Application must be an ApplicationUtil, or this cast throws.
		ApplicationUtil app = (ApplicationUtil) activity.getApplication();
		imageHelper = app.getCacheHelper();
	}

	@Override
	public final int getCount() {
		// A null list counts as empty, though getItem and getView still expect a non-null list.
		return users == null ? 0 : users.size();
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
		if (convertView == null) {
			holder = new RecommendViewHolder();
			convertView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tuijianuser_item,
					null);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tuijianqunname_id);
			holder.signatureView = (TextView) convertView.findViewById(R.id.tuijian_usercontent_id);
			holder.fansNumView = (TextView) convertView.findViewById(R.id.userfansnum);
			holder.titleView = (TextView) convertView.findViewById(R.id.touxian);
			holder.birthView = (TextView) convertView.findViewById(R.id.useryunzhou);
			holder.picView = (ImageView) convertView.findViewById(R.id.tuijian_user_pic);
			convertView.setTag(holder);
		} else {
			holder = (RecommendViewHolder) convertView.getTag();
		}
		RecommendUsers user = users.get(position);
		holder.nicknameView.setText(user.nickname);
		// Only the literal text "null" counts as a missing signature and shows the placeholder; a
		// Java null passes this check and goes to setText.
		if (!"null".equals(user.signature)) {
			holder.signatureView.setText(user.signature);
		} else {
			holder.signatureView.setText("暂无签名");
		}
		imageHelper.getBitmapUtils().display(holder.picView, user.pic, imageHelper.getDisplayConfig());
		holder.fansNumView.setText("粉丝：" + user.fans);

		// 设置勋章
		if (user.titles != null) {
			holder.titleView.setVisibility(View.VISIBLE);
			BadgeHelper.showBadge(holder.titleView, user.titles.chat);
		} else {
			// Hiding the view here keeps a recycled row from still showing the previous user's
			// badge.
			holder.titleView.setVisibility(View.GONE);
		}
		// 设置生日
		if (user.birth != null) {
			holder.birthView.setText(user.birth);
		} else {
			holder.birthView.setText("未设置宝宝出生日期");
		}
		return convertView;
	}

	final class RecommendViewHolder {
		TextView nicknameView;
		TextView signatureView;
		TextView fansNumView;
		TextView titleView;
		TextView birthView;
		ImageView picView;
	}

}
