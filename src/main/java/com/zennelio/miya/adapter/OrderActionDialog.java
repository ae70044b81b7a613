/*
 * Confirmation dialog shared by the order buttons. Its int argument picks the request sent on
 * confirm: 1 deletes the order through DeleteOrderCallback, 2 pays and 3 confirms receipt, both
 * through PayOrderCallback. The request address is also passed to the callback, where it only
 * prefixes the log line.
 */
package com.zennelio.miya.adapter;

import android.content.Context;

import com.zennelio.miya.bean.Order;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.httputil.HttpUtil;

final class OrderActionDialog extends BaseDialog {
	final OrderAdapter adapter;
	final int position;
	final Order order;

	OrderActionDialog(OrderAdapter paramOrderAdapter, Context paramContext,
			int paramInt, Order paramOrder) {
		super(paramContext);
		this.adapter = paramOrderAdapter;
		this.position = paramInt;
		this.order = paramOrder;
	}

	@Override
	public final void setconfirm() {
		// 1: 删除订单, 2: 支付, 3: 确认收货
		if (this.position == 1) {
			// Any code other than 1, 2 or 3 sends nothing on confirm.
			String str = "http://server.example/" + "front/mall/delorder.htm";
			HttpUtil.doRequest(
					str,
					new DeleteOrderCallback(this.adapter,
							this.adapter.context, this.order, str), false);
		} else if (this.position == 2) {
			String str = "http://server.example/"
					+ "front/mall/order/pay.htm";
			// PayOrderCallback receives the same code, so on success it knows whether to set PAYED
			// or RECEIVED.
			HttpUtil.doRequest(str, new PayOrderCallback(this.adapter,
					this.adapter.context, this.position, this.order, str),
					false);
		} else if (this.position == 3) {
			String str = "http://server.example/"
					+ "front/mall/order/received.htm";
			HttpUtil.doRequest(str, new PayOrderCallback(this.adapter,
					this.adapter.context, this.position, this.order, str),
					false);
		}
	}

	@Override
	public final void setdismiss() {
	}

	@Override
	public final void setcancle() {
		// Cancel only closes the dialog; no request is sent.
		dismissDialog();
	}
}
