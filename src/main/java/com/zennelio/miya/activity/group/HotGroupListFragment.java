/*
 * Shows a paged list of hot groups (orderBy 2) for a keyword. It starts from a list passed in the
 * fragment arguments, or fetches the first page when that list is empty or missing. getdata
 * requests a page, using the last loaded group id as the cursor. disposed merges the result into
 * grouphomelist according to two flags: change for the initial load, and pullfalg for header
 * refresh (0) or next page (1). Stopping the scroll at the footer loads the next page, and pulling
 * the header reloads the first page. Tapping a row opens OpenQun for that group.
 */
package com.zennelio.miya.activity.group;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.zennelio.miya.adapter.GroupListAdapter;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HotGroupListFragment extends Fragment implements
		AbsListView.OnScrollListener, PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Filled in by onScroll; lastVisibleIndex is the position of the last row on screen, counting
	 * the footer.
	 */
	int lastVisibleIndex, firstVisibleItem;
	/**
	 * True only for the initial fetch, so disposed replaces the list instead of merging.
	 */
	private boolean change = false;

	private ArrayList<Grouphome> grouphomelist = null;
	private View groupview;
	private Activity mActivity;
	private UserDBManager mUserDB = null;
	private Config config;
	@ViewInject(R.id.search_group_list)
	private ListView listView;
	private GroupListAdapter adapter;
	private View footview;
	String miyaid;
	String keyword;

	/**
	 * 0 means a header refresh and 1 means a scroll-triggered next page; it starts at 0.
	 */
	private int pullfalg;
	@ViewInject(R.id.search_group_refresh_view)
	private PullToRefreshView mPullToRefreshView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		config = ((ApplicationUtil) mActivity.getApplication()).getConfig();
		// If the config has no username, initData falls back to the stored user's miyaid.
		miyaid = config.getUsername();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		groupview = inflater.inflate(R.layout.search_group_fragment, container,
				false);
		AnnotationInjector.injectArrayViews(this, groupview);
		// getArguments() must be non-null. The list may be absent, and initData replaces a null
		// list with an empty one.
		grouphomelist = (ArrayList<Grouphome>) getArguments().getSerializable(
				"groupList");
		keyword = getArguments().getString("keyword");
		initData();
		return groupview;
	}

	private void initData() {
		mUserDB = ((ApplicationUtil) mActivity.getApplication())
				.getDBManager(UserDBManager.class);
		if (TextUtils.isEmpty(miyaid)) {
			miyaid = mUserDB.getUser().getMiyaid();
		}
		if (null == grouphomelist) {
			grouphomelist = new ArrayList<Grouphome>();
		}
		adapter = new GroupListAdapter(mActivity, grouphomelist, 1);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView.setLastUpdated();
		// 给listView添加脚布局
		footview = LayoutInflater.from(mActivity).inflate(
				R.layout.listviewfootview, null); 
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(footview);

		listView.setAdapter(adapter);

		listView.setOnScrollListener(this);
		
		listView.setOnItemClickListener(new myOnItemClickListener());

		// The code treats a seeded list of fewer than 10 groups as the last page and drops the
		// footer. An empty list sets change and fetches page "0".
		if (null != grouphomelist && grouphomelist.size() > 0) {
			if (grouphomelist.size() < 10) {
				listView.removeFooterView(footview);
			}
		} else {
			change = true;
			getdata(false, "0", null);
		}
	}

	private void getdata(boolean show, final String lastId,
			final PullToRefreshView refreshView) {
		// Only the first page ("0") is cached, keyed per user and keyword. Later pages are always
		// fetched.
		String cacheKey = "0".equals(lastId) ? miyaid + "_" + keyword : null;
		HttpUtil.doRequest("http://api.example/front/group/list.htm", new HttpUtil.CachedRequest(
				mActivity, cacheKey) {
			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", miyaid);
				params.put("orderBy", 2);  //查询热门群列表
				if (!"0".equals(lastId)) {
					params.put("lastId", lastId);
				}
				params.put("keyword", keyword);
			}

			// Ends the header animation for a first-page request and the footer animation
			// otherwise. It does nothing when refreshView is null, which is the case for the
			// initial and scroll loads.
			private void endRefresh() {
				if (null != refreshView) {
					if ("0".equals(lastId)) {
						refreshView.onHeaderRefreshComplete();
					} else {
						refreshView.onFooterRefreshComplete();
					}
				}
			}

			@Override
			protected void processFailed(boolean isNetError) {
				endRefresh();
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				endRefresh();
				return disposed(result);
			}
		}, show);
	}

	/**
	 * Parses the page into groups. A null page or one with fewer than 10 groups removes the
	 * footer; a full page adds it back if it is missing. The merge then depends on state: change
	 * clears the list and merges with true, pullfalg 0 merges with true, and otherwise the merge
	 * uses false. For example, a scroll load that returns 7 groups merges with false and removes
	 * the footer. Any exception returns false to the request.
	 */
	final boolean disposed(String status) {
		boolean result = true;
		try {
			List<Grouphome> group = JsonUtil.parseList(status, Grouphome.class);
			if (group == null || group.size() < 10) {
				listView.removeFooterView(footview);
			} else if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footview);
			}
			if (change) {
				grouphomelist.clear();
				JsonUtil.mergeList(grouphomelist, group, "groupids", true);
				adapter.notifyDataSetChanged();
			} else if (pullfalg == 0) {
				JsonUtil.mergeList(grouphomelist, group, "groupids", true);
				adapter.notifyDataSetChanged();
				String time = "更新于:" + new Date().toLocaleString();
				mPullToRefreshView.onHeaderRefreshComplete();
			} else {
				JsonUtil.mergeList(grouphomelist, group, "groupids", false);
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops and the last visible position equals adapter.getCount(). With
		// no header views, that position is the footer row just past the last group.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == adapter.getCount()) {
			pullfalg = 1;
			if (grouphomelist.size() > 0) {
				// The last group's id is the paging cursor. change is cleared after the call so
				// that later results merge instead of replacing.
				getdata(true, grouphomelist.get(grouphomelist.size() - 1)
						.getGroupids(), null);
				change = false;
			} else {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// For example, firstVisibleItem 5 with 6 rows visible gives lastVisibleIndex 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	class myOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position check ignores taps on the footer row, whose position equals the list
			// size.
			if (position < grouphomelist.size()) {
				Grouphome items = grouphomelist.get(position);
				Intent groups = new Intent(mActivity, OpenQun.class);
				groups.putExtra("flag", "qunzu");
				groups.putExtra("Groupsid", items.getGroupids());
				groups.putExtra("targetClassName",
						SearchGroupActivity.class.getName());
				ActivityAnimUtil.setTransition(R.anim.push_right_in,
						R.anim.push_left_out);
				startActivity(groups);
				mActivity.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_left_out);
			}
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A footer pull only ends its animation. Next pages come from onScrollStateChanged
		// instead.
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A header pull refetches page "0", which uses the cache key, and passes the view so
		// endRefresh completes the header animation.
		pullfalg = 0;
		getdata(true, "0", view);
		change = false;
	}
}
