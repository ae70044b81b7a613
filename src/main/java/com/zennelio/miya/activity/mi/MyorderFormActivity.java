/*
 * Lists the orders of the user whose miyaid comes in the launching intent, inside a
 * pull-to-refresh list. Pulling the header asks for the first page with no lastId, under a cache
 * key built from the URL and miyaid. Pulling the footer asks for the next page, sending the id of
 * the last loaded order. Responses go through disposed, which merges them into the shared orders
 * list by id and picks the header or footer path from pullfalg, a field each pull handler sets
 * before its request. An "updateorderlist" broadcast clears the list and reloads from the first
 * page.
 */
package com.zennelio.miya.activity.mi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.OrderAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Order;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MyorderFormActivity extends CommonActivity implements AbsListView.OnScrollListener,
        PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
    @ViewInject(R.id.orderlistview)
    private ListView listView;
    @ViewInject(R.id.order_refresh_view)
    private PullToRefreshView mPullToRefreshView;
    String miyaid;
    /**
     * Backing list shared with the adapter; it is changed in place, and the adapter is notified
     * after each change.
     */
    private ArrayList<Order> orders = new ArrayList<Order>();
    public OrderAdapter adapter;
    /**
     * 0 for a header refresh, 1 for a footer refresh; disposed reads it when the response arrives,
     * not when the request is sent. It defaults to 0, so the first load in onCreate takes the
     * header path.
     */
    private int pullfalg;
    public MyBroadcastReceiver broadcastReceiver;
    int firstVisibleItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myorderform_layout);
        ViewUtils.inject(this);
        miyaid = getIntent().getStringExtra("miyaid");
        // The adapter receives this same orders instance, so merges into it show after
        // notifyDataSetChanged.
        adapter = new OrderAdapter(this, getApplicationContext(), orders, miyaid);
        listView.setAdapter(adapter);
        mPullToRefreshView.setOnHeaderRefreshListener((PullToRefreshView.OnHeaderRefreshListener) this);
        mPullToRefreshView.setOnFooterRefreshListener((PullToRefreshView.OnFooterRefreshListener) this);
        new Date().toLocaleString();
        PullToRefreshView.setLastUpdated();
        mPullToRefreshView.onFooterRefreshComplete();
        listView.setOnScrollListener(this);
        // First load before any pull: it has no lastId and no refresh view, so a failure has no
        // indicator to stop.
        getdata(true, null, null);
        broadcastReceiver = new MyBroadcastReceiver();
        registerBoradcastReceiver();
    }

    // 返回
    @OnClick(R.id.newsback)
    private void back1(View view) {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    private void getdata(boolean type, final String lastId, final PullToRefreshView refreshView) {
        String cacheKey = null;
        // Only first-page requests get a cache key; paging requests that carry a lastId pass null.
        if (lastId == null) {
            cacheKey = "http://web.mall.example/front/mall/myorders.htm" + "_" + miyaid;
        }
        HttpUtil.doRequest("http://web.mall.example/front/mall/myorders.htm",
                new HttpUtil.CachedRequest(getApplicationContext(), cacheKey) {

            @Override
            protected boolean processResult(String content) throws Exception {
                disposed(content);
                return true;
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
                // Footer pages add the id of the last loaded order, while first-page requests
                // leave it out.
                if (lastId != null) {
                    params.put("lastId", lastId);
                }
                Log.i("----我的订单------>", "http://web.mall.example/front/mall/myorders.htm" + params.toString());
            }

            @Override
            protected void processFailed(boolean isNoNet) {
                if (isNoNet) {
                    toastNoNet();
                }
                // Stops the indicator that started this request: the footer when paging (lastId
                // set), the header otherwise, and nothing when refreshView is null.
                endRefresh();
            }

            private void endRefresh() {
                if (refreshView != null) {
                    if (lastId != null) {
                        refreshView.onFooterRefreshComplete();
                    } else {
                        refreshView.onHeaderRefreshComplete();
                    }
                }
            }
        }, type);
    }

    final void disposed(String content) {
        try {
            // A parse failure is caught below and only printed, so orders and the adapter stay
            // unchanged.
            List<Order> data2 = JsonUtil.parseList(content, Order.class);
            if (pullfalg == 0) {
                // Header results merge with the flag true and footer results below use false; both
                // match existing entries on the "id" field.
                JsonUtil.mergeList(orders, data2, "id", true);
                adapter.notifyDataSetChanged();
                new StringBuilder("更新于:").append(new Date().toLocaleString());
                mPullToRefreshView.onHeaderRefreshComplete();
            } else {
                JsonUtil.mergeList(orders, data2, "id", false);
                adapter.notifyDataSetChanged();
                mPullToRefreshView.onFooterRefreshComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        pullfalg = 1;
        // With an empty list there is no last id to page from, so the footer closes without
        // sending a request.
        if (orders.size() > 0) {
            // Example: if the last loaded order has id 57, the request sends lastId "57".
            String lastId = String.valueOf(orders.get(orders.size() - 1).id);
            getdata(true, lastId, view);
        } else {
            mPullToRefreshView.onFooterRefreshComplete();
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        pullfalg = 0;
        getdata(true, null, view);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("updateorderlist".equals(action)) {
                // Clears and notifies first so the adapter shows no stale rows during the reload;
                // the reload uses whatever pullfalg was last set.
                orders.clear();
                adapter.notifyDataSetChanged();
                getdata(true, null, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerBoradcastReceiver in onCreate.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the index of the first visible row on each scroll callback.
        this.firstVisibleItem = firstVisibleItem;
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("updateorderlist");
        registerReceiver(broadcastReceiver, myIntentFilter);
    }
}
