/*
 * Handles a tap on a received order's delete button. After the adapter-wide one-second debounce,
 * it opens an OrderActionDialog with action code 1, and confirming that dialog posts the
 * delete-order request.
 */
package com.zennelio.miya.adapter;

import android.view.View;

import com.zennelio.miya.bean.Order;

final class DeleteReceivedOrderListener implements View.OnClickListener {
	final OrderAdapter adapter;
	final Order order;

	DeleteReceivedOrderListener(OrderAdapter paramOrderAdapter,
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
