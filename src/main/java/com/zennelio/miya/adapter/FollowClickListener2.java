/*
 * Click handler for a row's follow button. It unfollows a friend or follows a non-friend, using
 * parameters prepared at bind time, then records the row as selected.
 */
package com.zennelio.miya.adapter;

import android.view.View;

import java.util.HashMap;

final class FollowClickListener2 implements View.OnClickListener {
	final SelectUsersAdapter2 adapter;
	final int position;
	final HashMap params;

	FollowClickListener2(SelectUsersAdapter2 selectusersadapter2, int i, HashMap hashmap) {
		adapter = selectusersadapter2;
		position = i;
		params = hashmap;
	}

	@Override
	public final void onClick(View paramView) {
		if (adapter.users.get(position).isFriend()) {
			adapter.callback.deleteRelation(params);
		} else {
			adapter.callback.follow(params);
		}
		adapter.selectedPosition = position;
	}
}
