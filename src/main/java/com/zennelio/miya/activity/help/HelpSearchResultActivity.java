/*
 * Shows help entries that match a search keyword taken from the launching Intent, in a
 * pull-to-refresh list that loads more pages as the user scrolls. onCreate injects the views,
 * initView wires the listeners, and initData starts the first request through getdata, whose
 * callback passes the JSON to disposed. disposed replaces or appends rows in mHelpsList according
 * to orderBychange, which a header pull sets to true and scroll paging sets to false. A footer row
 * stands for "more pages may exist", and tapping a data row opens HelpDetailsActivity with that
 * entry.
 */
package com.zennelio.miya.activity.help;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.HelpsAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Helps;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class HelpSearchResultActivity extends CommonActivity
		implements AbsListView.OnScrollListener, PullToRefreshView1.OnFooterRefreshListener,
		PullToRefreshView1.OnHeaderRefreshListener {

	@ViewInject(R.id.home_refresh_view)
	private PullToRefreshView1 mPullToRefreshView = null;
	private View helpview;

	@ViewInject(R.id.help_listview)
	private ListView mHelpListView = null;
	@ViewInject(R.id.tv_top_nav_title)
	private TextView tv_tile = null;
	@ViewInject(R.id.ibt_top_nav_left)
	private ImageButton ibt_top_nav_left = null;

	private HelpsAdapter mAdapter;
	private ArrayList<Helps> mHelpsList;
	/**
	 * True when the next response should replace the list (first load or header pull), false when
	 * it should be appended after a scroll-triggered page.
	 */
	private boolean orderBychange = true;
	/**
	 * Time of the last accepted item click, used to drop clicks that come less than 1000 ms apart.
	 */
	private long currentTime = 0;
	Config config;

	/**
	 * Index of the last row on screen, footer included, written by onScroll and read when
	 * scrolling stops.
	 */
	int lastVisibleIndex;
	private View footview;
	int firstVisibleItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_search);
		AnnotationInjector.injectViews(this);
		initView();
		initData();
	}

	private void initView() {
		tv_tile.setText("搜索结果");
		ibt_top_nav_left.setVisibility(View.VISIBLE);

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();
		// Added before initData sets the adapter, so the list starts with the footer row that
		// onScrollStateChanged uses as its paging trigger.
		footview = LayoutInflater.from(this).inflate(R.layout.listviewfootview, null);
		mHelpListView.addFooterView(footview);

		mHelpListView.setOnScrollListener(this);
		mHelpListView.setOnItemClickListener(new myOnItemClickListener());
	}

	private void initData() {
		config = ((ApplicationUtil) getApplication()).getConfig();
		mHelpsList = new ArrayList<Helps>();
		mAdapter = new HelpsAdapter(this, mHelpsList);
		mHelpListView.setAdapter(mAdapter);
		// The first page is loaded without a progress indicator and with no refresh view to
		// complete.
		getdata(false, "0", null);
	}

	private void getdata(final boolean showProgress, final String lastId,
			final PullToRefreshView1 refreshView) {
		// Only first-page requests (lastId "0") get a cache key built from the user name and the
		// URL; later pages pass null.
		HttpUtil.doRequest("http://web.service.example/front/user/findhelplist.htm",
				new HttpUtil.CachedRequest(this, "0".equals(lastId)
						? config.getUsername() + "_http://web.service.example/front/user/findhelplist.htm" : null) {

					@Override
					protected boolean processResult(String result) throws Exception {
						// The refresh view is completed before parsing, so its spinner stops
						// whatever disposed returns.
						endRefresh();
						return disposed(result);
					}

					// A non-"0" lastId is a footer load and "0" is a header reload. refreshView is
					// null for the initial load and for scroll paging, so nothing is completed in
					// those cases.
					private void endRefresh() {
						if (refreshView != null)
							if (!"0".equals(lastId)) {
								refreshView.onFooterRefreshComplete();
							} else {
								refreshView.onHeaderRefreshComplete();
							}
					}

					@Override
					protected void processFailed(boolean isNetConnectTimeout) {
						endRefresh();
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", config.getUsername());
						// The keyword extra is read again on each request, so every page searches
						// for the same term.
						params.put("keyword", getIntent().getStringExtra("keyword"));
						if (!"0".equals(lastId)) {
							params.put("lastId", lastId);
						}
					}
				}, showProgress);
	}

	/**
	 * Returns true whenever the result is non-empty and parsing and the list updates did not
	 * throw; returns false for an empty string or an exception.
	 */
	final boolean disposed(String result) {
		boolean isSuccess = false;
		try {
			if (!TextUtils.isEmpty(result)) {
				ArrayList<Helps> helpslist = JsonUtil.parseList(result, Helps.class);
				// A page with fewer than 10 rows is taken as the last one. Removing the footer
				// also ends scroll paging, because lastVisibleIndex can then reach only getCount()
				// - 1. A full page adds the footer back.
				if (helpslist != null && helpslist.size() < 10) {
					mHelpListView.removeFooterView(footview);
				} else if (helpslist != null && mHelpListView.getFooterViewsCount() == 0) {
					mHelpListView.addFooterView(footview);
				}
				if (orderBychange) {
					// On a replacing load, an empty page leaves the old rows in place and only
					// shows a toast.
					if (helpslist != null && helpslist.size() > 0) {
						mHelpsList.clear();
						mHelpsList.addAll(helpslist);
						JsonUtil.mergeList(mHelpsList, helpslist, "id", true);
						mAdapter.notifyDataSetChanged();
						new StringBuilder("更新于:").append(new Date().toLocaleString());
						mPullToRefreshView.onHeaderRefreshComplete();
					} else if ((helpslist != null) && (helpslist.size() <= 0)) {
						Toast.makeText(this, "无数据", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Appends the next page, merging on the id field.
					JsonUtil.mergeList(mHelpsList, helpslist, "id", false);
					mAdapter.notifyDataSetChanged();
					mPullToRefreshView.onFooterRefreshComplete();
				}
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	@OnClick(R.id.ibt_top_nav_left)
	public void backMain(View view) {
		back(null);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// For example, with rows 5 to 14 on screen (firstVisibleItem 5, visibleItemCount 10),
		// lastVisibleIndex is 14.
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging is checked only once scrolling stops. With 10 rows loaded, the footer sits at
		// index 10, so it is on screen when lastVisibleIndex equals getCount(), which is 10.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// the footer view is the last visible row: load the next page
			if (lastVisibleIndex == mAdapter.getCount()) {
				if (mHelpsList.size() > 0) {
					orderBychange = false;
					// The id of the last loaded row is sent as lastId for the next page. With an
					// empty list there is nothing to page from, so the footer state is just
					// closed.
					getdata(true, mHelpsList.get(mHelpsList.size() - 1).id + "", null);
				} else {
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		// A pull-up gesture loads nothing and is closed at once, because paging is driven by the
		// scroll listener.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		getdata(true, "0", view);
		// The flag is set after getdata returns, so this response is treated as a replacement only
		// if it is handled after this line runs.
		orderBychange = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AnnotationInjector.unregisterReceivers(this);
	}

	class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions at or beyond the list size belong to the footer row and are ignored.
			if (position >= mHelpsList.size()) {
				return;
			}
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				Intent intent = new Intent(HelpSearchResultActivity.this, HelpDetailsActivity.class);
				intent.putExtra("targetClassName", HelpMainActivity.class.getName());
				// The detail screen receives the selected Helps object, its row position, and
				// HelpMainActivity's class name as targetClassName.
				intent.putExtra("helps", (Serializable) mHelpsList.get(position));
				intent.putExtra("position", position);
				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}
	}
}
