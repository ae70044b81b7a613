/*
 * Shows the saved addresses for the account given by the "miyaid" intent extra, loaded by an HTTP
 * request into the shared addresses list. The adapter and every listener read that one field, so
 * each change replaces or edits it and then calls notifyDataSetChanged. Tapping a row broadcasts
 * "updateaddress" with that Address and closes the screen. A long press opens a PopupMenu whose
 * two entries either open SaveAddress to edit the address or send a delete request. A receiver
 * registered in onCreate and unregistered in onDestroy reloads the list on "updateaddresslist".
 */
package com.zennelio.miya.activity.mi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Address;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.uitls.PopupMenu;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddressMangerList extends CommonActivity implements PopupMenu.MenuCallback {
	@ViewInject(R.id.addresslistview)
	private ListView addresslistview;
	/**
	 * The adapter keeps no copy of the data, so reassigning addresses and notifying is enough to
	 * refresh the rows.
	 */
	AddressListAdapter adapter = new AddressListAdapter();
	ArrayList<Address> addresses;
	String miyaid;
	private MyBroadcastReceiver broadcastReceiver;
	private PopupMenu helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addresslist_layout);
		// Injection has to run before setAdapter, because addresslistview stays null until then.
		ViewUtils.inject(this);
		initdata();
		addresslistview.setAdapter(adapter);
		// The receiver must exist before registerBoradcastReceiver, which registers this field.
		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
		addresslistview.setOnItemClickListener(new Onitemclick());
		addresslistview.setOnItemLongClickListener(new OnitemLongclick());
		// This activity is passed as the menu callback, so getMenus, getTitle and onMenuClick
		// below serve this popup.
		helper = new PopupMenu(addresslistview, this);
	}

	private void initdata() {
		// miyaid is both the request parameter and part of the cache key, so a missing extra makes
		// it null in both.
		miyaid = getIntent().getStringExtra("miyaid");
		addresses = new ArrayList<Address>();
		getdata();
	}

	@OnClick(R.id.back)
	private void back1(View v) {
		AddressMangerList.this.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * Holds the time of the last accepted add tap; starting at 0 lets the first tap through.
	 */
	private long currentTime = 0;

	@OnClick(R.id.add_address)
	private void add_address(View v) {
		// Taps less than one second after the last accepted tap are dropped; taps at 5000 ms and
		// 5600 ms open SaveAddress only once.
		if (System.currentTimeMillis() - currentTime > 1000) {
			currentTime = System.currentTimeMillis();
			Intent intent = new Intent(this,
					SaveAddress.class);
			intent.putExtra("targetClassName", SaveAddress.class.getName());
			intent.putExtra("miyaid", miyaid);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	private void getdata() {
		// The cache key joins miyaid and the URL, so each account has its own cached list.
		HttpUtil.doRequest("http://web.shop.example/front/mall/address.htm", new HttpUtil.CachedRequest(
				getApplicationContext(), miyaid + "_"
						+ "http://web.shop.example/front/mall/address.htm") {

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				Log.i("----地址列表----->", "http://web.shop.example/front/mall/address.htm" + params.toString());
			}

			@Override
			protected boolean processResult(String content) throws Exception {
				try {
					ArrayList<Address> list = JsonUtil.parseList(
							content, Address.class);
					// A null parse result counts as a failure and leaves the current rows on
					// screen.
					if (list == null) {
						return false;
					}
					// The old list is emptied, then the field points to the parsed list, which
					// getCount and getView read from then on.
					addresses.clear();
					addresses = list;
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void processFailed(boolean isCachedData) {
				// Only a failure flagged as cached data shows the no-network toast; other failures
				// pass without a message.
				if (isCachedData) {
					toastNoNet();
				}
			}
		}, false);
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("updateaddresslist");
		registerReceiver(broadcastReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the receiver is released when the activity is
		// destroyed.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("updateaddresslist".equals(action)) {
				getdata();
			}
		}
	}

	class AddressListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return addresses.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		/**
		 * A value of -1 means no row is selected; setSelectItem only takes effect on the next
		 * redraw.
		 */
		private int selectItem = -1;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only when no recycled view is passed in is a new row inflated and its text views
			// stored in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.address_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.phone = (TextView) convertView.findViewById(R.id.phone);
				holder.detail = (TextView) convertView
						.findViewById(R.id.address_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Address address = addresses.get(position);
			holder.name.setText(address.name);
			holder.phone.setText(address.phone);
			holder.detail.setText(address.address);
			// Drawing the selected row sends its address again, so any redraw after a selection
			// repeats the "updateaddress" broadcast.
			if (position == selectItem) {
				// 发送选中地址的广播
				Intent intent = new Intent("updateaddress");
				intent.setPackage(getPackageName());
				intent.putExtra("address", addresses.get(selectItem));
				sendBroadcast(intent);
				convertView.setBackgroundResource(R.drawable.address_p);
			} else {
				convertView.setBackgroundResource(R.drawable.item_press_bg);
			}

			return convertView;
		}
	}

	class ViewHolder {
		TextView name;
		TextView phone;
		TextView detail;
	}

	class Onitemclick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions outside the current list are ignored so that addresses.get cannot throw.
			if (position < 0 || position >= addresses.size()) {
				return;
			}
			adapter.setSelectItem(position);
			adapter.notifyDataSetChanged();
			Intent intent = new Intent("updateaddress");
			intent.setPackage(getPackageName());
			intent.putExtra("address", addresses.get(position));
			sendBroadcast(intent);

			AddressMangerList.this.finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}

	class OnitemLongclick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			helper.show(position);
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	}

	@Override
	public String getTitle(int position) {
		return "主体功能";
	}

	@Override
	public void onMenuClick(int menuPosition, int itemPosition) {
		// Only the upper bound is checked; a row index beyond a list that has since shrunk is
		// ignored.
		if (itemPosition >= addresses.size()) {
			return;
		}
		final Address address = addresses.get(itemPosition);
		// Menu positions follow the order in getMenus: 0 is the first entry (edit) and 1 is the
		// second (delete).
		switch (menuPosition) {
		case 0:
			Log.i("地址修改", "******" + itemPosition + "*******");
			Intent intent = new Intent(this,
					SaveAddress.class);
			intent.putExtra("targetClassName", SaveAddress.class.getName());
			intent.putExtra("miyaid", miyaid);
			intent.putExtra("address", address);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);

			helper.hidden();
			break;
		case 1:
			Log.i("地址删除", "*************");
			delete(address);
			helper.hidden();
			break;
		}
	}

	@Override
	public List<String> getMenus() {
		List<String> lists = new ArrayList<String>();
		lists.add("修改");
		lists.add("删除");
		return lists;
	}

	private void delete(final Address address) {
		// The delete request sends only the address id.
		HttpUtil.doRequest("http://web.shop.example/front/mall/deladdress.htm", new HttpUtil.CachedRequest(this, false) {

			protected void initParams(Map<String, Object> params) {
				params.put("id", address.id);
				Log.i("删除地址", "http://web.shop.example/front/mall/deladdress.htm" + params.toString());
			}

			@Override
			protected boolean processResult(String content) throws Exception {
				content = JsonUtil.fromJson(content, ResponseStatus.class)
						.getStatus();
				// The local row is removed only when the status is "1"; any other status leaves
				// the list as it is, and true is returned either way.
				if ("1".equals(content)) {
					// The object removed is the same one that onMenuClick read from this list.
					addresses.remove(address);
					adapter.notifyDataSetChanged();
				}
				return true;
			}

			@Override
			protected void processFailed(boolean isCachedData) {
			}
		}, false);
	}
}
