/*
 * Shows events matching a search keyword in a pull-to-refresh list grouped by day. onCreate sends
 * users without a stored account to the login screen. Otherwise initDate builds the adapter over
 * listData and reads the event type, initView wires the refresh listeners and the adapter, and a
 * first page is loaded. loadData posts the type, keyword and paging id, then hands the body to
 * disposed, which merges it into miyaEventsLists and rebuilds listData. pullfalg, set by the
 * refresh handlers, tells disposed where the new page goes, and firstVisibleItem from onScroll
 * keeps the list position after a footer load.
 */
package com.zennelio.miya.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.DailyEventAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.RegistLoginActivity;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.bean.MiyaEvents;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.myview.PullToRefreshView.OnFooterRefreshListener;
import com.zennelio.miya.myview.PullToRefreshView.OnHeaderRefreshListener;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchEventResultActivity extends CommonActivity implements
		OnClickListener, OnScrollListener, OnFooterRefreshListener,
		OnHeaderRefreshListener {
	@ViewInject(R.id.h_arguelist)
	private ListView listView;
	@ViewInject(R.id.event_title)
	private TextView tiltle;
	@ViewInject(R.id.home_refresh_view)
	private PullToRefreshView mPullToRefreshView;
	private String eventtype;
	/**
	 * This is 0 for the first load and for header refreshes, and 1 for footer loads. Its default
	 * of 0 sends the first load down the header path in disposed.
	 */
	private int pullfalg;
	int firstVisibleItem;
	private List<Map<String, Object>> listData;
	private DailyEventAdapter adapter;
	private ArrayList<MiyaEvents> miyaEventsLists;
	private String miyaid;
	Config config;
	private ApplicationUtil applicationUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miyaevnet);
		ViewUtils.inject(this);
		applicationUtil = (ApplicationUtil) getApplication();
		UserDBManager userDBManager = getMyApplication().getDBManager(
				UserDBManager.class);
		// initDate must run before initView, because initView sets the adapter that initDate
		// creates.
		if (userDBManager.getUser() != null) {
			config = applicationUtil.getConfig();
			initDate();
			initView();
			if (!TextUtils.isEmpty(eventtype)) {
				// The first load passes no refresh view and id 0. No lastId is sent, and no
				// no-network toast appears on failure.
				loadData(false, "0", eventtype, null);
			}
		} else {
			startActivity(new Intent(getApplicationContext(), RegistLoginActivity.class));
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
			finish();
		}
	}

	@OnClick(R.id.back)
	public void backMain(View v) {
		back(null);
	}

	public void initDate() {
		miyaid = config.getUsername();
		listData = new ArrayList<Map<String, Object>>();
		miyaEventsLists = new ArrayList<MiyaEvents>();
		// The adapter keeps this listData list, so disposed refills this same list instead of
		// replacing the field.
		adapter = new DailyEventAdapter(this, listData);
		MiyaEvent miyaEvent = (MiyaEvent) getIntent().getSerializableExtra(
				"miyaEvent");
		eventtype = miyaEvent.type;
		tiltle.setText("搜索结果");

	}

	public void initView() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		String label = new Date().toLocaleString();
		PullToRefreshView.setLastUpdated();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
	}

	final void disposed(String bodyContent) {
		try {
			List<MiyaEvents> miyaEvents = JsonUtil.parseList(bodyContent,
					MiyaEvents.class);
			if (pullfalg == 0) {
				// The last argument to mergeList is true for header data and false for footer
				// data. The merged days stay in miyaEventsLists across loads.
				JsonUtil.mergeList(miyaEventsLists, miyaEvents, "day", true);
				String label = "更新于:" + new Date().toLocaleString();
				mPullToRefreshView.onHeaderRefreshComplete();
			} else {
				JsonUtil.mergeList(miyaEventsLists, miyaEvents, "day", false);
				// Moves the list to one past the row that was first visible before the load.
				listView.setSelection(firstVisibleItem + 1);
				mPullToRefreshView.onFooterRefreshComplete();
			}
			// Each day becomes one map holding its day and its events as dayList. Both keys are
			// put inside the inner loop, so a day with an empty dataList yields an empty map.
			// Example: day A with two events and day B with none give two maps, and the second has
			// no keys.
			List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
			for (MiyaEvents eventList : miyaEventsLists) {
				Map<String, Object> map = new HashMap<String, Object>();
				List<Object> dayList = new ArrayList<Object>();
				MiyaEvent[] eventSubs = eventList.dataList;
				String day = eventList.day;
				for (MiyaEvent eventSub : eventSubs) {
					dayList.add(eventSub);
					map.put("day", day);
					map.put("dayList", dayList);
				}
				listData.add(map);
			}
			this.listData.clear();
			this.listData.addAll(listData);
			adapter.notifyDataSetChanged();
			if (listData.isEmpty()) {
				Toast.makeText(getApplicationContext(), "未搜索到符合条件的日刊", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Parse errors leave processResult as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	private void loadData(final boolean refresh, final String id,
			final String type, final PullToRefreshView view) {
		String url = null;
		if ("0".equals(id)) {
			url = miyaid + "_" + type;
		}
		final String httpUrlPrefix = "http://web.server.example/";
		final String httpUrl = "front/user/notifies.htm";
		HttpUtil.doRequest(httpUrlPrefix + httpUrl,
				new HttpUtil.CachedRequest(this, false) {
					private void endRefresh() {
						if (view != null) {
							// Any id other than "0" means a footer load, so the footer indicator
							// is completed; otherwise the header indicator is.
							if (!"0".equals(id)) {
								view.onFooterRefreshComplete();
							} else {
								view.onHeaderRefreshComplete();
							}
						}
					}

					@Override
					protected void processFailed(boolean isConnectError) {
						// Only footer loads pass refresh as true, so only they show the no-network
						// toast on failure.
						if (refresh) {
							super.toastNoNet();
						}
						endRefresh();
					}

					@Override
					protected boolean processResult(String result)
							throws Exception {
						disposed(result);
						endRefresh();
						return true;
					}

					@Override
					protected void initParams(Map<String, Object> params) {
						params.put("miyaid", config.getUsername());
						params.put("appType", 2);
						params.put("deviceId", config.getDeviceId());
						params.put("type", type);
						params.put("key", getIntent().getStringExtra("keyword"));
						// lastId is sent only on footer loads, as the paging anchor.
						if (!"0".equals(id)) {
							params.put("lastId", id);
						}

						Log.i("活动日刊列表------>", httpUrlPrefix + httpUrl
								+ params.toString());
					}
				}, refresh);
	}

	@Override
	public void onFooterRefresh(final PullToRefreshView view) {
		pullfalg = 1;
		// Footer paging needs a last day with at least one event; otherwise the footer is
		// completed at once without a request. Example: if the last day's dataList holds events
		// with ids 57 then 56, lastId is sent as "57".
		if (miyaEventsLists.size() > 0
				&& miyaEventsLists.get(miyaEventsLists.size() - 1).dataList != null
				&& miyaEventsLists.get(miyaEventsLists.size() - 1).dataList.length > 0) {
			MiyaEvent[] MiyaEvents = miyaEventsLists
					.get(miyaEventsLists.size() - 1).dataList;
			// Takes element 0 of the last day's dataList.
			String id = String.valueOf(MiyaEvents[0].id);
			loadData(true, id, eventtype, view);
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		pullfalg = 0;
		// Passes the view, so endRefresh completes the header when the load ends.
		loadData(false, "0", eventtype, view);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.image_id: {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
			break;
		default:
			break;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Stored for disposed, which restores the list position after a footer load.
		this.firstVisibleItem = firstVisibleItem;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
