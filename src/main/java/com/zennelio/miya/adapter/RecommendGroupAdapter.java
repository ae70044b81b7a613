/*
 * List adapter for recommended groups that can grow by appended pages. addGroups records the size
 * before appending as oldCount, and getView uses it to mark the boundary. The last old row, only
 * when there were at least five, shows a "more" layout linking to the full list through
 * MoreGroupsClickListener. The first appended row shows the near-group header. Rows reuse
 * convertView through ViewHolder and load each group's picture through the shared BitmapUtils.
 * setLocation supplies the coordinates that the "more" link passes on.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

import java.util.ArrayList;

/**
 * 推荐圈
 */
public final class RecommendGroupAdapter extends BaseAdapter {

	/** 所属淘圈的数据 */
	private ArrayList<Grouphome> groups = new ArrayList<Grouphome>();

	public BitmapUtils bitmapUtils;

	private DefaultBitmapLoadCallBack<ImageView> loadCallback;

	Context context;

	/**
	 * 0 shows the long divider and 1 the short one; it starts at 0 and no method in this class
	 * changes it.
	 */
	private int lineMode;

	Activity activity;

	// 旧有数据的长度
	private int oldCount = 0;
	
	/**
	 * Null until setLocation is called; MoreGroupsClickListener passes them on as extras.
	 */
	Double longitude;
	Double latitude;

	public RecommendGroupAdapter(Activity activity,
			ArrayList<Grouphome> belongGroupLs) {
		this.context = activity.getApplicationContext();
		this.activity = activity;

		// The caller's list is kept, not copied, so addGroups also appends to the caller's list.
		this.groups = belongGroupLs;
		ImageUtils imageUtils = ((ApplicationUtil) activity.getApplicationContext()).getCacheHelper();
		this.bitmapUtils = imageUtils.getBitmapUtils();
		this.loadCallback = imageUtils.getLoadCallback();

		// 默认长线
		lineMode = 0;
	}

	public void setLocation(Double longitude, Double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	// 更多推荐圈
	public ArrayList<Grouphome> addGroups(ArrayList<Grouphome> addGroups) {
		// oldCount is updated even when the new page is null or empty. For example, 8 rows plus an
		// empty page give oldCount 8, so row 7 shows the more layout and no row 8 exists for the
		// near header.
		oldCount = groups.size();
		if (addGroups != null && addGroups.size() > 0) {
			// 添加进原始数
			groups.addAll(addGroups);
		}
		return groups;
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup arg2) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(
					R.layout.recommend_group_item, null);

			holder.nameView = (TextView) v.findViewById(R.id.tuijianqunname_id);
			holder.contentView = (TextView) v
					.findViewById(R.id.tuijian_usercontent_id);
			holder.memberCountView = (TextView) v
					.findViewById(R.id.tuijian_usernum_id);
			holder.headImage = (ImageView) v.findViewById(R.id.tuijian_user_pic);
			holder.cityView = (TextView) v.findViewById(R.id.group_city_text);

			holder.shortLine = v.findViewById(R.id.short_line);
			holder.longLine = v.findViewById(R.id.long_line);

			holder.nearLayout = (LinearLayout) v.findViewById(R.id.near_group_layout);
			holder.moreLayout = (LinearLayout) v.findViewById(R.id.more_layout);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Resetting to the placeholder first keeps a recycled row from showing the previous
		// group's picture until the new one loads.
		holder.headImage.setImageResource(R.drawable.user_pic);
		Grouphome group = groups.get(position);
		holder.nameView.setText(group.getGroupname());
		if(!TextUtils.isEmpty(group.area)){
			holder.cityView.setVisibility(View.VISIBLE);
			// Areas of five or more characters are cut to four plus "...", so "ABCDEF" shows
			// "ABCD..."; a four-character area shows in full.
			if(group.area.length() >= 5){
				holder.cityView.setText(group.area.substring(0, 4) + "...");
			}else{
				holder.cityView.setText(group.area);
			}
		}else{
			holder.cityView.setVisibility(View.GONE);
		}
		
		holder.memberCountView.setText(group.getMembers() + "/"
				+ group.getTotalmembers());
		holder.contentView.setText(group.getSignature());

		// 根据item下标 取相应的数据传递
		bitmapUtils.display(holder.headImage, group.getPic(), loadCallback);

		if (lineMode == 0) {
			holder.longLine.setVisibility(View.VISIBLE);
			holder.shortLine.setVisibility(View.GONE);
		} else if (1 == lineMode) {
			holder.shortLine.setVisibility(View.VISIBLE);
			holder.longLine.setVisibility(View.GONE);
		}

		// With 10 old groups, row 9 gets the more layout; with 4 old groups none does, and before
		// any addGroups call oldCount is 0, so no row does.
		if (oldCount >= 5 && oldCount == position + 1) {

			holder.moreLayout.setVisibility(View.VISIBLE);
			holder.moreLayout.setOnClickListener(new MoreGroupsClickListener(this));

		} else {
			holder.moreLayout.setVisibility(View.GONE);
		}

		// After a page is appended to 10 old groups, row 10, the first new one, shows the near
		// header; it shows on no row while oldCount is 0.
		if (oldCount != 0 && oldCount == position) {
			holder.nearLayout.setVisibility(View.VISIBLE);
		} else {
			holder.nearLayout.setVisibility(View.GONE);
		}
		return v;
	}

	final class ViewHolder {
		TextView nameView;
		TextView memberCountView;
		TextView contentView;
		TextView cityView;
		ImageView headImage;
		View shortLine;
		View longLine;
		LinearLayout nearLayout;
		LinearLayout moreLayout;
	}
}
