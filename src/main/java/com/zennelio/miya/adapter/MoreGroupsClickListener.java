/*
 * Opens CityLifeGroupListActivity from the "more" row of RecommendGroupAdapter. It passes type
 * "0", the adapter's longitude and latitude, which stay null until setLocation is called, and
 * HomeActivtiy1's class name as targetClassName.
 */
package com.zennelio.miya.adapter;

import android.content.Intent;
import android.view.View;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.CityLifeGroupListActivity;
import com.zennelio.miya.activity.homepage.HomeActivtiy1;
import com.zennelio.miya.uitls.ActivityAnimUtil;

final class MoreGroupsClickListener implements View.OnClickListener {
	final RecommendGroupAdapter adapter;
	MoreGroupsClickListener(RecommendGroupAdapter recommendGroupAdapter) {
		this.adapter = recommendGroupAdapter;
	}
	@Override
	public void onClick(View v) {
		Intent i = new Intent(adapter.context,
				CityLifeGroupListActivity.class);
		i.putExtra("type", "0");
		i.putExtra("lon", adapter.longitude);
		i.putExtra("lat", adapter.latitude);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("targetClassName", HomeActivtiy1.class.getName());
		// The same animation pair is registered with ActivityAnimUtil and applied through
		// overridePendingTransition, which takes effect only when called right after
		// startActivity.
		ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
		adapter.activity.startActivity(i);
		adapter.activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}
}
