/*
 * Click handler for a GROUP property row: it stores the row position in the adapter's
 * clickedIndex, then opens MyGroupAtivity with flag 1 for a result under request code 3033.
 */
package com.zennelio.miya.adapter;

import android.content.Intent;
import android.view.View;

import com.zennelio.miya.activity.group.MyGroupAtivity;

final class GroupSelectClickListener implements View.OnClickListener {
	final int index;
	final GoodsPropsAdapter owner;
	GroupSelectClickListener(GoodsPropsAdapter goodsPropsAdapter, int position) {
		this.owner = goodsPropsAdapter;
		this.index = position;
	}
	public void onClick(View v) {
		owner.clickedIndex = index;
		Intent i = new Intent(owner.context, MyGroupAtivity.class);
		i.putExtra("flag", 1);
		owner.activity.startActivityForResult(i, 3033);
	}
}
