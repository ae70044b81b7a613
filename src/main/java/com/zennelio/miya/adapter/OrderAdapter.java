/*
 * Lists the user's mall orders through the overridden newView, createViewHolder and bindView. Each
 * row shows the order's first item, that item's props and the exchange time, and maps the order
 * status to a label and up to two buttons. The button listeners open an OrderActionDialog whose
 * callbacks edit orders and call notifyDataSetChanged on this adapter. lastClickTime is shared
 * debounce state for those listeners, and miyaId is posted with every order request.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Order;
import com.zennelio.miya.bean.Store;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * @description 订单适配器
 */
public final class OrderAdapter extends BaseViewHolderAdapter {
	/**
	 * Replaced in the constructor by the caller's list, so removals by DeleteOrderCallback also
	 * change the caller's list.
	 */
	ArrayList<Order> orders = new ArrayList();
	/**
	 * Time in ms of the last accepted button tap, read and written by every order button listener;
	 * starting at 0 lets the first tap pass.
	 */
	long lastClickTime = 0L;
	Context context;
	Activity activity;
	/**
	 * User id posted as miyaid by the delete and pay callbacks.
	 */
	String miyaId;
	private ImageUtils imageLoader;

	public OrderAdapter(Activity activity, Context context,
			ArrayList<Order> items, String id) {
		this.context = context;
		this.orders = items;
		this.activity = activity;
		this.miyaId = id;
		this.imageLoader = ((ApplicationUtil) activity.getApplication())
				.getCacheHelper();
	}

	@Override
	public final int getCount() {
		return orders.size();
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0L;
	}

	@Override
	protected final void bindView(Object viewHolder, final int position) {
		final Order order = orders.get(position);
		// Only items[0] is shown, so each order must have at least one item.
		final Store store = order.items[0];
		final OrderViewHolder orderHolder = (OrderViewHolder) viewHolder;
		orderHolder.nameText.setText(store.name);
		orderHolder.miText.setText(store.mibi + "");
		orderHolder.numText.setText(store.number + "件");
		StringBuffer propsBuffer = new StringBuffer();
		// Non-null prop values are joined with two trailing spaces each; for example, values red
		// and L give "red  L  ".
		for (int i = 0; i < store.props.length; i++) {
			if (store.props[i].value != null) {
				propsBuffer.append(store.props[i].value + "  ");
			}
		}
		orderHolder.propsText.setText(propsBuffer.toString());
		// Both buttons are hidden and the cancel label reset before the status switch, so a
		// recycled row never keeps the previous order's buttons; an unknown status shows neither
		// button.
		orderHolder.cancelButton.setVisibility(View.GONE);
		orderHolder.payButton.setVisibility(View.GONE);
		orderHolder.cancelButton.setText("取消订单");
		final String status = order.status;
		// CANCEL and RECEIVED show a delete button, DISPATCH a confirm-receipt button, UNCONFIRM
		// both cancel and pay, and PAYED only its label.
		if ("CANCEL".equals(status)) {
			orderHolder.statusText.setText("已取消");
			orderHolder.cancelButton.setVisibility(View.VISIBLE);
			orderHolder.cancelButton.setText("删除订单");
			orderHolder.cancelButton
					.setOnClickListener(new DeleteOrderListener(this, order));
		} else if ("PAYED".equals(status)) {
			orderHolder.statusText.setText("待发货");
		} else if ("DISPATCH".equals(status)) {
			orderHolder.statusText.setText("已发货");
			orderHolder.payButton.setVisibility(View.VISIBLE);
			orderHolder.payButton.setText("确认收货");
			orderHolder.payButton
					.setOnClickListener(new ConfirmReceiptListener(this, order));
		} else if ("RECEIVED".equals(status)) {
			orderHolder.statusText.setText("已收货");
			orderHolder.cancelButton.setVisibility(View.VISIBLE);
			orderHolder.cancelButton.setText("删除订单");
			orderHolder.cancelButton
					.setOnClickListener(new DeleteReceivedOrderListener(this,
							order));
		} else if ("UNCONFIRM".equals(status)) {
			orderHolder.statusText.setText("未确认");
			orderHolder.cancelButton.setVisibility(View.VISIBLE);
			orderHolder.payButton.setVisibility(View.VISIBLE);
			// payLabel is the layout's original pay text captured in createViewHolder; it restores
			// the button after a DISPATCH row changed it to 确认收货.
			orderHolder.payButton.setText(orderHolder.payLabel);
			// This button keeps the 取消订单 text set above but opens the same delete-order dialog as
			// the other delete buttons.
			orderHolder.cancelButton
					.setOnClickListener(new DeleteUnconfirmedOrderListener(
							this, order));
			orderHolder.payButton.setOnClickListener(new PayOrderListener(this,
					store, order));
		}
		imageLoader.getBitmapUtils(activity).display(orderHolder.picView, store.pic);
		// createTime is read as epoch milliseconds and shown as yyyy-MM-dd HH:mm in the device's
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		orderHolder.timeText.setText("兑换时间：   "
				+ sdf.format(Long.valueOf(order.createTime)));
	}

	@Override
	protected final Object createViewHolder(View v) {
		OrderViewHolder orderHolder = new OrderViewHolder();
		orderHolder.nameText = ((TextView) v.findViewById(R.id.oeder_name));
		orderHolder.miText = ((TextView) v.findViewById(R.id.oeder_mi));
		orderHolder.numText = ((TextView) v.findViewById(R.id.oeder_num));
		orderHolder.picView = ((ImageView) v.findViewById(R.id.oeder_pic));
		orderHolder.statusText = ((TextView) v.findViewById(R.id.oeder_status));
		orderHolder.timeText = ((TextView) v.findViewById(R.id.oeder_time));
		orderHolder.cancelButton = ((TextView) v.findViewById(R.id.cancle));
		orderHolder.propsText = ((TextView) v.findViewById(R.id.oeder_props));
		orderHolder.payButton = ((TextView) v.findViewById(R.id.pay));
		// Captured once per inflated row, before bindView can change the button text.
		orderHolder.payLabel = orderHolder.payButton.getText();
		return orderHolder;
	}

	@Override
	protected final View newView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating without a parent means layout_* attributes on the item's root aren't applied.
		return inflater.inflate(R.layout.myorderform_item, null);
	}

	final class OrderViewHolder {
		TextView nameText;
		TextView miText;
		TextView numText;
		ImageView picView;
		TextView statusText;
		TextView cancelButton;
		TextView payButton;
		CharSequence payLabel;
		TextView timeText;
		TextView propsText;
	}
}
