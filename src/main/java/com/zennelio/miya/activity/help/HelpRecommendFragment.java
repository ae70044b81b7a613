/*
 * Shows a paged list of help entries fetched from findhelplist.htm for the current user. The first
 * page is requested with lastId "0", which happens on creation and on a pull-down header refresh;
 * later pages are requested with the id of the last loaded item when the list comes to rest at its
 * bottom. Every response goes through disposed, which uses the orderBychange flag to choose
 * between replacing the list and merging a new page into it, and which adds or removes the footer
 * based on the page size. The fragment also takes over the host activity's title button to open
 * the search screen, and binds it again each time the tab is shown.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.zennelio.miya.adapter.HelpsAdapter;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Helps;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/*
 * 问题推荐
 */
public class HelpRecommendFragment extends Fragment implements AbsListView.OnScrollListener,PullToRefreshView1.OnFooterRefreshListener, PullToRefreshView1.OnHeaderRefreshListener{
	/**
	 * Set in onCreate; used to reach the host's title button and application, and to start
	 * activities.
	 */
	Activity mActivity;
	private Context mContext = null;
	/**
	 * 发送
	 */
	private TextView mSendBtn = null;
	@ViewInject(R.id.home_refresh_view)
	private PullToRefreshView1 mPullToRefreshView = null;
	/**
	 * 求助列表
	 */
	@ViewInject(R.id.help_listview)
	private ListView mHelpListView = null;
	/**
	 * The one list handed to the adapter; it is changed in place, so notifyDataSetChanged is
	 * enough to redraw.
	 */
	private ArrayList<Helps> mHelpsList;  
	/**
	 * listview滑动中第一个item的index。
	 */
	int firstVisibleItem;  
	/**
	 * 最后一个item的index
	 */
	int lastVisibleIndex;  
	/**
	 * listview.footview
	 */
	private View footview;  
	/**
	 * 最新,
	 */
	private boolean orderBychange = true;
	/**
	 * Mode flag read by disposed: true replaces the list with the response (refresh), false merges
	 * the response as a further page.
	 */
	private HelpsAdapter mAdapter;
	private View helpview;
	/**
	 * Time of the last accepted item click, used to drop taps within 1000 ms.
	 */
	long currentTime = 0 ;
	/**
	 * 提升Config
	 */
	Config config;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		mContext = getActivity().getApplicationContext();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		helpview = inflater.inflate(R.layout.help_list_layout, container, false);
		//注解
		AnnotationInjector.injectArrayViews(this, helpview);
		initView();
		initData();
		return helpview;
	}
	private void initView() {
		// Found in the host activity's layout rather than helpview, so this button is shared with
		// the other tabs.
		mSendBtn = (TextView) mActivity.findViewById(R.id.create_group);
		//下拉用的类
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		new Date().toLocaleString();
		PullToRefreshView1.setLastUpdated();
		//添加listviiew的foot
		footview = LayoutInflater.from(mContext).inflate(R.layout.listviewfootview, null);
		// The footer is added before initData calls setAdapter, which older Android versions
		// require for footer views.
		mHelpListView.addFooterView(footview);
		mHelpListView.setOnScrollListener(this);
		mHelpListView.setOnItemClickListener(new myOnItemClickListener());
		// The listener is kept in mSearchClick so onHiddenChanged can attach it again after
		// another tab has reused the button.
		mSendBtn.setOnClickListener(mSearchClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,HelpSearchActivity.class);
				intent.putExtra("targetClassName",
						HelpMainActivity.class.getName());
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		});
	}
	
	
	/**
	 * 数据初始化
	 */
	private void initData() {
		config = ((ApplicationUtil) mActivity.getApplication()).getConfig();
		mHelpsList = new ArrayList<Helps>();
		mAdapter = new HelpsAdapter(mContext, mHelpsList);  
		mHelpListView.setAdapter(mAdapter);
		// First-page load with no progress indicator and no refresh view to complete.
		getdata(false,"0", null);
	}


	private void getdata(boolean show,final String lastId, final PullToRefreshView1 view) {
		// The key passed to CachedRequest is built only for the first page, as username plus "_"
		// plus the URL; later pages pass null.
		HttpUtil.doRequest("http://web.service.example/front/user/findhelplist.htm", new HttpUtil.CachedRequest(mActivity,"0".equals(lastId) ? config.getUsername() + "_http://web.service.example/front/user/findhelplist.htm" : null) {
			@Override
			protected void processFailed(boolean netFailed) {
				endRefresh();
			}

			@Override
			protected boolean processResult(String result) throws Exception {
				// The refresh indicator is ended before parsing, so it also ends when parsing
				// fails.
				endRefresh();
				Log.i("问题推荐求助结果", result);
				return disposed(result);
			}


			@Override
			protected void initParams(Map<String, Object> params) {
				params.put("miyaid", config.getUsername());
				// 假如是"0"则表示更新，反之往后拉动
				if (!"0".equals(lastId)) {
					params.put("lastId", lastId);
				}
			}

			// A first-page request completes the header and a paging request completes the footer;
			// scroll paging passes a null view, so this does nothing for it.
			private void endRefresh() {
				if (view != null) {
					if (!"0".equals(lastId)) {
						view.onFooterRefreshComplete();
					} else {
						view.onHeaderRefreshComplete();
					}
				}
			}
		}, show);
	}

	/**
	 * Returns false for an empty response or any exception while parsing or updating, and true
	 * otherwise; processResult hands this value back to the request.
	 */
	final boolean disposed(String result) {
		try {
			if (TextUtils.isEmpty(result)) {
				return false;
			}
			ArrayList<Helps> models = JsonUtil.parseList(result, Helps.class);
			// Fewer than 10 results means the last page, and the footer is removed. With 7 results
			// it goes. A later full page adds it back.
			if (models != null && models.size() < 10) {
				mHelpListView.removeFooterView(footview);
			} else if (models != null && mHelpListView.getFooterViewsCount() == 0) {
				mHelpListView.addFooterView(footview);
			}
			// On refresh, a non-empty page replaces the list, while an empty page only shows a 无数据
			// toast and leaves the old entries in place.
			if (orderBychange) {
				if (models != null && models.size() > 0) {
					mHelpsList.clear();
					mHelpsList.addAll(models);
					JsonUtil.mergeList(mHelpsList, models, "id", true);
					mAdapter.notifyDataSetChanged();
					mPullToRefreshView.onHeaderRefreshComplete();
				} else if (models != null && models.size() <= 0) {
					Toast.makeText(mContext, "无数据", Toast.LENGTH_SHORT).show();
				}
			} else {
				JsonUtil.mergeList(mHelpsList, models, "id", false);
				mAdapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;  
		// Index of the last visible row, footer included: with firstVisibleItem 3 and 8 visible
		// rows it is 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;  
	}



	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == mAdapter.getCount()) {// 滚动到最底部
			if (mHelpsList.size() > 0) {
				// 更新listview数据
				orderBychange = false;
				// The last loaded item's id is the cursor for the next page, and the request shows
				// its progress indicator.
				Helps stu = mHelpsList.get(mHelpsList.size() - 1);
				getdata(true, String.valueOf(stu.id) ,null);
			} else {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}

	}



	/**
	 * Pulling the footer loads nothing; it only ends the footer state, because paging comes from
	 * onScrollStateChanged.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView1 view) {
		// 隐藏foot,刷新完成
		mPullToRefreshView.onFooterRefreshComplete();
	}



	/** The host's title button is shared by the tabs: it searches again whenever this tab shows. */
	private View.OnClickListener mSearchClick;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The host hides and shows this fragment rather than recreating it, so the button is bound
		// again here each time the tab becomes visible.
		if (!hidden) {
			mSendBtn.setOnClickListener(mSearchClick);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView1 view) {
		// Passing the view lets endRefresh complete the header; the flag makes disposed replace
		// the list rather than merge.
		getdata(true, "0", view);
		orderBychange = true;
	}
	
	class myOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A position at or beyond the list size is the footer row and is ignored.
			if (position >= mHelpsList.size()) {
				return;
			}
			if (System.currentTimeMillis() - currentTime > 1000) {
				currentTime = System.currentTimeMillis();
				Intent intent = new Intent(mActivity,
						HelpDetailsActivity.class);
				intent.putExtra("targetClassName",
						HelpMainActivity.class.getName());
				// The detail screen receives the tapped entry as a Serializable extra together
				// with its list position.
				intent.putExtra("helps", (Serializable) mHelpsList.get(position));
				intent.putExtra("position", position);
				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			} else {
				return;
			}
		}
	}
	
}
