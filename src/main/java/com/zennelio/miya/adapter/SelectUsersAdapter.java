/*
 * Multi-select list of users with a check box on each row. The constructor clears every user's
 * check flag and reads the current user from UserDBManager. setSelection toggles one user from a
 * raw ListView position and keeps selectedIds, a list of miyaid values, in step with the flags.
 * clearSelection unchecks everyone and empties that list. getView only mirrors each user's flag in
 * its check box, so a toggle shows once the list redraws.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.SelectUsers;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.helper.BadgeHelper;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

import java.util.ArrayList;

public final class SelectUsersAdapter extends BaseAdapter {
	private ImageUtils bitmapHelper;
	public Context context;
	ArrayList<SelectUsers> users;
	ListView listView;
	Users currentUser;
	public SelectUsersAdapter(Activity context, ArrayList<SelectUsers> users, ListView listView) {
		this.bitmapHelper = ((ApplicationUtil) context.getApplication()).getCacheHelper();
		this.context = context;
		this.users = users;
		this.listView = listView;
		UserDBManager usersManager = ((ApplicationUtil) context.getApplication()).getDBManager(UserDBManager.class);
		this.currentUser = usersManager.getUser();
		
		// Clearing the flags drops any selection carried in the passed list, which matches
		// selectedIds starting empty.
		for (int i = 0; i < users.size(); i++) {
			users.get(i).setCheckflag(false);
		}
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Index into users, not list position, of the last toggled user, whether it was checked or
	 * unchecked; -1 before any toggle, and clearSelection leaves it unchanged.
	 */
	public int checkedPosition = -1;
	public ArrayList<String> selectedIds = new ArrayList<String>();

	/**
	 * Toggles the user on the tapped list row (header rows counted in position) and keeps
	 * selectedIds in step with the check flags.
	 */
	public void setSelection(int position) {
		// With one header, a tap at list position 3 toggles users.get(2); taps on header or footer
		// positions return without any change.
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= users.size()) {
			return;
		}
		SelectUsers user = users.get(index);
		user.setCheckflag(!user.isCheckflag());
		checkedPosition = index;
		if (user.isCheckflag()) {
			// The contains check keeps each id in selectedIds at most once.
			if (!selectedIds.contains(user.getMiyaid())) {
				selectedIds.add(user.getMiyaid());
			}
		} else {
			// remove(Object) drops the first string equal to this user's miyaid.
			selectedIds.remove(user.getMiyaid());
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView != null){
			holder = (ViewHolder) convertView.getTag();
		}else {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.addgroupuser_item, null);
			holder.nameView=(TextView)convertView.findViewById(R.id.tv_lama_id);
			holder.imageHead=(ImageView)convertView.findViewById(R.id.image_head_id);
			holder.signatureView=(TextView)convertView.findViewById(R.id.ex_rensu_id);
			holder.cb =(CheckBox) convertView.findViewById(R.id.item_checkox);
			holder.layoutAge = (RelativeLayout) convertView.findViewById(R.id.rel_age_id);
			holder.titleView = (TextView) convertView.findViewById(R.id.touxian);
			convertView.setTag(holder);
			convertView.setTag(holder);
		}
		holder.nameView.setText(users.get(position).getNickname());
		String sign = users.get(position).getSignature();
		// Only the text "null" and the empty string hide the signature line.
		if(!"null".equals(sign) && !"".equals(sign)){
			holder.signatureView.setVisibility(View.VISIBLE);
			holder.signatureView.setText(users.get(position).getSignature());
		}else{
			holder.signatureView.setVisibility(View.GONE);
		}
		bitmapHelper.getBitmapUtils().display(
				holder.imageHead,
				users.get(position).getPic(),
				bitmapHelper.getLoadCallback());

		// The box is set on every draw because a recycled row would otherwise keep the previous
		// user's check state.
		if(users.get(position).isCheckflag() == false){
			holder.cb.setChecked(false);
		}else if(users.get(position).isCheckflag() == true){
			holder.cb.setChecked(true);
		}
		if(users.get(position).titles != null){
			holder.titleView.setVisibility(View.VISIBLE);
			// titles.chat must hold whole-number text; Integer.valueOf throws otherwise.
			BadgeHelper.showBadge(holder.titleView, Integer.valueOf(users.get(position).titles.chat));
		}else{
			holder.titleView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	public static final class ViewHolder{
		TextView nameView;
		TextView titleView;
		RelativeLayout layoutAge;
		ImageView imageHead;
		TextView signatureView;
		public CheckBox cb;
	}

	public void clearSelection() {
		for (int i = 0; i < users.size(); i++) {
			users.get(i).setCheckflag(false);
		}
		selectedIds.clear();
	}
}
