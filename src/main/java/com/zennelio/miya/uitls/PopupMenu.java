/*
 * Full-screen popup list of menu entries, shown over a ListView anchor. A MenuCallback supplies
 * the entries on every show and an optional title through getTitle(-1). It also receives taps as
 * onMenuClick(position, menuId). The adapter draws each entry, tags its name view with its
 * position and gives every row the same click listener. That listener reads the tag back together
 * with the menuId stored by the last show call. Tapping the content view outside an entry closes
 * the popup.
 */
package com.zennelio.miya.uitls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

import java.util.ArrayList;
import java.util.List;

public final class PopupMenu implements View.OnClickListener {
	private ListView anchor;
	private MenuCallback callback;
	private PopupMenu.MenuAdapter adapter;
	private List<String> menus;
	private ListView menuList;
	private TextView titleView;
	private PopupWindow popup;
	private int menuId;
	private PopupMenu.MenuItemClickListener itemClickListener = new PopupMenu.MenuItemClickListener();

	public PopupMenu(ListView anchor, PopupMenu.MenuCallback callback) {
		this.anchor = anchor;
		this.callback = callback;
		this.adapter = new PopupMenu.MenuAdapter();
		View contentView = LinearLayout.inflate(anchor.getContext(), R.layout.menu_popup, null);
		menuList = ((ListView) contentView.findViewById(R.id.listView));
		menus = new ArrayList();

		// The title and its divider line are made visible only when the callback returns a
		// non-null title for -1; otherwise the layout's default visibility is kept.
		String title = this.callback.getTitle(-1);
		if (title != null) {
			titleView = ((TextView) contentView.findViewById(R.id.title));
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.title_line).setVisibility(View.VISIBLE);
		}
		menuList.setAdapter(adapter);
		// Taps on the background of the content view land here and dismiss the popup; taps on
		// entry names go to itemClickListener instead.
		contentView.setOnClickListener(this);

		// Width and height -1 are MATCH_PARENT, so the content view covers the whole window.
		popup = new PopupWindow(contentView, -1, -1, true);
		popup.setBackgroundDrawable(null);
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		popup.setFocusable(false);
	}

	public final boolean show(int menuId) {
		this.menuId = menuId;
		// The entries are re-read from the callback on each show, so the menu can change between
		// shows; menuId is what later item taps report.
		menus = callback.getMenus();
		if (popup != null) {
			popup.showAtLocation(this.anchor, 17, 0, 0);
			return true;
		}
		return false;
	}

	public final boolean hidden() {
		if ((popup != null) && (popup.isShowing())) {
			popup.dismiss();
			return true;
		}
		return false;
	}

	public final void onClick(View view) {
		if (this.popup.isShowing())
			this.popup.dismiss();
	}

	private final class MenuItemClickListener implements
			View.OnClickListener {
		private MenuItemClickListener() {
		}

		/**
		 * The tag is the row position set in getView, so the callback gets (position, menuId),
		 * e.g. the third entry of menu 4 gives (2, 4).
		 */
		public final void onClick(View view) {
			PopupMenu.this.callback.onMenuClick(
					(Integer) view.getTag(), menuId);
		}
	}

	private final class MenuAdapter extends BaseAdapter {
		private MenuAdapter() {
		}

		public final int getCount() {
			return PopupMenu.this.menus.size();
		}

		public final Object getItem(int position) {
			return menus.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(anchor.getContext()).inflate(R.layout.menu_popup_item, null);
			}
			
			TextView nameView = (TextView) convertView
					.findViewById(R.id.name);
			nameView.setText(menus.get(position));
			// The tag is rewritten on each bind because recycled rows carry the tag of their
			// previous position.
			nameView.setTag(Integer.valueOf(position));
			nameView.setOnClickListener(PopupMenu.this.itemClickListener);
			return convertView;
		}
	}

	public static abstract interface MenuCallback {
		public abstract List<String> getMenus();

		public abstract String getTitle(int paramInt);

		public abstract void onMenuClick(int paramInt1, int paramInt2);
	}
}
