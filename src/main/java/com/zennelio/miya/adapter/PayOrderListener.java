/*
 * Handles a tap on an unconfirmed order's pay button. After the adapter-wide one-second debounce,
 * it opens an OrderActionDialog with code 2. The dialog text includes the first item's mibi value
 * followed by 米.
 */
package com.zennelio.miya.adapter;

import android.view.View;

import com.zennelio.miya.bean.Order;
import com.zennelio.miya.bean.Store;

final class PayOrderListener implements View.OnClickListener {
	final OrderAdapter adapter;
	final Store store;
	final Order order;

	PayOrderListener(OrderAdapter paramOrderAdapter, Store paramStore,
			Order paramOrder) {
		this.adapter = paramOrderAdapter;
		this.store = paramStore;
		this.order = paramOrder;
	}

	@Override
	public final void onClick(View paramView) {
		// A tap within 1000 ms of any earlier accepted tap on this adapter is ignored.
		if (System.currentTimeMillis() - adapter.lastClickTime <= 1000L)
			return;
		adapter.lastClickTime = System.currentTimeMillis();
		OrderActionDialog localOrderActionDialog = new OrderActionDialog(
				adapter, adapter.activity, 2, order);
		localOrderActionDialog.setTitle("消息提示");
		// For example, mibi 200 gives the text 确认支付200米.
		localOrderActionDialog.setContent("确认支付" + store.mibi + "米");
		localOrderActionDialog.showDialog();
	}
}
