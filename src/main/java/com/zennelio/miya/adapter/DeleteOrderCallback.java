/*
 * Sends the delete-order request built by OrderActionDialog and applies the reply. initParams
 * posts the adapter's miyaId and the order id. processResult parses a ResponseStatus and, on
 * status "1", drops the order from the adapter's list and refreshes it. processFailed toasts only
 * when its flag reports no network.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.Order;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class DeleteOrderCallback extends HttpUtil.CachedRequest {
	final OrderAdapter adapter;
	final Order order;
	/**
	 * The request address, used only as a prefix in the log line.
	 */
	final String message;

	DeleteOrderCallback(OrderAdapter adapter, Context context, Order order,
			String message) {
		super(context, false);
		this.adapter = adapter;
		this.order = order;
		this.message = message;
	}

	@Override
	protected final boolean processResult(String result) throws Exception {
		ResponseStatus responseStatus = JsonUtil.fromJson(result,
				ResponseStatus.class);
		if ("1".equals(responseStatus.getStatus())) {
			Log.i("订单", result);
			// remove(Object) finds the order by equals rather than by position, so rows that
			// shifted since binding don't matter.
			adapter.orders.remove(order);
			adapter.notifyDataSetChanged();
		}
		Toast.makeText(adapter.context, responseStatus.getReason(), Toast.LENGTH_LONG)
				.show();
		return true;
	}

	@Override
	protected final void processFailed(boolean noNet) {
		if (noNet == true)
			this.toastNoNet();
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		paramMap.put("miyaid", adapter.miyaId);
		paramMap.put("orderId", order.id);
		Log.i("删除订单", message + paramMap.toString());
	}
}
