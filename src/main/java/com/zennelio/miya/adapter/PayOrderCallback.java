/*
 * Sends a pay or confirm-receipt request for one order and applies the reply. initParams posts the
 * adapter's miyaId and the order id. processResult parses an OrderForm and, on status "1", sets
 * the order to PAYED for code 2 or RECEIVED for code 3, then refreshes the adapter so bindView
 * redraws the row with its new buttons. processFailed toasts only when there is no network.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zennelio.miya.bean.Order;
import com.zennelio.miya.bean.OrderForm;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

final class PayOrderCallback extends
		HttpUtil.CachedRequest {
	final OrderAdapter adapter;
	/**
	 * Action code from OrderActionDialog: 2 for pay, 3 for receipt; any other code changes no
	 * status but still refreshes on success.
	 */
	final int position;
	final Order order;
	final String message;

	PayOrderCallback(OrderAdapter paramOrderAdapter, Context paramContext,
			int paramInt, Order paramOrder, String paramString) {
		super(paramContext, false);
		this.adapter = paramOrderAdapter;
		this.position = paramInt;
		this.order = paramOrder;
		this.message = paramString;
	}

	@Override
	protected final boolean processResult(String paramString) throws Exception {
		OrderForm localOrderForm = JsonUtil.fromJson(paramString,
				OrderForm.class);
		if ("1".equals(localOrderForm.status)) {
			if (this.position == 2) {
				// A PAYED order is rebound with only its 待发货 label and no buttons.
				this.order.status = "PAYED";
			} else if (this.position == 3) {
				this.order.status = "RECEIVED";
			}
			this.adapter.notifyDataSetChanged();
		}
		// The reason is toasted on success and failure alike; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.adapter.context, localOrderForm.reason, 1)
				.show();
		return true;
	}

	@Override
	protected final void processFailed(boolean paramBoolean) {
		if (paramBoolean != true)
			return;
		this.toastNoNet();
	}

	@Override
	protected final void initParams(Map<String, Object> paramMap) {
		paramMap.put("miyaid", this.adapter.miyaId);
		paramMap.put("orderId", this.order.id);
		Log.i("支付订单", this.message + paramMap.toString());
	}
}
