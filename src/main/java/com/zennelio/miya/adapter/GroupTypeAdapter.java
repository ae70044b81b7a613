/*
 * Shows GroupInfo categories in a grid. Each cell is inflated from grouptype_gridview_item, and
 * its type_name text is set to the category name. A null list yields zero cells.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.GroupInfo;

import java.util.ArrayList;

/** Grid of group categories, one name per cell. */
public class GroupTypeAdapter extends BaseAdapter {
    private final ArrayList<GroupInfo> types;
    private final Activity activity;

    public GroupTypeAdapter(ArrayList<GroupInfo> types, Activity activity) {
        this.types = types;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return types == null ? 0 : types.size();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and the name is set on every bind so a cell never keeps an
        // earlier category's text.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.grouptype_gridview_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.type_name)).setText(types.get(position).getGtypename());
        return convertView;
    }
}
