/*
 * Handles a tap on an unconfirmed order's cancel button. After the adapter-wide one-second
 * debounce, it opens the same code-1 delete-order dialog as the other delete buttons, so
 * confirming it sends the delete-order request.
 */
package com.zennelio.miya.adapter;

import android.view.View;

import com.zennelio.miya.bean.Order;

final class DeleteUnconfirmedOrderListener implements View.OnClickListener {
	final OrderAdapter adapter;
	final Order order;

	DeleteUnconfirmedOrderListener(OrderAdapter paramOrderAdapter,
			Order paramOrder) {
		this.adapter = paramOrderAdapter;
		this.order = paramOrder;
	}

	@Override
	public final void onClick(View paramView) {
		// A tap within 1000 ms of any earlier accepted tap on this adapter is ignored.
		if (System.currentTimeMillis() - adapter.lastClickTime <= 1000L)
			return;
		adapter.lastClickTime = System.currentTimeMillis();
		OrderActionDialog localOrderActionDialog = new OrderActionDialog(
				adapter, adapter.activity, 1, order);
		localOrderActionDialog.setTitle("消息提示");
		localOrderActionDialog.setContent("删除订单");
		localOrderActionDialog.showDialog();
	}
}
