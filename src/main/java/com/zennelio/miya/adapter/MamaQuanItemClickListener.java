/*
 * Opens MumDetailsActivity for one MamaQuanAdapter entry, after the adapter's one-second click
 * debounce. The intent carries the entry, its list position, the type "person" and
 * MamaQuanActivity's class name as targetClassName. The push-right-in/push-left-out animation is
 * both registered with ActivityAnimUtil and applied to this transition.
 */
package com.zennelio.miya.adapter;

import android.content.Intent;
import android.view.View;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.MumDetailsActivity;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.uitls.ActivityAnimUtil;

final class MamaQuanItemClickListener implements View.OnClickListener {
	final MamaQuanAdapter adapter;
	final MamaQuanDetail detail;
	final int position;

	MamaQuanItemClickListener(MamaQuanAdapter adapter,
			MamaQuanDetail detail, int position) {
		this.adapter = adapter;
		this.detail = detail;
		this.position = position;
	}

	@Override
	public final void onClick(View paramView) {
		// A tap within 1000 ms of the last accepted tap on this adapter is ignored, so a double
		// tap can't start two detail screens.
		if (System.currentTimeMillis() - adapter.lastClickTime <= 1000L)
			return;
		adapter.lastClickTime = System.currentTimeMillis();
		Intent localIntent = new Intent(adapter.activity,
				MumDetailsActivity.class);
		localIntent.putExtra("targetClassName", MamaQuanActivity.class.getName());
		localIntent.putExtra("mamaQuanDetail", detail);
		localIntent.putExtra("position", position);
		localIntent.putExtra("type", "person");
		ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
		adapter.activity.startActivity(localIntent);
		adapter.activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}
}
