/*
 * Shows the current user's redeemed-order list in a pull-to-refresh ListView and keeps it current.
 * The constructor builds the adapter over orderForms, registers a receiver, inflates the layout
 * and requests the first page; getView then hands the inflated layout to the host. Header pulls,
 * footer pulls and the "updateorderlist" broadcast all go through getdata, whose success callback
 * passes the JSON to disposed. The refresh listeners set pullfalg before each request, and
 * disposed reads it to choose the header or footer merge, so it must be set before getdata runs.
 */
package com.zennelio.miya.activity.mi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.adapter.OrderAdapter;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Order;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 米币兑换订单列表界面
 */
public class MiDuihuanView implements AbsListView.OnScrollListener,
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	private PullToRefreshView mPullToRefreshView;// 下拉刷新
	private ListView listView;

	private Context mContext;
	private Activity mActivity;

	public OrderAdapter adapter;

	/**
	 * Backing list shared with the adapter; each change here is followed by notifyDataSetChanged
	 * so the ListView matches it.
	 */
	private ArrayList<Order> orderForms = new ArrayList<Order>();
	private TextView no_data;// 无数据提示

	private ImageUtils imageUtils;

	/**
	 * 0 selects the header merge in disposed, 1 the footer merge; as an int field it starts at 0.
	 */
	private int pullfalg;
	private View mitaskView;

	String miyaid;

	public MyBroadcastReceiver broadcastReceiver;// 广播接收器

	@SuppressWarnings("unchecked")
	public MiDuihuanView(Context context, Activity activity, String miyaid) {
		mContext = context;
		mActivity = activity;
		this.miyaid = miyaid;
		// The adapter is built before initView so listView.setAdapter receives a non-null adapter.
		adapter = new OrderAdapter(mActivity, mContext, orderForms, miyaid);
		ApplicationUtil application = (ApplicationUtil) activity
				.getApplication();
		imageUtils = application.getCacheHelper();
		broadcastReceiver = new MyBroadcastReceiver();
		registerBoradcastReceiver();
		initView();
		// First load has no lastId and no view; pullfalg is still 0, so disposed takes the header
		// branch.
		getdata(false, null, null);
	}

	public View getView() {
		return mitaskView;
	}

	public void initView() {
		mitaskView = LayoutInflater.from(mContext).inflate(
				R.layout.mitask_view, null);
		mPullToRefreshView = (PullToRefreshView) mitaskView
				.findViewById(R.id.mi_refresh_view);
		listView = (ListView) mitaskView.findViewById(R.id.mitask_listview);
		no_data = (TextView) mitaskView.findViewById(R.id.no_data);

		listView.setAdapter(adapter);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView.setLastUpdated();
		listView.setOnScrollListener(this);
	}

	@SuppressWarnings("unchecked")
	private void getdata(final boolean refresh, final String lastId,
			final PullToRefreshView view) {
		// Only first-page requests get a cache key (url, "_" and miyaid); paged requests pass a
		// null key.
		String key = null;
		String url = "http://service.example/front/mall/myorders.htm";
		if (lastId == null) {
			key = url + "_" + miyaid;
		}

		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(mContext, key) {

			// Closes whichever indicator started this request: footer when paging by lastId,
			// header otherwise; loads without a view close nothing here.
			private void endRefresh() {
				if (view != null) {
					if (lastId != null) {
						view.onFooterRefreshComplete();
					} else {
						view.onHeaderRefreshComplete();
					}
				}
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				// On success the indicator is closed inside disposed rather than by endRefresh.
				disposed(result);
				Log.i("订单", result);
				return true;
			}

			@Override
			protected void processFailed(boolean hasCache) {
				if (hasCache) {
					toastNoNet();
				}
				endRefresh();
			}

			@Override
			protected void initParams(Map<String, Object> map) {
				map.put("miyaid", miyaid);
				if (lastId != null) {
					map.put("lastId", lastId);
				}
				Log.i("----我的订单------>",
						"http://service.example/front/mall/myorders.htm"
								+ map.toString());
			}
		}, refresh);
	}

	/**
	 * 解析数据 刷新数据
	 * 
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	final void disposed(String result) {
		try {
			List<Order> forms = JsonUtil.parseList(result,
					Order.class);
			// Both branches merge on the "id" field; the header branch passes true and the footer
			// branch false.
			if (pullfalg == 0) {
				JsonUtil.mergeList(orderForms, forms, "id", true);
				adapter.notifyDataSetChanged();
				new StringBuilder("更新于:").append(new Date().toLocaleString());
				mPullToRefreshView.onHeaderRefreshComplete();
			} else {
				JsonUtil.mergeList(orderForms, forms, "id", false);
				adapter.notifyDataSetChanged();
				// Selects one row past the row that was at the top when loading began, e.g. row 6
				// if row 5 was first visible, so the list does not jump back to the start.
				listView.setSelection(firstVisibleItem + 1);
				mPullToRefreshView.onFooterRefreshComplete();
			}

			adapter.notifyDataSetChanged();
			// The empty-data hint shows only when the merged list holds no orders.
			if (orderForms != null && orderForms.size() > 0) {
				no_data.setVisibility(View.GONE);
			} else {
				no_data.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pullfalg = 1;
		// With no orders there is no last id to page from, so the footer is closed at once.
		if (orderForms.size() > 0) {
			// The paging cursor is the id of the last order held, e.g. the tenth item when ten are
			// loaded.
			String lastid = String.valueOf(orderForms.get(
					orderForms.size() - 1).id);
			getdata(true, lastid, view);
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pullfalg = 0;
		getdata(true, null, view);
	}

	int firstVisibleItem;// 当前第一个可见的item的位置

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Recorded on every scroll so disposed can restore the position after an append.
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 注册广播接收器
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("updateorderlist");
		mActivity.registerReceiver(broadcastReceiver, myIntentFilter);
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("updateorderlist".equals(action)) {// 刷新订单列表
				// Clears the list before reloading so the fresh first page replaces all rows
				// instead of merging into the old ones.
				orderForms.clear();
				adapter.notifyDataSetChanged();
				getdata(false, null, null);// 发送请求
			}
		}
	}

}
