/*
 * Shows a paged list of groups fetched from the URL passed in the launching intent, and opens a
 * group's page when a row is tapped. onCreate loads the first page. A pull-down reload and a
 * scroll that brings the footer row into view both go through getdata, which posts miyaid plus an
 * optional lastId and hands the response to disposed. The pullfalg field, set before each request,
 * tells disposed whether to replace the list (0) or append to it (1). The footer view also acts as
 * the paging trigger: disposed removes it once no more pages are expected, which stops further
 * scroll loads.
 */
package com.zennelio.miya.activity.mrecommend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.GroupListAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MoregroupActivity extends CommonActivity implements
		AbsListView.OnScrollListener, PullToRefreshView1.OnFooterRefreshListener,
		PullToRefreshView1.OnHeaderRefreshListener {
	private Activity mActivity;
	private PullToRefreshView1 mPullToRefreshView;
	View footview;
	private ListView listView;
	/**
	 * Backing list of the adapter; disposed changes it in place and then notifies the adapter, so
	 * this same instance has to be kept.
	 */
	private ArrayList<Grouphome> grouphomelist;
	private GroupListAdapter adapter;
	@ViewInject(R.id.img_back)
	ImageView img_back;
	Dialog dialog;
	ApplicationUtil applicationUtil;
	Config config;
	String miyaid;
	String url;
	/**
	 * 0 makes the next response replace the list (initial load and pull-down), 1 makes it append
	 * (scroll paging); it stays 0 until the first scroll load.
	 */
	private int pullfalg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moregrouplayout);
		ViewUtils.inject(this);
		mActivity = this;
		initDate();
		initView();
		// pullfalg is still 0 here, so the first response replaces the list; with from null no
		// lastId is sent and no cache key is used.
		getdata(false,null,null);
	}
	public void initDate() {
		grouphomelist = new ArrayList<Grouphome>();
		adapter = new GroupListAdapter(mActivity, grouphomelist, 0);
		dialog = DialogUtil.createLoadingDialog(mActivity, mActivity, "");
		config = ((ApplicationUtil) mActivity.getApplication()).getConfig();
		miyaid = config.getUsername();
		url = getIntent().getStringExtra("url");
	}
	public void initView() {
		mPullToRefreshView = (PullToRefreshView1) findViewById(R.id.moreg_refresh_view);
		listView = (ListView) findViewById(R.id.moreg_list);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();
		footview = LayoutInflater.from(mActivity.getApplicationContext())
				.inflate(R.layout.listviewfootview,
						null);
		// With no header views the footer sits at position adapter.getCount(), which
		// onScrollStateChanged compares against to detect the end of the list.
		listView.addFooterView(footview);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new myOnItemClickListener());
	}
	class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rejects the footer row, whose position equals the list size, and any other
			// out-of-range position.
			if (position >= 0 && position < grouphomelist.size()) {
				Intent intent = new Intent(mActivity, OpenQun.class);
				intent.putExtra("flag", "qunzu");
				intent.putExtra("Groupsid", grouphomelist.get(position)
						.getGroupids());
				intent.putExtra("targetClassName", MoregroupActivity.class.getName());
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		}

	}
	/**
	 * 返回键
	 */
	@OnClick(R.id.img_back)
	public void mback(View v) {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	/**
	 * Updated by onScroll; lastVisibleIndex is the position of the last visible row, footer
	 * included.
	 */
	int firstVisibleItem;
	int lastVisibleIndex;

	// listview的数据处理方法
	final boolean disposed(String resultString) {
		try {
			// Any parse failure lands in the catch below and makes disposed return false to the
			// request callback.
			List<Grouphome> bank = JsonUtil.parseList(resultString, Grouphome.class);
			// An empty page is taken as the end of the data. A first-page reload adds the footer
			// back so that paging can resume.
			if (pullfalg == 0 && listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footview);
			}
			if (bank.size() <= 0 && listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footview);
			}
			// Reload path: the old rows are cleared before the new page is merged by the groupids
			// key; the append path merges into the rows already shown.
			if (pullfalg == 0) {
				grouphomelist.clear();
				JsonUtil.mergeList(grouphomelist, bank,
						"groupids", true);
				adapter.notifyDataSetChanged();
				Date date = new Date();
				String text = "更新于:" + date.toLocaleString();
				mPullToRefreshView.onHeaderRefreshComplete();
			} else {
				JsonUtil.mergeList(grouphomelist, bank,
						"groupids", false);
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
			}
			// Fewer than 10 rows in total is treated as the end of the data, e.g. a first page of
			// 7 groups removes the footer so scrolling never asks for a second page.
			if (grouphomelist.size() < 10 && listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footview);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	// 请求群组列表，from为已加载的最后一个群组id
	private void getdata(boolean b, final String from,
			final PullToRefreshView1 view) {

		// A cache key is built only when from is "0"; callers passing null or a real group id get
		// no key.
		HttpUtil.doRequest(url, new HttpUtil.CachedRequest(mActivity,
				"0".equals(from) ? (miyaid + "_") : null) {

			// Stops the spinner that started the request: a real lastId means a footer load, while
			// null or "0" means a header load; nothing happens when no view was passed, as on the
			// initial and scroll loads.
			private void endRefresh() {
				if (view != null)
					if (from != null && !"0".equals(from))
						view.onFooterRefreshComplete();
					else
						view.onHeaderRefreshComplete();
			}

			@Override
			protected void processFailed(boolean netWorkConnected) {
				endRefresh();
			}

			@Override
			protected boolean processResult(String resultString) throws Exception {
				try {
					// Closing the loading dialog is guarded so a failure there cannot keep the
					// result from being processed.
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				endRefresh();
				return disposed(resultString);
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				if (from != null)
					params.put("lastId", from);
				Log.i("==推荐群组=>", url + params.toString());
			}
		}, b);
	}

	// 上拉刷新
	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		// Footer pulls load nothing; paging is driven by onScrollStateChanged instead, so the
		// spinner is closed at once.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		pullfalg = 0;

		getdata(true,null,view);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()) {
			pullfalg = 1;
			if (grouphomelist.size() > 0) {
				getdata(true,grouphomelist.get(grouphomelist.size() - 1)
						.getGroupids(),null);
			} else {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// Minus one turns the count into an index: first 3 with 8 visible gives 10.
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}
}
