/*
 * Shows help questions in a list, one my_help_item row per Helps entry with its question and
 * creation time. A null list counts as empty. Rows are reused through a HelpViewHolder kept in the
 * view tag. Binding errors are caught and printed, so a bad entry leaves the row's views as they
 * were.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Helps;

import java.util.ArrayList;

/**
 * @description 帮助问题adapter
 */
public final class HelpsAdapter extends BaseAdapter {
	private ArrayList<Helps> helps;
	private LayoutInflater inflater;
	private Context context = null;

	public HelpsAdapter(Context context, ArrayList<Helps> helps) {
		this.context = context;
		this.helps = helps;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		// A null list yields zero rows, so getView is never asked for an item.
		return helps != null ? helps.size() : 0;
	}

	@Override
	public final Object getItem(int position) {
		return helps != null ? helps.get(position) : 0;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		HelpViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_help_item, parent,
					false);
			holder = new HelpViewHolder();
			holder.questionText = (TextView) convertView
					.findViewById(R.id.question_text);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.create_time);
			convertView.setTag(holder);
		} else {
			// A recycled view already carries its HelpViewHolder from the branch above.
			holder = (HelpViewHolder) convertView.getTag();
		}

		try {
			Helps message = helps.get(position);
			// An empty question clears the view's existing text.
			if (!TextUtils.isEmpty(message.question)) {
				holder.questionText.setText(message.question);
			} else {
				holder.questionText.setText("");
			}
			// createTime is shown in its plain string form, without any date formatting.
			holder.timeText.setText("" + message.createTime);
		} catch (Exception e) {
			// A failure is only logged; the row keeps whatever text it had, possibly from an
			// earlier item.
			e.printStackTrace();
		}
		return convertView;
	}

	final class HelpViewHolder {
		TextView questionText; // 问题
		TextView timeText; // 发表时间

	}

}
