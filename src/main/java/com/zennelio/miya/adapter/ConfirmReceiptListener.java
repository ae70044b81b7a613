/*
 * Handles a tap on a dispatched order's confirm-receipt button. After the adapter's one-second
 * debounce, it opens an OrderActionDialog with action code 3, and confirming that dialog sends the
 * received request.
 */
package com.zennelio.miya.adapter;

import android.view.View;

import com.zennelio.miya.bean.Order;

final class ConfirmReceiptListener implements View.OnClickListener {
	final OrderAdapter adapter;
	final Order order;

	ConfirmReceiptListener(OrderAdapter paramOrderAdapter, Order paramOrder) {
		this.adapter = paramOrderAdapter;
		this.order = paramOrder;
	}

	@Override
	public final void onClick(View paramView) {
		// A tap within 1000 ms of the last accepted tap on this adapter is dropped, which stops a
		// double tap from opening two dialogs.
		if (System.currentTimeMillis() - adapter.lastClickTime <= 1000L)
			return;
		adapter.lastClickTime = System.currentTimeMillis();
		OrderActionDialog localOrderActionDialog = new OrderActionDialog(
				adapter, adapter.activity, 3, order);
		localOrderActionDialog.setTitle("消息提示");
		localOrderActionDialog.setContent("确认收货");
		localOrderActionDialog.showDialog();
	}
}
