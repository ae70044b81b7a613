/*
 * Toggles the follow relation for one FriendsAdapter row. A mutual friend triggers deleteRelation
 * and anyone else triggers follow, both with the prebuilt miyaid/miyaidr map. The row position is
 * then stored in clickedPosition.
 */
package com.zennelio.miya.adapter;

import android.view.View;

import com.zennelio.miya.bean.Friends;

import java.util.HashMap;

final class FollowClickListener implements View.OnClickListener {
	final FriendsAdapter adapter;
	final int position;
	final HashMap queryParams;

	FollowClickListener(FriendsAdapter paramFriendsAdapter, int position,
			HashMap queryParams) {
		this.adapter = paramFriendsAdapter;
		this.position = position;
		this.queryParams = queryParams;
	}

	@Override
	public final void onClick(View paramView) {
		if (((Friends) adapter.friends.get(position)).friend == true) {
			adapter.followManager.deleteRelation(queryParams);
		} else {
			adapter.followManager.follow(queryParams);
		}
		adapter.clickedPosition = position;
	}
}
