/*
 * Shows one page at a time of group search results in a list, sending a keyword, city and
 * coordinates with each request. The first page comes either from the "groupList" argument or from
 * a request made as soon as the view is built. Pulling the header reloads page one. Scrolling to
 * the footer asks for the page after the last shown group's groupids. The `change` and `pullfalg`
 * fields are set just before each request, and `disposed` reads them to decide whether a response
 * replaces the list, merges in fresh first-page rows or appends a later page.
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
import android.widget.Toast;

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

public class CityWideGroupFragment extends Fragment implements AbsListView.OnScrollListener,
        PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
    private Activity mActivity;
    private Config config;
    String miyaid;

    @ViewInject(R.id.search_group_list)
    private ListView listView;
    private View groupview, footview;
    int lastVisibleIndex, firstVisibleItem;
    private GroupListAdapter adapter;
    private boolean change = false;
    private ArrayList<Grouphome> grouphomelist = null;
    private int pullfalg;
    Double lon, lat;
    String mLocationCity = null;
    private UserDBManager mUserDB = null;
    String keyword;
    @ViewInject(R.id.search_group_refresh_view)
    private PullToRefreshView mPullToRefreshView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity and config are captured here, so every later method depends on onCreate
        // having run first.
        mActivity = getActivity();
        config = ((ApplicationUtil) mActivity.getApplication()).getConfig();
        miyaid = config.getUsername();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        groupview = inflater.inflate(R.layout.search_group_fragment, container, false);
        AnnotationInjector.injectArrayViews(this, groupview);
        // Arguments must be set before the view is built; a missing "groupList" leaves the list
        // null until initData replaces it with an empty one.
        grouphomelist = (ArrayList<Grouphome>) this.getArguments().getSerializable("groupList");
        keyword = getArguments().getString("keyword");
        // Coordinates default to 0, and initParams treats 0 as "no location" and leaves them out
        // of the request.
        lon = this.getArguments().getDouble("lon", 0);
        lat = this.getArguments().getDouble("lat", 0);
        mLocationCity = this.getArguments().getString("city");
        initData();
        return groupview;
    }

    private void initData() {
        mUserDB = ((ApplicationUtil) mActivity.getApplication()).getDBManager(UserDBManager.class);
        // When config holds no username, the id is taken from the stored user record instead.
        if (TextUtils.isEmpty(miyaid)) {
            miyaid = mUserDB.getUser().getMiyaid();
        }
        if (grouphomelist == null) {
            grouphomelist = new ArrayList<Grouphome>();
        }
        // The adapter keeps this exact list instance, so later code clears and merges into it
        // rather than assigning a new list.
        adapter = new GroupListAdapter(mActivity, grouphomelist, 1);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        String refreashTime = new Date().toLocaleString();
        PullToRefreshView.setLastUpdated();
        footview = LayoutInflater.from(mActivity).inflate(R.layout.listviewfootview, null);
        // The footer is added before setAdapter and stays only while a full page of 10 or more is
        // showing; onScrollStateChanged relies on it sitting one row past the adapter's last item.
        listView.addFooterView(footview);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new myOnItemClickListener());
        // An empty initial list triggers a silent first-page load with no refresh view; `change`
        // makes disposed replace the list. A preloaded list under 10 rows is treated as the last
        // page, so the footer comes off.
        if (grouphomelist == null || grouphomelist.size() <= 0) {
            change = true;
            getdata(false, "0", null);
        } else if (grouphomelist.size() < 10) {
            listView.removeFooterView(footview);
        }

    }

    /**
     * A lastId of "0" means the first page. Only that page gets a cache name, built from miyaid,
     * keyword and city, and
     * only later pages send lastId, which is the groupids of the last group already shown.
     */
    private void getdata(boolean showLoading, final String lastId, final PullToRefreshView refreshView) {
        // Only the first page is cached, under a name tied to user, keyword and city. For example,
        // user "u1" searching "run" in "X" gets "u1_" plus the hashCode of "run|X". Later pages
        // carry a null name.
        String cacheName = null;
        if ("0".equals(lastId)) {
            cacheName = miyaid + "_" + (keyword + "|" + mLocationCity).hashCode();
        }
        HttpUtil.CachedRequest rb = new HttpUtil.CachedRequest(mActivity, cacheName) {
            @Override
            protected boolean processResult(String info) throws Exception {
                endRefresh();
                return disposed(info);
            }

            // With no refresh view (the initial load and scroll paging), nothing is closed here;
            // the header-refresh path is closed again inside disposed.
            private void endRefresh() {
                if (refreshView != null) {
                    if (!"0".equals(lastId)) {
                        refreshView.onFooterRefreshComplete();
                    } else {
                        refreshView.onRefreshComplete();
                    }
                }
            }

            @Override
            protected void processFailed(boolean isFromCache) {
                // A failed request still closes the refresh view so the spinner does not stay
                // open.
                endRefresh();
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
                // Page one is requested without lastId; later pages pass the groupids of the last
                // row already shown as the cursor.
                if (!"0".equals(lastId)) {
                    params.put("lastId", lastId);
                }
                params.put("orderBy", 4);
                if (lon != null && lon != 0) {
                    params.put("lon", lon);
                }
                if (lat != null && lat != 0) {
                    params.put("lat", lat);
                }
                if (!TextUtils.isEmpty(mLocationCity)) {
                    params.put("city", mLocationCity);
                }
                // Keyword is sent on every request, even when null or empty, unlike city and
                // coordinates.
                params.put("keyword", keyword);

            }
        };

        HttpUtil.doRequest("http://web.groupapp.example/front/group/list.htm", rb, showLoading);
    }

    /**
     * Parses the response into groups, sets the footer by page size, then updates the shared list.
     * Any parse or UI exception is caught and reported as false.
     */
    final boolean disposed(String info) {
        try {
            List<Grouphome> list = JsonUtil.parseList(info, Grouphome.class);
            // Fewer than 10 rows, or a null list, marks the last page and hides the footer. A full
            // page puts the footer back if an earlier short page removed it.
            if (list == null || list.size() < 10) {
                listView.removeFooterView(footview);
            } else if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footview);
            }
            // A `change` load clears the list and merges the response into it. The "no data" toast
            // shows only when the server returned an empty, non-null list.
            if (change) {
                grouphomelist.clear();
                JsonUtil.mergeList(grouphomelist, list, "groupids", true);
                adapter.notifyDataSetChanged();
                if (list != null && list.size() <= 0) {
                    Toast.makeText(mActivity, "无数据", Toast.LENGTH_SHORT).show();
                }
            } else {
                // pullfalg 0 is a header refresh and merges with the flag set to true; pullfalg 1
                // is scroll paging and merges with false. Both de-duplicate by "groupids".
                if (pullfalg == 0) {
                    JsonUtil.mergeList(grouphomelist, list, "groupids", true);
                    adapter.notifyDataSetChanged();
                    String refreshTime = "更新于:" + new Date().toLocaleString();
                    mPullToRefreshView.onHeaderRefreshComplete();
                } else {
                    JsonUtil.mergeList(grouphomelist, list, "groupids", false);
                    adapter.notifyDataSetChanged();
                    mPullToRefreshView.onFooterRefreshComplete();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer's list position equals the adapter count, so this fires when scrolling stops
        // with the footer visible. For example, with 10 groups and rows 5 to 10 visible,
        // lastVisibleIndex is 5+6-1 = 10, which matches getCount().
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == adapter.getCount()) {
            pullfalg = 1;
            if (grouphomelist.size() > 0) {
                getdata(true, grouphomelist.get(grouphomelist.size() - 1).getGroupids(), null);
                // Cleared so disposed takes the paging branch picked by pullfalg, not the
                // replace-the-list branch.
                change = false;
            } else {
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // Index of the last visible row, footer included; onScrollStateChanged compares it with
        // the adapter count.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    class myOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Taps on the footer row have a position equal to the list size and are ignored.
            if (position < grouphomelist.size()) {
                Intent intent = new Intent(mActivity, OpenQun.class);
                intent.putExtra("flag", "qunzu");
                intent.putExtra("Groupsid", grouphomelist.get(position).getGroupids());
                intent.putExtra("targetClassName", SearchGroupActivity.class.getName());
                ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Pull-up on the refresh view is closed at once; paging is driven by scrolling to the
        // footer instead.
        mPullToRefreshView.onFooterRefreshComplete();
    }


    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Header refresh reloads page one and passes the view so endRefresh can close it.
        pullfalg = 0;
        getdata(true, "0", view);
        change = false;
    }
}
