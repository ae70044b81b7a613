/*
 * Binds a list of Grouphome entries to recommend_group_item rows through a ViewHolder cached in
 * each row's tag. Pictures load through Universal Image Loader with user_pic as the loading and
 * failure placeholder. The area line shows only when the public isNearby flag is set and the group
 * has a non-empty area. getView reads isNearby on each bind, so a change takes effect only on rows
 * bound afterwards, for example after notifyDataSetChanged.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Grouphome;

import java.util.ArrayList;

/**
 * Group list rows: picture, name, signature and members over capacity. Nearby lists
 * ({@link #isNearby}) also show each group's area.
 */
public class GroupListAdapter extends BaseAdapter {
    /**
     * The same list object the caller passed in; getCount and getView read it on every call, so
     * callers change it and then notify the adapter.
     */
    private final Activity activity;
    private final ArrayList<Grouphome> groups;
    /**
     * Shared by every row: user_pic shows while loading and on failure, and loaded images are
     * cached in memory and on disk.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.user_pic).showImageOnFail(R.drawable.user_pic)
            .cacheInMemory(true).cacheOnDisk(true).build();
    /** Set for lists of groups near the user: rows then show the group's area. */
    public boolean isNearby;

    public GroupListAdapter(Activity activity, ArrayList<Grouphome> groups, int type) {
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getItem and getView are never asked for a position.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its views are looked up once; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.recommend_group_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tuijianqunname_id);
            holder.signature = (TextView) convertView.findViewById(R.id.tuijian_usercontent_id);
            holder.members = (TextView) convertView.findViewById(R.id.tuijian_usernum_id);
            holder.pic = (ImageView) convertView.findViewById(R.id.tuijian_user_pic);
            holder.city = (TextView) convertView.findViewById(R.id.group_city_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Grouphome group = groups.get(position);
        holder.name.setText(group.getGroupname());
        holder.signature.setText(group.getSignature());
        // Shown as members over capacity, e.g. 12 and 200 give "12/200".
        holder.members.setText(group.getMembers() + "/" + group.getTotalmembers());
        // Both conditions are required: a nearby list still hides the line for a group with a null
        // or empty area.
        if (isNearby && !TextUtils.isEmpty(group.area)) {
            holder.city.setVisibility(View.VISIBLE);
            holder.city.setText(group.area);
        } else {
            // GONE is set explicitly because a recycled row may have shown an area for an earlier
            // group.
            holder.city.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(group.getPic(), holder.pic, options);
        return convertView;
    }

    private static final class ViewHolder {
        TextView name;
        TextView signature;
        TextView members;
        ImageView pic;
        TextView city;
    }
}
