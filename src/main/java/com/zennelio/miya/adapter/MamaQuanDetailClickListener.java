/*
 * Opens the detail screen for one diary when the owner accepts the click. It passes the diary, its
 * list position and the owner's detail type, and uses a slide animation.
 */
package com.zennelio.miya.adapter;

import android.content.Intent;
import android.view.View;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.mama.MumDetailsActivity;
import com.zennelio.miya.bean.MamaQuanDetail;
import com.zennelio.miya.uitls.ActivityAnimUtil;

final class MamaQuanDetailClickListener implements View.OnClickListener {
	final int position;
	final MamaQuanDetail detail;
	final DiaryListOwner adapter;

	MamaQuanDetailClickListener(DiaryListOwner mamaquanAdapter2, MamaQuanDetail mama, int position) {
		this.adapter = mamaquanAdapter2;
		this.detail = mama;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		// When acceptClick returns false, the click is ignored.
		if (adapter.acceptClick()) {
			Intent intent = new Intent(adapter.getOwnerActivity(), MumDetailsActivity.class);
			intent.putExtra("targetClassName", MamaQuanActivity.class.getName());
			intent.putExtra("mamaQuanDetail", detail);
			intent.putExtra("position", position);
			intent.putExtra("type", adapter.getDetailType());
			ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
			adapter.getOwnerActivity().startActivity(intent);
			// overridePendingTransition must follow startActivity directly for Android to apply
			// the animation to this launch.
			adapter.getOwnerActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

		}
	}
}
