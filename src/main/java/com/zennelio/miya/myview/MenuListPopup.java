package com.zennelio.miya.myview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list-of-labels popup behind the app's menus (ItemMenu, ItemMenuHelper, CommentMenu,
 * DetailPopupMenu, MenuPopup): shows the labels centred over an anchor view and reports the
 * index of the label that was tapped.
 */
abstract class MenuListPopup implements View.OnClickListener {
    private final Context context;
    private final View anchor;
    private final PopupWindow popup;
    private final ItemsAdapter adapter = new ItemsAdapter();
    private List<String> items = new ArrayList<String>();

    MenuListPopup(View anchor, Context context) {
        this.anchor = anchor;
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.menu_popup, null);
        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // A tap outside the list closes the menu.
        contentView.setOnClickListener(this);
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(null);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
    }

    /** Called with the index of the tapped label. */
    protected abstract void onItemSelected(int index);

    /** Shows the given labels; an empty or null list shows nothing. */
    protected final boolean showList(List<String> labels) {
        items = labels == null ? new ArrayList<String>() : labels;
        adapter.notifyDataSetChanged();
        // An anchor that has left the screen (a recycled row) is replaced by the activity's window.
        View parent = anchor;
        if (parent.getWindowToken() == null && context instanceof Activity) {
            parent = ((Activity) context).getWindow().getDecorView();
        }
        if (items.isEmpty() || parent.getWindowToken() == null) {
            return false;
        }
        if (!popup.isShowing()) {
            popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
        return true;
    }

    public boolean hidden() {
        if (popup.isShowing()) {
            popup.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        hidden();
    }

    private final class ItemsAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.menu_popup_item, null);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            nameView.setText(items.get(position));
            nameView.setTag(Integer.valueOf(position));
            nameView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            onItemSelected((Integer) v.getTag());
        }
    }
}
