/*
 * Screen for placing an order for one mall item: it reads the item, quantity, total, property text
 * and address flag from the launching Intent, and loads the user's saved addresses when one is
 * needed. Submitting posts the item as a one-element JSON array, plus the chosen address id if
 * there is one. A successful reply opens a confirm dialog whose buttons call the pay or cancel
 * endpoint for the returned order id. A receiver registered in onCreate and unregistered in
 * onDestroy replaces the current address on an "updateaddress" broadcast, and a successful pay or
 * cancel broadcasts "updateorderlist". Three timestamps limit each group of actions to one tap per
 * second.
 */
package com.zennelio.miya.activity.mi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Address;
import com.zennelio.miya.bean.GoodsDetail;
import com.zennelio.miya.bean.OrderForm;
import com.zennelio.miya.bean.storeitem;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ConfirmDialog;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil.CachedRequest;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 米粒商城提交订单
 */

public class SubmitOrderForm extends CommonActivity {

	@ViewInject(R.id.oeder_name)
	private TextView goodsname;
	@ViewInject(R.id.oeder_mi)
	private TextView goodsmibi;
	@ViewInject(R.id.oeder_pic)
	private ImageView orderpic;
	@ViewInject(R.id.add_address_detail)
	private TextView add_address;
	@ViewInject(R.id.add_name)
	private TextView add_name;
	@ViewInject(R.id.add_phone)
	private TextView add_phone;
	@ViewInject(R.id.oeder_num)
	private TextView goodsnum;
	@ViewInject(R.id.oeder_pro)
	private TextView oeder_pro;
	@ViewInject(R.id.select_address)
	private TextView select_address;
	@ViewInject(R.id.peisong_lin)
	private LinearLayout peisong_lin;
	@ViewInject(R.id.address_lin)
	private RelativeLayout address_lin;
	GoodsDetail goodsDetail;
	int storenum;
	String miyaid;
	private ImageUtils imageUtils;
	@ViewInject(R.id.submit)
	TextView submit;
	private MyBroadcastReceiver broadcastReceiver;
	/**
	 * Replaced wholesale by disposed with the parsed server list, and passed to the address
	 * manager screen on every open.
	 */
	private ArrayList<Address> addresses = new ArrayList<Address>();
	/**
	 * Null until the list loads or a broadcast supplies one; submit refuses to send an order
	 * needing an address while this is null.
	 */
	private Address address; // 收货地址
	String lastpro;
	int allmibi;
	/**
	 * Overwritten in initdata from the "is_address" extra, which also defaults to true; it decides
	 * whether addresses are fetched and whether submit requires one.
	 */
	private boolean is_address = true;
	/**
	 * currentTime guards submit, currentTime1 is shared by both address buttons so a tap on one
	 * also blocks the other for a second, and currentTime2 guards the pay and cancel requests.
	 */
	private long currentTime = 0;
	private long currentTime1 = 0;
	private long currentTime2 = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submitorderform_layout);
		ViewUtils.inject(this);
		// Must follow ViewUtils.inject, because initdata writes into the injected views.
		initdata();
		// 广播
		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
		// When no address is needed, getdata is skipped, so address stays null and submit sends no
		// address parameter.
		if (is_address) {// 需要收货地址
			getdata();
			address_lin.setVisibility(View.VISIBLE);
		} else {// 不需要收货地址
			address_lin.setVisibility(View.GONE);
			select_address.setVisibility(View.GONE);
			peisong_lin.setVisibility(View.GONE);
		}
	}

	private void initdata() {
		imageUtils = ((ApplicationUtil) getApplication()).getCacheHelper();
		miyaid = getIntent().getStringExtra("miyaid");
		lastpro = getIntent().getStringExtra("lastpro");
		goodsDetail = (GoodsDetail) getIntent().getSerializableExtra(
				"goodsDetail");
		// Missing extras fall back to a quantity of 1 and a total of 1; the total is only
		// displayed, never sent.
		storenum = getIntent().getIntExtra("edit_num", 1);
		allmibi = getIntent().getIntExtra("allmibi", 1);
		is_address = getIntent().getBooleanExtra("is_address", true);
		// goodsDetail must be present in the Intent, since it is dereferenced here without a
		// check.
		goodsname.setText(goodsDetail.name);
		goodsmibi.setText(allmibi + "");
		goodsnum.setText(storenum + "件");
		imageUtils.getBitmapUtils(this).display(orderpic, goodsDetail.pic);
		oeder_pro.setText(lastpro);
	}

	/**
	 * Shows either the filled-in address row or the select-address prompt, depending on whether
	 * address is set.
	 */
	private void setData() {
		if (address != null) {
			address_lin.setVisibility(View.VISIBLE);
			add_name.setText(address.name);
			add_phone.setText(address.phone);
			add_address.setText(address.address);
			select_address.setVisibility(View.GONE);
		} else {
			address_lin.setVisibility(View.GONE);
			select_address.setVisibility(View.VISIBLE);
		}

	}

	@OnClick(R.id.common_layout_back)
	private void back1(View v) {
		this.finish();
		overridePendingTransition(com.zennelio.miya.activity.R.anim.push_left_in,
				com.zennelio.miya.activity.R.anim.push_right_out);
	}

	@OnClick(R.id.address_lin)
	private void address_lin(View v) {
		if (System.currentTimeMillis() - currentTime1 > 1000) {// 防止暴力点击
			currentTime1 = System.currentTimeMillis();
			// The chosen address comes back only through the "updateaddress" broadcast, not as an
			// activity result.
			Intent address = new Intent(this, AddressMangerList.class);
			address.putExtra("targetClassName", SaveAddress.class.getName());
			address.putExtra("miyaid", miyaid);
			address.putExtra("addresses",
					addresses);
			startActivity(address);
			overridePendingTransition(com.zennelio.miya.activity.R.anim.push_right_in,
					com.zennelio.miya.activity.R.anim.push_left_out);
		}
	}

	@OnClick(R.id.submit)
	private void submit(View v) {
		if (System.currentTimeMillis() - currentTime > 1000) {// 防止暴力点击
			currentTime = System.currentTimeMillis();
			storeitem storeitem = new storeitem();

			storeitem.id = goodsDetail.id;
			storeitem.number = storenum;
			// Copies each product property into a prop pairing its id with its values, so an item
			// with two properties gives a two-element array.
			storeitem.prop[] prop_arr = new storeitem.prop[goodsDetail.props.length];
			for (int i = 0; i < goodsDetail.props.length; i++) {
				storeitem.prop mprop = new storeitem.prop();
				mprop.id = goodsDetail.props[i].id;
				mprop.value = goodsDetail.props[i].values;
				prop_arr[i] = mprop;
			}
			storeitem.props = prop_arr;

			if (is_address) {// 需要收货地址
				if (address != null) {
					// Disabled only on this path; saveorder re-enables the button on a reply or
					// failure.
					submit.setClickable(false);// 提交后不可点击
					saveorder("[" + JsonUtil.toJson(storeitem) + "]",
							address.id);
				} else {
					Toast.makeText(getApplicationContext(), "您还未填写收货地址", 1)
							.show();
				}

			} else {// 不需要收货地址
				// A null address id makes saveorder leave out the address parameter.
				saveorder("[" + JsonUtil.toJson(storeitem) + "]", null);
			}
		}
	}

	@OnClick(R.id.select_address)
	private void add_address(View v) {
		if (System.currentTimeMillis() - currentTime1 > 1000) {// 防止暴力点击
			currentTime1 = System.currentTimeMillis();
			Intent address = new Intent(this, AddressMangerList.class);
			address.putExtra("targetClassName", SaveAddress.class.getName());
			address.putExtra("miyaid", miyaid);
			address.putExtra("addresses",
					addresses);
			startActivity(address);
			overridePendingTransition(com.zennelio.miya.activity.R.anim.push_right_in,
					com.zennelio.miya.activity.R.anim.push_left_out);
		}
	}

	private void getdata() {
		String url = "http://web.mall.example/front/mall/address.htm";
		// The cache key joins miyaid and the URL, so each user's address list is cached
		// separately.
		HttpUtil.doRequest(url, new CachedRequest(getApplicationContext(), miyaid
				+ "_" + url) {
			@Override
			protected boolean processResult(String result) throws Exception {
				disposed(result);
				return true;
			}

			@Override
			protected void processFailed(boolean notifyUser) {
				if (notifyUser) {
					toastNoNet();
				}
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				Log.i("----地址列表----->", "http://web.mall.example/front/mall/address.htm"
						+ params.toString());
			}
		}, true);
	}

	final void disposed(String result) {
		try {
			addresses = (ArrayList<Address>) JsonUtil.parseList(result,
					Address.class);
			// The first entry of the parsed list becomes the default address; with an empty list
			// address keeps its previous value.
			if (addresses != null & addresses.size() > 0) {// 有收货地址
				address = addresses.get(0);// 设置默认收货地址
			}
			// Runs even when no address was found, which shows the select-address prompt.
			setData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveorder(final String items, final Integer addressid) {
		String url = "http://web.mall.example/front/mall/order.htm";
		HttpUtil.doRequest(url, new CachedRequest(this, false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				Log.i("提交订单 返回", result);
				OrderForm orderForm = null;

				// Re-enabled before parsing, so the button works again whatever the reply holds.
				submit.setClickable(true);
				try {
					orderForm = JsonUtil.fromJson(result,
							OrderForm.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Status "1" means the order was created; the dialog shows the returned amount, so
				// a mibi of 200 gives "确认支付200米". Any other status shows the server's reason.
				if ("1".equals(orderForm.status)) {
					String str = "确认支付" + orderForm.order.mibi + "米";
					showAlertDialog(str, orderForm.order.id, items);
				} else {
					Toast.makeText(getApplicationContext(), orderForm.reason, 1)
							.show();
				}

				return true;
			}

			@Override
			protected void processFailed(boolean notifyUser) {
				submit.setClickable(true);
				if (notifyUser)
					toastNoNet();
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				if (addressid != null) {// 没有添加收货地址不传这个参数
					params.put("address", addressid);
				}
				// items is the JSON array string built in submit.
				params.put("items", items);
				Log.i("提交订单", "http://web.mall.example/front/mall/order.htm"
						+ params.toString());
			}

		}, false);
	}

	final void showAlertDialog(String str, final String orderid,
			final String items) {
		// Confirm sends the order to the pay endpoint; cancel closes the dialog and then sends it
		// to the cancel endpoint, so declining still acts on the created order.
		ConfirmDialog confirmDialog = new ConfirmDialog(this) {

			@Override
			public void setconfirm() {// 确认
				payorder(orderid, "front/mall/order/pay.htm");
			}

			@Override
			public void setcancle() {// 取消
				this.dismissDialog();
				payorder(orderid, "front/mall/order/cancel.htm");
			}

		};
		confirmDialog.setTitle("消息提示");
		confirmDialog.setContent(str);
		confirmDialog.showDialog();

	}

	final void payorder(final String orderid, final String url1) {
		// A second pay or cancel call within 1000 ms is silently dropped.
		if (System.currentTimeMillis() - currentTime2 > 1000) {
			currentTime2 = System.currentTimeMillis();
			// url1 is a path relative to the mall host, passed by the dialog buttons.
			final String url = "http://web.mall.example/" + url1;
			HttpUtil.doRequest(url, new CachedRequest(this, false) {

				@Override
				protected boolean processResult(String result) throws Exception {
					OrderForm orderForm = JsonUtil.fromJson(result,
							OrderForm.class);
					if ("1".equals(orderForm.status)) {
						// Both a successful payment and a successful cancellation broadcast the
						// returned mibi so listeners can refresh the account.
						Intent intent = new Intent("updateorderlist");
						intent.putExtra("mibi", orderForm.order.mibi);
						sendBroadcast(intent);// 广播刷新米粒账户
						// Only a payment closes the screen; after a cancellation the user stays
						// here and can submit again.
						if (!"front/mall/order/cancel.htm".equals(url1)) {
							Toast.makeText(getApplicationContext(), "兑换成功", 1)
									.show();
							finish();
							overridePendingTransition(
									com.zennelio.miya.activity.R.anim.push_left_in,
									com.zennelio.miya.activity.R.anim.push_right_out);
						} else {
							Toast.makeText(getApplicationContext(), "订单已取消", 1)
									.show();
						}
					} else {
						Toast.makeText(getApplicationContext(), orderForm.reason,
								1).show();
					}
					return true;
				}

				@Override
				protected void processFailed(boolean notifyUser) {
					if (notifyUser) {
						toastNoNet();
					}
				}

				@Override
				protected void initParams(Map<String, Object> params) {
					params.put("miyaid", miyaid);
					params.put("orderId", orderid);
					Log.i("支付订单", url + params.toString());
				}

			}, false);
		}

	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Only this action is registered, which is the one MyBroadcastReceiver checks for.
		myIntentFilter.addAction("updateaddress");
		// 注册广播
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The address is taken from the extra before the action is checked; a broadcast
			// without it sets address to null and brings back the select prompt.
			address = (Address) intent.getSerializableExtra("address");
			if ("updateaddress".equals(action)) {
				setData();
			}
		}
	}
}
