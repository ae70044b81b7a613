/*
 * Drives a checkout screen through three server calls in sequence: prepare an order preview,
 * create the order, then pay it and confirm the bill. prepareOrder fills goodsOrderInfo, which
 * every later step reads for the address, delivery, group id and totals. createOrder stores the
 * returned orderid, and the pay popup and payorders only act once orderid is set. An external
 * payment activity reports back through onActivityResult, which calls billresult to confirm with
 * the server. One loading dialog is shared by every request. A broadcast receiver and the coupon
 * result rewrite the address and price shown on screen.
 */
package com.zennelio.miya.activity.shopping.shopping;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.coupon.MyCouponActivity;
import com.zennelio.miya.activity.mi.AddressMangerList;
import com.zennelio.miya.activity.mi.SaveAddress;
import com.zennelio.miya.adapter.OrderGoodsAdapter;
import com.zennelio.miya.bean.Address;
import com.zennelio.miya.bean.shoppingBean.BillResult;
import com.zennelio.miya.bean.shoppingBean.CreateOrder;
import com.zennelio.miya.bean.shoppingBean.Goods;
import com.zennelio.miya.bean.shoppingBean.GoodsOrder;
import com.zennelio.miya.bean.shoppingBean.GoodsOrderInfo;
import com.zennelio.miya.bean.shoppingBean.PayOrder;
import com.zennelio.miya.bean.shoppingBean.PropInfos;
import com.zennelio.miya.myview.NoScrollListView;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for every button, including the buttons created in code for the
 * pay popup, so onClick dispatches on view id.
 */
public class GoodsSubmitOrderActivity extends CommonActivity implements View.OnClickListener{
	private TextView cardid;
	private LinearLayout cardid_layout;
	private TextView back_textview_id=null;
	private ImageView image_back=null;
	private OrderGoodsAdapter adapter=null;
	private TextView address_name=null;
	private TextView address_phone=null;
	private TextView address=null;
	private TextView transit_price=null;
	private TextView order_price=null;
	private TextView total_price=null;
	private TextView deliver=null;
	private TextView total_mi = null;
	Dialog dialog = null;
	private NoScrollListView goods_list_view;
	EditText commentEdit = null;
	public ScrollView parent_layout = null;
	Button submit_order = null;
	/**
	 * Built once the preview loads, or lazily in createOrderResult if it is still null then. Shown
	 * only after an order exists.
	 */
	private PopupWindow orderPaySelectPopup = null;
	/**
	 * Server preview of the order. It is null until setOrderData succeeds, and later steps
	 * dereference it without checking.
	 */
	GoodsOrderInfo goodsOrderInfo = null;
	RelativeLayout commit_layout;
	/**
	 * Empty until createOrder succeeds. Back navigation and the pay buttons branch on whether it
	 * is set.
	 */
	String orderid = null;
	String miyaid = null;
	private RelativeLayout address_layout = null;
	private RelativeLayout no_address_layout = null;
	ArrayList<PropInfos> propInfosList = null;
	String groupid = null;
	/**
	 * Read from the intent after prepareOrder is launched. It is only needed later, by
	 * createOrder, which adds source 1 when it is true.
	 */
	boolean isshopcar = false;
	Dialog dialog2 = null;
	private TextView show_level_info;
	private RelativeLayout coupon_layout;
	private TextView coupon_status;
	LinearLayout main_layout;
	private MyBroadcastReceiver broadcastReceiver;
	private static final int REQUEST_CODE_PAYMENT = 1;
	/**
	 * Zero means no coupon, and createOrder then omits the coupon key. It is overwritten on every
	 * return from the coupon screen.
	 */
	int couponid;
	/**
	 * Pre-coupon total, captured on the first coupon applied so later coupons are subtracted from
	 * it rather than stacked.
	 */
	private Double originalTotalPrice = null;
	/**
	 * Shared timestamp for the one-second tap guard on the address and coupon rows. A tap on
	 * either row blocks both for a second.
	 */
	private long currentTime = 0L;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run first because it creates the shared loading dialog that initData's
		// request callbacks cancel.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_submit_order_layout);
		initView();
		initData();
		initListener();
	}
	private void initData(){
		// Prefers the configured user name and falls back to the caller's miyaid extra only when
		// the config value is empty.
		miyaid = getMyApplication().getConfig().getUsername();
		if(TextUtils.isEmpty(miyaid)){
			miyaid = getIntent().getStringExtra("miyaid");
		}
		broadcastReceiver = new MyBroadcastReceiver();
		// Registered before any request goes out and unregistered in onDestroy.
		registerBoradcastReceiver();
		// Items chosen by the caller. prepareOrder and createOrder both serialise this list.
		propInfosList = (ArrayList<PropInfos>) getIntent().getSerializableExtra("shopInfos");
		prepareOrder();
		isshopcar = getIntent().getBooleanExtra("isshopcar", false);
	}
	
   final void setOrderData(String result){
	try {
		// Called from prepareOrder's result. Every parse or view error is swallowed by the outer
		// catch, which leaves the dialog showing and the content hidden.
		GoodsOrder goodsorder = new Gson().fromJson(result,GoodsOrder.class);
		if(goodsorder != null){
			// Only status 0 fills the screen. Any other status shows the server's reason and
			// leaves the screen.
			if(goodsorder.status==0){
				goodsOrderInfo = goodsorder.result;
				if(goodsOrderInfo != null){
					if(goodsOrderInfo.address != null){
						// Marks the preview's address with flag 1 before it is displayed.
						goodsOrderInfo.address.flag = 1;
						address_name.setText(goodsOrderInfo.address.receiver);
						address_phone.setText(goodsOrderInfo.address.phone);
						address.setText(goodsOrderInfo.address.address);
						no_address_layout.setVisibility(View.GONE);
						address_layout.setVisibility(View.VISIBLE);
						// Whether the ID row shows depends on the preview's enter flag, so this
						// call needs goodsOrderInfo already assigned.
						enterShop(goodsOrderInfo.address.identify);
					}else{
						no_address_layout.setVisibility(View.VISIBLE);
						address_layout.setVisibility(View.GONE);
					}
				if(goodsOrderInfo.commodities != null && goodsOrderInfo.commodities.size() > 0){
					ArrayList<Goods> goodslist = goodsOrderInfo.commodities;
					adapter = new OrderGoodsAdapter(getApplicationContext(), goodslist);
					goods_list_view.setAdapter(adapter);
				}
				if(goodsOrderInfo.deliver != null){
					deliver.setText(goodsOrderInfo.deliver.name + "  " + goodsOrderInfo.deliver.value);
					transit_price.setText("￥" + goodsOrderInfo.deliver.price);	
				}
			     // comprice fills the goods total. order_price joins totalprice and commicount, so
			     // with totalprice 58.0 and commicount 10 it reads "￥58.0+10米".
			     total_price.setText("￥" + goodsOrderInfo.comprice);
			     order_price.setText("￥" + goodsOrderInfo.totalprice + "+" + goodsOrderInfo.commicount + "米");
				total_mi.setText(goodsOrderInfo.commicount + "米");
				}
				// The content stays hidden from initView until a status-0 response arrives.
				parent_layout.setVisibility(View.VISIBLE);
				orderPaySelectPopup = createPayPopup();
			}else{
				toastText(goodsorder.result.reason);
				back(null);
			}
		}else{
			back(null);
		}
		// Reached after both success and failure branches, so the loading dialog is dismissed
		// either way unless an exception was thrown first.
		if(dialog.isShowing()){
			dialog.cancel();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}
	private void enterShop(String identify){
		// When enter is 1, the address's identify value is shown in the ID row. Otherwise the row
		// is hidden and cleared, which lets the submit check see an empty ID.
		if(goodsOrderInfo.enter==1){
			cardid_layout.setVisibility(View.VISIBLE);
			cardid.setText(identify);
		}else{
			cardid_layout.setVisibility(View.GONE);
			cardid.setText("");
		}
	}
	/**
	 * Handles the create response. On success the pay popup is anchored to the bottom of
	 * parent_layout.
	 */
	final void createOrderResult(String result){
		try {
			if(dialog.isShowing()){
				dialog.cancel();
			}
			CreateOrder createOrder = new Gson().fromJson(result,CreateOrder.class);
			if(createOrder != null){
				if(createOrder.status == 0){
					orderid = createOrder.result.orderid;
					if(orderPaySelectPopup == null){
						orderPaySelectPopup = createPayPopup();
					}
					if(orderPaySelectPopup != null){
						orderPaySelectPopup.showAtLocation(parent_layout, Gravity.BOTTOM, 0, 0);
					}
				}
				else{
					// The submit button was disabled in onClick to block duplicate creates. It is
					// re-enabled here so the user can retry.
					submit_order.setEnabled(true);
					toastText(createOrder.result.reason);
					
				}
			}else{
				submit_order.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void prepareOrder(){
		String url = "http://web.mall.example/front/orders/prepare";
		// The callback's three hooks run separately: initParams builds the request, processResult
		// handles a reply, and processFailed handles network failure.
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(GoodsSubmitOrderActivity.this,false) {
			@Override
			protected void processFailed(boolean arg0) {
				toastNoNet();
				try {
					if(dialog.isShowing()){
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected boolean processResult(String arg0) throws Exception {
				setOrderData(arg0);
				return false;
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid",miyaid);
				// With no items, no "param" key is sent at all.
				if(propInfosList != null && propInfosList.size() > 0){
					int len = propInfosList.size();
					JSONArray arrayJson = new JSONArray();
					// Each item becomes {id, count, groupid, attrs}, where attrs always holds
					// exactly one {id: propid, value: propvalue} pair.
					for(int i=0;i<len;i++){
						PropInfos info = propInfosList.get(i);
						JSONObject json = new JSONObject();
						try {
							json.put("id", info.id);
							json.put("count", info.count);
							json.put("groupid", info.groupid);
							JSONArray array = new JSONArray();
							JSONObject json2 = new JSONObject();
							json2.put("id", info.propid);
							json2.put("value", info.propvalue);
							array.put(json2);
							json.put("attrs", array);
							arrayJson.put(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					JSONObject  jsonParent = new JSONObject();
					try {
						jsonParent.put("commodities", arrayJson);
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					params.put("param", jsonParent.toString());
				}
			}
		},true);
	}
	  private void createOrder(){
		  String url = "http://web.mall.example/front/orders/create";
			// Sends the same item list as prepareOrder, plus the chosen address, delivery,
			// comment, coupon and channel.
			HttpUtil.doRequest(url, new HttpUtil.CachedRequest(GoodsSubmitOrderActivity.this,false) {
				@Override
				protected void processFailed(boolean arg0) {
					// Re-enables submit so a network failure does not leave the button stuck
					// disabled.
					submit_order.setEnabled(true);
					toastNoNet();
					try {
						if(dialog.isShowing()){
							dialog.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected boolean processResult(String result) throws Exception {
					createOrderResult(result);
					return false;
				}

				@Override
				protected void initParams(Map<String, Object> params) {
					// Everything is inside one try, so any exception here means "param" is never
					// put.
					try {
						JSONObject json =new JSONObject();
						json.put("miyaid",miyaid);
						if(propInfosList != null && propInfosList.size() > 0){
							int len = propInfosList.size();
							JSONArray arrayJson = new JSONArray();
							for(int i=0;i<len;i++){
								PropInfos info = propInfosList.get(i);
								JSONObject jsonP = new JSONObject();
								jsonP.put("id", info.id);
								jsonP.put("count", info.count);
								jsonP.put("groupid", info.groupid);
								JSONArray array2 = new JSONArray();
								JSONObject json2 = new JSONObject();
								json2.put("id", info.propid);
								json2.put("value", info.propvalue);
								array2.put(json2);
								jsonP.put("attrs", array2);
								arrayJson.put(jsonP);}
							json.put("commodities", arrayJson);
						}
						// Needs a non-null address. onClick only calls createOrder after checking
						// that.
						json.put("address", goodsOrderInfo.address.id);
						if(goodsOrderInfo.deliver != null){
							json.put("deliver", goodsOrderInfo.deliver.id);
						}
						// The comment is trimmed, so whitespace-only input is sent as an empty
						// string.
						json.put("comment", commentEdit.getText().toString().trim());	
						if(isshopcar){
							json.put("source", 1);
						}
						// A coupon id of 0 means none was chosen, and the key is omitted.
						if(couponid!=0){
							json.put("coupon", couponid);
						}
						json.put("channel",getMyApplication().getConfig().getChannel());
						params.put("param", json.toString());
						params.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},true);
	  }
	  
	  /**
	   * pay_type comes from the popup buttons, "wx" or "alipay". The request pays the order
	   * created earlier, identified by orderid and the preview's groupid.
	   */
	  private void payorders(final String pay_type){
		  String url = "http://web.mall.example/front/orders/pay";
		  try {
			  // A null dialog is skipped, but processFailed below calls dialog.isShowing without
			  // that check.
			  if(dialog != null && ! dialog.isShowing()){
					dialog.show();
				}
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
				HttpUtil.doRequest(url, new HttpUtil.CachedRequest(GoodsSubmitOrderActivity.this,false) {
					@Override
					protected void processFailed(boolean arg0) {
						if(dialog.isShowing()){
							dialog.cancel();
						}
					}

					@Override
					protected boolean processResult(String result) throws Exception {
						payOrderResult(result);
						return false;
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						try {
							JSONObject json =new JSONObject();
							json.put("miyaid",miyaid);
							json.put("groupid", goodsOrderInfo.groupid);
							json.put("pay_type", pay_type);
							json.put("op", "PAY");
							json.put("orderid", orderid);
							params.put("param", json.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},true);
	  }
	  /**
	   * Status 0 hands a charge to an external payment activity. Status 2 goes straight to the
	   * success page. Status 1 only shows the reason. Any other status does nothing beyond closing
	   * the dialog.
	   */
	  final void payOrderResult(String result){
		try {
			 if(dialog.isShowing()){
				 dialog.cancel();
			 }
			 PayOrder payOrder = new Gson().fromJson(result,PayOrder.class);
			 if(payOrder != null){
					switch (payOrder.status) {
					case 0:
						Intent intent = new Intent();  
		                String packageName = getPackageName();  
		                // The payment activity is looked up by class name inside this app's own
		                // package rather than by an explicit class reference.
		                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
		                 intent.setComponent(componentName);
		                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", payOrder.result.charge); 
		                // Its outcome returns through onActivityResult with REQUEST_CODE_PAYMENT.
		                startActivityForResult(intent, REQUEST_CODE_PAYMENT);  
						break;
					case 2:
						    toastText(payOrder.result.reason);
						    Intent payintent = new Intent(GoodsSubmitOrderActivity.this,OrderPaySuccessActivity.class);  
						    payintent.putExtra("totalprice", goodsOrderInfo.totalprice);
						    payintent.putExtra("orderid", orderid);
						    payintent.putExtra("groupid", goodsOrderInfo.groupid);
			              startActivity(payintent);
			              // Finishing here removes the checkout from the back stack, so back from
			              // the success page does not return to a paid order.
			              finish();
			              overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
						break;
					case 1:
						 toastText(payOrder.result.reason);
						break;
					default:
						break;
					}
 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	  @SuppressWarnings("static-access")
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      switch (requestCode) {
	          case REQUEST_CODE_PAYMENT:
	              // A returned RESULT_OK is not final. billresult asks the server for the bill
	              // status before showing success.
	              if (resultCode == this.RESULT_OK) {
	                  String result = data.getExtras().getString("pay_result");
	                 billresult();
	              }
	              break;
	          // Request code 3 is the coupon screen started from onClick. Request code 2, from the
	          // address list, has no case here, so on-screen address changes arrive only through
	          // MyBroadcastReceiver.
	          case 3:
				if(data!=null){
					try {
						// Missing extras default to 0, which clears any coupon previously chosen
						// but leaves the shown price unchanged.
						couponid = data.getIntExtra("id", 0);
						if(couponid!=0){
							double remission = data.getDoubleExtra("remission", 0);
							// Example: the preview total is 100.0. A coupon with remission 20
							// gives 80.0. Choosing another coupon with remission 30 then gives
							// 70.0, because it subtracts from the saved 100.0 and not from 80.0.
							if(originalTotalPrice == null){
								originalTotalPrice = goodsOrderInfo.totalprice;
							}
							BigDecimal totalPricec = new BigDecimal(originalTotalPrice.doubleValue());
							BigDecimal amountc = new BigDecimal(remission);
							BigDecimal resultdata = totalPricec.subtract(amountc);
							double resutltprice = resultdata.doubleValue();
							order_price.setText("￥" + resutltprice + "+" + goodsOrderInfo.commicount + "米");
							// Later screens read this adjusted total; the success page receives it
							// as the "totalprice" extra.
							goodsOrderInfo.totalprice = resutltprice;
							coupon_status.setText("已使用");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
	          default:
	              break;
	      }
	  }
	  /**
	   * Confirms payment with the server after the payment activity reports success. The server's
	   * answer, not the local result, decides the next screen.
	   */
	  private void billresult(){
		  String url = "http://web.mall.example/front/orders/bill/result";
		  try {
			  if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
			HttpUtil.doRequest(url, new HttpUtil.CachedRequest(GoodsSubmitOrderActivity.this,false) {
				@Override
				protected void processFailed(boolean arg0) {
					submit_order.setEnabled(true);
					toastNoNet();
					try {
						if(dialog.isShowing()){
							dialog.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected boolean processResult(String result) throws Exception {
					try {
						if(dialog.isShowing()){
							dialog.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					BillResult billResult = new Gson().fromJson(result,BillResult.class);
					if(billResult != null){
						// Status 0 opens the success page with the order identifiers. Status 1
						// shows the reason and opens the order list with the "待付款" type filter.
						// Any other status stays on this screen.
						if(billResult.status ==0){
							 Intent intent = new Intent(GoodsSubmitOrderActivity.this,OrderPaySuccessActivity.class);  
					         intent.putExtra("totalprice", goodsOrderInfo.totalprice);
					         intent.putExtra("orderid", orderid);
					         intent.putExtra("groupid", goodsOrderInfo.groupid);
					         startActivity(intent);
					         finish();
					         overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
					         
						}
						else if(1 == billResult.status){
							toastText(billResult.result.reason);
							Intent intent = new Intent(getApplicationContext(),MyAllOrderActivity.class);
							intent.putExtra("type", "待付款");
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
						}
					}
					return false;
				}

				@Override
				protected void initParams(Map<String, Object> params) {
					try {
						JSONObject json =new JSONObject();
						json.put("miyaid",miyaid);
						json.put("orderid", orderid);
						// The app's package name is sent as appid along with a fixed apptype, so
						// the server can tell which app is asking.
						json.put("appid", getPackageName());
						json.put("apptype", "android");
						params.put("param", json.toString());
						params.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},true);
	  }
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		 case R.id.submit_order:
			 	// Submit requires an address in the preview, either from the server or filled in
			 	// by MyBroadcastReceiver.
			 	if(goodsOrderInfo!=null&&goodsOrderInfo.address!=null){
					// When enter is 1, the order needs a real ID number. An empty ID row opens the
					// address editor for the current address id instead of creating the order.
					if(goodsOrderInfo.enter==1&&cardid!=null&&TextUtils.isEmpty(cardid.getText().toString().trim())){
						Intent i = new Intent(getApplication(), SaveAddress.class);
						i.putExtra("targetClassName", GoodsSubmitOrderActivity.class.getName());
						i.putExtra("miyaid", miyaid);
						i.putExtra("addressid", goodsOrderInfo.address.id);
						startActivity(i);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
						Toast toast = Toast.makeText(getApplicationContext(), "跨境商品,必须填写真实身份证号和姓名", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
					try {
						if(!dialog.isShowing()){
							dialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Disabled until createOrderResult or a failure callback re-enables it, so a
					// double tap cannot create two orders.
					submit_order.setEnabled(false);
					createOrder();
				}else{
					toastText("选择收货地址");
				}
			 break;
		 case R.id.image_back:
			 // Before an order exists, back just leaves. After one exists, the user is asked to
			 // confirm leaving an unpaid order.
			 if(TextUtils.isEmpty(orderid))
			   back(null);
			 else
			   showrefDialog();
			 break;
		 case R.id.show_level_info:
			 // Built once on first tap and reused afterwards. It shows only a background image and
			 // closes on an outside touch.
			 if(dialog2 == null){
				 dialog2 = new Dialog(this, R.style.myDialog);
					ImageView image_bg = new ImageView(this);
					image_bg.setBackgroundResource(R.drawable.discount_bg);
					dialog2.setContentView(image_bg);
					dialog2.setCanceledOnTouchOutside(true);
			 }
			 dialog2.show();
			break;

		case R.id.address_layout:
			{
				Intent i = new Intent(GoodsSubmitOrderActivity.this, AddressMangerList.class);
				i.putExtra("targetClassName",GoodsSubmitOrderActivity.class.getName());
				i.putExtra("miyaid", miyaid);
				i.putExtra("type", 1);
				// Nothing in onActivityResult handles request code 2.
				startActivityForResult(i, 2);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
			break;
		case R.id.no_address_layout:
			// Ignores a tap that comes within one second of the previous guarded tap, so two quick
			// taps do not open the list twice.
			if(System.currentTimeMillis()-currentTime>1000){
					currentTime=System.currentTimeMillis();
				Intent i = new Intent(GoodsSubmitOrderActivity.this, AddressMangerList.class);
				i.putExtra("targetClassName",GoodsSubmitOrderActivity.class.getName());
				i.putExtra("miyaid", miyaid);
				i.putExtra("type", 1);
				startActivityForResult(i, 2);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
			break;
		case R.id.coupon_layout:
			if(System.currentTimeMillis()-currentTime>1000){
				currentTime=System.currentTimeMillis();
				Intent i = new Intent(GoodsSubmitOrderActivity.this, MyCouponActivity.class);
				i.putExtra("targetClassName", GoodsSubmitOrderActivity.class.getName());
				i.putExtra("miyaid", miyaid);
				// Passes the goods total (comprice), not the order total, to the coupon screen.
				i.putExtra("totalPrice",goodsOrderInfo.comprice);
				startActivityForResult(i, 3);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
			break;
		case R.id.weixin_pay:
			// The pay buttons do nothing until createOrder has stored an orderid.
			if(!TextUtils.isEmpty(orderid))
			payorders("wx");
			break;
		case R.id.alipay_pay:
			if(!TextUtils.isEmpty(orderid))
			payorders("alipay");
			break;
		case R.id.cancel_pay:
			showrefDialog();
			break;
		 }
	}
  /**
   * Listens only for the "updateaddress" action. The matching unregister is in onDestroy.
   */
  public void registerBoradcastReceiver() {
      IntentFilter myIntentFilter = new IntentFilter();
      myIntentFilter.addAction("updateaddress");
      // 注册广播    
      registerReceiver(broadcastReceiver, myIntentFilter);
  }
  class MyBroadcastReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  String action = intent.getAction();
		  try {
			// Copies the broadcast Address into the shopping bean's own Address type, which
			// createOrder and the submit check read.
			if("updateaddress".equals(action)){
				if (intent != null) {
					Address address1 = (Address) intent.getSerializableExtra("address");
					if (address1 != null) {
						// The city is only prefixed on screen. The stored address field keeps just
						// address1.address.
						if(!TextUtils.isEmpty(address1.city)){
							address.setText(address1.city + " " + address1.address);
						}else{
							address.setText(address1.address);
						}
						// Recomputes the ID row for the new address, so submit can check the new
						// identify value.
						enterShop(address1.identify);
						address_layout.setVisibility(View.VISIBLE);
						no_address_layout.setVisibility(View.GONE);
						address_name.setText(address1.name);
						address_phone.setText(address1.phone);
						// Creating the address here lets submit proceed even when the preview came
						// back without one. The name field maps to receiver.
						if(goodsOrderInfo.address==null){
							goodsOrderInfo.address = new com.zennelio.miya.bean.shoppingBean.Address();
							goodsOrderInfo.address.id = address1.id;
							goodsOrderInfo.address.phone = address1.phone;
							goodsOrderInfo.address.receiver = address1.name;
							goodsOrderInfo.address.address = address1.address;
							goodsOrderInfo.address.identify = address1.identify;
							goodsOrderInfo.address.flag = address1.flag;
						}else{
							goodsOrderInfo.address.id = address1.id;
							goodsOrderInfo.address.phone = address1.phone;
							goodsOrderInfo.address.receiver = address1.name;
							goodsOrderInfo.address.address = address1.address;
							goodsOrderInfo.address.identify = address1.identify;
							goodsOrderInfo.address.flag = address1.flag;
						}
					}
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }
  }
  
  /**
   * The pay-method popup: WeChat, Alipay and cancel buttons, handled in onClick. It takes no
   * focus, so the back key still reaches onKeyDown.
   */
  private PopupWindow createPayPopup(){
	  LinearLayout layout = new LinearLayout(this);
	  layout.setOrientation(LinearLayout.VERTICAL);
	  // ids and names are parallel arrays read at the same index. Each id matches a case in
	  // onClick.
	  int[] ids = {R.id.weixin_pay, R.id.alipay_pay, R.id.cancel_pay};
	  String[] names = {"微信支付", "支付宝支付", "取消"};
	  for(int i=0;i<ids.length;i++){
		  Button button = new Button(this);
		  button.setId(ids[i]);
		  button.setText(names[i]);
		  button.setOnClickListener(this);
		  layout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT,
				  LinearLayout.LayoutParams.WRAP_CONTENT);
	  }
	  PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT,
			  LinearLayout.LayoutParams.WRAP_CONTENT);
	  // Without setFocusable, the popup leaves key events to the activity, as the comment above
	  // notes.
	  popup.setAnimationStyle(R.style.popwindow_anim_style);
	  return popup;
  }
  /**
   * Confirming leaves for the order list filtered by the "待付款" type and finishes this screen.
   * Cancelling only closes the prompt so payment can continue.
   */
  private void showrefDialog(){
		BaseDialog aDialog = new BaseDialog(this) {
			public void setconfirm() {
				Intent intent = new Intent(getApplicationContext(),MyAllOrderActivity.class);
				intent.putExtra("type", "待付款");
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
			};
			public void setcancle() {
				dismissDialog();
			};
			public void setdismiss() {
			};
		};
		aDialog.settv_confirm("确认离开");
		aDialog.settv_cancle("继续支付");
		aDialog.setTitle("消息提示");
		aDialog.setContent("下单后30分钟订单被取消，请尽快完成支付");
		aDialog.showDialog();
  }
  @Override
  protected void onDestroy() {
	  super.onDestroy();
	  // Pairs with registerBoradcastReceiver in initData.
	  unregisterReceiver(broadcastReceiver);
	  // Dismissing a popup that is still showing keeps it from outliving its activity.
	  if(orderPaySelectPopup != null && orderPaySelectPopup.isShowing()){
		  orderPaySelectPopup.dismiss();
	  }
	  // Clears the order id as the screen is torn down.
	  orderid = null;
  }
	private void initView(){
		cardid_layout = (LinearLayout) findViewById(R.id.layout2);
		show_level_info = (TextView) findViewById(R.id.show_level_info);
		parent_layout = (ScrollView) findViewById(R.id.parent_layout);
		main_layout = (LinearLayout) findViewById(R.id.main_layout);
		commit_layout = (RelativeLayout) findViewById(R.id.commit_layout);
		// Hidden until setOrderData receives a status-0 preview.
		parent_layout.setVisibility(View.GONE);
		cardid = (TextView) findViewById(R.id.cardid);
		// The one loading dialog shared by every request on this screen. It is shown immediately
		// because prepareOrder runs right after initView.
		dialog  = DialogUtil.createLoadingDialog(getApplicationContext(),this);
		try {
			if(!dialog.isShowing()){
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		no_address_layout = (RelativeLayout) findViewById(R.id.no_address_layout);
		address_layout = (RelativeLayout) findViewById(R.id.address_layout);
		commentEdit = (EditText) findViewById(R.id.comment);
		address_name = (TextView) findViewById(R.id.address_name);
		total_mi = (TextView) findViewById(R.id.total_mi);
		address = (TextView) findViewById(R.id.address);
		address_phone = (TextView) findViewById(R.id.address_phone);
		back_textview_id = (TextView) findViewById(R.id.back_textview_id);
		total_price = (TextView) findViewById(R.id.total_price);
		order_price = (TextView) findViewById(R.id.order_price);
		deliver = (TextView) findViewById(R.id.deliver);
		image_back = (ImageView) findViewById(R.id.image_back);
		goods_list_view = (NoScrollListView) findViewById(R.id.goods_list_view);
		transit_price = (TextView) findViewById(R.id.transit_price);
		coupon_layout = (RelativeLayout) findViewById(R.id.coupon_layout);
		coupon_status = (TextView) findViewById(R.id.coupon_status);
		submit_order = (Button) findViewById(R.id.submit_order);
		back_textview_id.setText("确认订单");
	}
	private void initListener(){
		coupon_layout.setOnClickListener(this);
		image_back.setOnClickListener(this);
		show_level_info.setOnClickListener(this);
		submit_order.setOnClickListener(this);
		address_layout.setOnClickListener(this);
		no_address_layout.setOnClickListener(this);
		main_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            }
        });
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back follows the same rule as the back icon in onClick and is always consumed. Other
		// keys go to the default handling.
		if(keyCode==android.view.KeyEvent.KEYCODE_BACK){
			if(TextUtils.isEmpty(orderid)){
				back(null);
			}else{
				showrefDialog();
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
