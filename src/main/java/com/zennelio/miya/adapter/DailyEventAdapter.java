/*
 * Each list item is a map for one day. getView sets the day label from "day" and rebuilds the
 * inner LinearLayout with one inflated view per MiyaEvent in "dayList". Each event view shows the
 * description, the formatted time and the picture, and opens WebActivity for that event. Event
 * views are built anew on every bind, not reused.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.uitls.DateUtil;

import java.util.List;
import java.util.Map;

/**
 * The daily paper, one row per day: the day ("day") over that day's events ("dayList"). A tapped
 * event opens its page.
 */
public class DailyEventAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<Map<String, Object>> listData;
    /**
     * Memory and disk caching spare a reload of event pictures when rows are rebuilt.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_default).showImageOnFail(R.drawable.img_default)
            .cacheInMemory(true).cacheOnDisk(true).build();

    public DailyEventAdapter(Activity activity, List<Map<String, Object>> listData) {
        this.activity = activity;
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_my_miyaevent_list, parent, false);
        }
        Map<String, Object> day = listData.get(position);
        TextView dayView = (TextView) convertView.findViewById(R.id.event_title);
        Object dayText = day.get("day");
        // toString accepts any value type; a missing day shows as empty.
        dayView.setText(dayText == null ? "" : dayText.toString());
        LinearLayout events = (LinearLayout) convertView.findViewById(R.id.lin);
        // A reused row still holds the previous day's events; without clearing, events would pile
        // up.
        events.removeAllViews();
        // Every element must be a MiyaEvent, or the cast at each addView throws
        // ClassCastException.
        List<?> dayList = (List<?>) day.get("dayList");
        if (dayList != null) {
            for (Object item : dayList) {
                events.addView(eventView((MiyaEvent) item, events));
            }
        }
        return convertView;
    }

    private View eventView(final MiyaEvent event, ViewGroup parent) {
        // Inflated with attach set to false because the caller adds the view. The time is a string
        // parsed with Long.valueOf before formatting, so a non-numeric value throws
        // NumberFormatException, while null shows as empty.
        View view = LayoutInflater.from(activity).inflate(R.layout.miyaevent_item, parent, false);
        ((TextView) view.findViewById(R.id.event_name)).setText(event.desc);
        ((TextView) view.findViewById(R.id.event_time)).setText(
                event.time == null ? "" : DateUtil.formatTime(Long.valueOf(event.time)));
        ImageLoader.getInstance().displayImage(event.pic, (ImageView) view.findViewById(R.id.event_image), options);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebActivity.class);
                // The event's desc goes under "share_title" and its title under "title".
                intent.putExtra("image", event.pic);
                intent.putExtra("title", event.title);
                intent.putExtra("share_title", event.desc);
                intent.putExtra("url", event.url);
                // The name of whatever activity hosts the adapter, not a fixed class.
                intent.putExtra("targetClassName", activity.getClass().getName());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
        return view;
    }
}
