/*
 * Lists the current user's own help requests in a fragment that offers pull-to-refresh, scroll
 * paging and a long-press menu to switch a request between public and private. onCreateView
 * inflates the layout and injects the views, and then initView and initData wire the listeners and
 * fire the first getdata. Responses go to disposed, which picks how to merge rows from
 * orderBychange and pullfalg. A long press opens an ItemMenuHelper; its menu click calls postData,
 * and a status of "1" flips the row's publicFlag locally and redraws the list.
 */
package com.zennelio.miya.activity.help;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.zennelio.miya.adapter.HelpsAdapter;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Helps;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.myview.ItemMenuHelper;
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

public class MyHelpListFragment extends Fragment
		implements AbsListView.OnScrollListener, PullToRefreshView1.OnFooterRefreshListener,
		PullToRefreshView1.OnHeaderRefreshListener {

	@ViewInject(R.id.home_refresh_view)
	private PullToRefreshView1 mPullToRefreshView = null;
	private View helpview;

	@ViewInject(R.id.help_listview)
	ListView mHelpListView = null;

	HelpsAdapter mAdapter;
	ArrayList<Helps> mHelpsList;

	/**
	 * Starts true, and both scroll paging and a header pull set it to false; nothing sets it back.
	 * Only responses handled before either of those clear the list.
	 */
	private boolean orderBychange = true;
	private long currentTime = 0;
	Config config;

	int lastVisibleIndex;
	private View footview;
	int firstVisibleItem;
	ItemMenuHelper helper1;
	Activity mActivity;
	Context mContext;
	/**
	 * Set to 0 by a header pull and to 1 by scroll paging. Once orderBychange is false, disposed
	 * reads it to choose the merge mode and which end of the refresh view to complete.
	 */
	private int pullfalg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// The application context serves the adapter, the footer inflater and the toasts;
		// mActivity serves the Application config, the menu helper and navigation.
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		helpview = inflater.inflate(R.layout.help_list_layout, container, false);
		// Fields are looked up inside the inflated helpview, which must happen before initView
		// touches them.
		AnnotationInjector.injectArrayViews(this, helpview);
		initView();
		initData();
		return helpview;
	}

	private void initView() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();
		footview = LayoutInflater.from(mContext).inflate(R.layout.listviewfootview, null);
		mHelpListView.addFooterView(footview);
		mHelpListView.setOnScrollListener(this);
		mHelpListView.setOnItemClickListener(new myOnItemClickListener());
	}

	private void initData() {
		config = ((ApplicationUtil) mActivity.getApplication()).getConfig();
		mHelpsList = new ArrayList<>();
		mAdapter = new HelpsAdapter(mContext, mHelpsList);
		mHelpListView.setAdapter(mAdapter);
		// The first page loads with no progress indicator and no refresh view to complete.
		getdata(false, "0", null);

		mHelpListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= mHelpsList.size()) {
					return false;
				}
				Helps helps = mHelpsList.get(position);
				// A menu appears only for rows whose type is not "A3SOFT" and that have a
				// publicFlag. A flag other than QP_PUBLIC or QP_PRIVATE gives an empty item list.
				// The event is consumed for every data row, even when no menu is shown.
				if (!"A3SOFT".equals(helps.type) && !TextUtils.isEmpty(helps.publicFlag)) {
					ArrayList<String> list = new ArrayList<>();
					if ("QP_PUBLIC".equals(helps.publicFlag)) {
						list.add("在问题推荐中隐藏");
					} else if ("QP_PRIVATE".equals(helps.publicFlag)) {
						list.add("公开到问题推荐");
					}
					if (helper1 == null) {
						// Created on the first qualifying long press and reused afterwards.
						helper1 = new ItemMenuHelper(mHelpListView, mActivity);
					}
					helper1.show(helps, new reportitemclick(), position);
					helper1.setMenuItems(list);
				}
				return true;
			}
		});
	}

	class reportitemclick implements ItemMenuHelper.OnMenuClickListener {

		@Override
		public void onMenuClick(int index, int objectId, Helps helps) {
			// Only index 0 acts; the menu built on long press holds at most that one entry.
			switch (index) {
			case 0:
				// postData uses objectId as an index into mHelpsList when it updates the row after
				// success.
				postData(objectId, helps.publicFlag, helps.id);
				if (helper1 != null) {
					helper1.hidden();
				}
				break;

			default:
				break;
			}
		}

	}

	private void postData(final int position, final String publicFlag, final int questionId) {
		// publicFlag is the row's value before the change; both the status sent and the local flip
		// derive from it.
		HttpUtil.doRequest("http://web.service.example//front/user/findhelpstatus.htm",
				new HttpUtil.CachedRequest(mActivity, false) {

			@Override
			protected boolean processResult(String result) throws Exception {
				StatusBean bean = JsonUtil.fromJson(result, StatusBean.class);
				if ("1".equals(bean.getStatus())) {
					Toast.makeText(mContext, bean.getReason(), Toast.LENGTH_LONG).show();
					if ("QP_PUBLIC".equals(publicFlag)) {
						// The row is updated in place, so the list shows the new state without a
						// reload.
						mHelpsList.get(position).publicFlag = "QP_PRIVATE";
					} else if ("QP_PRIVATE".equals(publicFlag)) {
						mHelpsList.get(position).publicFlag = "QP_PUBLIC";
					}
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, bean.getReason(), Toast.LENGTH_LONG).show();
				}
				// Returns true for any parsed status, including a status other than "1".
				return true;
			}

			@Override
			protected void processFailed(boolean isNetConnectTimeout) {
				// Failures other than a connection timeout show nothing.
				if (isNetConnectTimeout) {
					toastNoNet();
				}
			}

			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", config.getUsername());
				params.put("questionid", questionId);
				// Status 0 is sent for a row that is currently QP_PUBLIC and 1 for QP_PRIVATE; any
				// other flag sends no status.
				if ("QP_PUBLIC".equals(publicFlag)) {
					params.put("status", 0);
				} else if ("QP_PRIVATE".equals(publicFlag)) {
					params.put("status", 1);
				}
			}
		}, false);
	}

	private void getdata(final boolean showProgress, final String lastId, final PullToRefreshView1 refreshView) {
		// Only first-page requests (lastId "0") are cached, under the user name plus the URL.
		HttpUtil.doRequest("http://web.service.example/front/user/findhelpmylist.htm",
				new HttpUtil.CachedRequest(mActivity, "0".equals(lastId)
						? config.getUsername() + "_http://web.service.example/front/user/findhelpmylist.htm" : null) {

					@Override
					protected boolean processResult(String result) throws Exception {
						endRefresh();
						Log.i("我的求助结果", result);
						return disposed(result);
					}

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
						if (!"0".equals(lastId)) {
							params.put("lastId", lastId);
						}
						Log.i("我的求助", params.toString());
					}
				}, showProgress);
	}

	/**
	 * Returns true when the result is non-empty and no exception was thrown, and false otherwise;
	 * every branch notifies the adapter.
	 */
	final boolean disposed(String result) {
		boolean isSuccess = false;
		try {
			if (!TextUtils.isEmpty(result)) {
				ArrayList<Helps> helplist = JsonUtil.parseList(result, Helps.class);
				// Fewer than 10 rows marks the last page. Dropping the footer ends scroll paging,
				// since lastVisibleIndex can no longer equal getCount(); a full page adds it back.
				if (helplist != null && helplist.size() < 10) {
					mHelpListView.removeFooterView(footview);
				} else if (helplist != null && mHelpListView.getFooterViewsCount() == 0) {
					mHelpListView.addFooterView(footview);
				}
				if (orderBychange) {
					// Reached only while orderBychange is still true, so in practice only the
					// initial load clears the list before merging.
					mHelpsList.clear();
					JsonUtil.mergeList(mHelpsList, helplist, "id", true);
					mAdapter.notifyDataSetChanged();
					// An empty page leaves the cleared list empty and shows a toast.
					if ((helplist != null) && (helplist.size() <= 0)) {
						Toast.makeText(mContext, "无数据", Toast.LENGTH_SHORT).show();
					}
				} else {
					// A header pull (pullfalg 0) merges the fresh first page using the true mode
					// and completes the header. Scroll paging merges using the false mode and
					// completes the footer.
					if (pullfalg == 0) {
						JsonUtil.mergeList(mHelpsList, helplist, "id", true);
						mAdapter.notifyDataSetChanged();
						new StringBuilder("更新于:").append(new Date().toLocaleString());
						mPullToRefreshView.onHeaderRefreshComplete();
					} else {
						JsonUtil.mergeList(mHelpsList, helplist, "id", false);
						mAdapter.notifyDataSetChanged();
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= mHelpsList.size()) {
				return;
			}
			// Clicks within 1000 ms of the last accepted one are ignored, so a double tap does not
			// open two detail screens.
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				Intent intent = new Intent(mActivity, HelpDetailsActivity.class);
				intent.putExtra("targetClassName", HelpMainActivity.class.getName());
				intent.putExtra("helps", (Serializable) mHelpsList.get(position));
				intent.putExtra("position", position);
				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// the footer view is the last visible row: load the next page
			if (lastVisibleIndex == mAdapter.getCount()) {
				// Marks this as a footer load before the request, so disposed takes the append
				// path.
				pullfalg = 1;
				if (mHelpsList.size() > 0) {
					// lastId is the id of the last loaded row. An empty list has nothing to page
					// from, so the footer state is just closed.
					getdata(true, mHelpsList.get(mHelpsList.size() - 1).id + "", null);
					orderBychange = false;
				} else {
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		// Pull-up does no loading; paging happens through onScrollStateChanged.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		pullfalg = 0;
		getdata(true, "0", view);
		// The header reload goes through the merge path (pullfalg 0) rather than the clearing
		// path.
		orderBychange = false;
	}

}
