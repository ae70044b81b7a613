/*
 * Shows the groups of one category, taken from the intent's groupInfo, and pages through them with
 * pull-to-refresh. onCreate does the first load. Pulling the header reloads from the start;
 * pulling the footer asks for the groups after the id of the last group shown. load's callbacks
 * update the shared groups list, the adapter and the empty label, and tell the refresh view which
 * pull has finished.
 */
package com.zennelio.miya.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.adapter.GroupListAdapter;
import com.zennelio.miya.bean.GroupInfo;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The groups of one category (extra groupInfo), ten per page.
 */
public class QunZuFenlei extends CommonActivity implements AdapterView.OnItemClickListener,
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private final ArrayList<Grouphome> groups = new ArrayList<Grouphome>();
    private GroupListAdapter adapter;
    private GroupInfo groupInfo;
    private String miyaid;
    private TextView noGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupfenlei_layout);
        groupInfo = (GroupInfo) getIntent().getSerializableExtra("groupInfo");
        miyaid = getMyApplication().getConfig().getUsername();
        ((TextView) findViewById(R.id.title_text)).setText(groupInfo.getGtypename());
        noGroup = (TextView) findViewById(R.id.no_group);
        noGroup.setVisibility(View.GONE);
        PullToRefreshView refreshView = (PullToRefreshView) findViewById(R.id.search_group_refresh_view);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        ListView listView = (ListView) findViewById(R.id.group_listview);
        adapter = new GroupListAdapter(this, groups, 1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });
        load(null, null);
    }

    private void load(final String lastId, final PullToRefreshView view) {
        // Only first-page loads get a key, built from user and category id; for example, user u1
        // and type 3 give "u1_3". Later pages pass null.
        String key = lastId == null ? miyaid + "_" + groupInfo.getGtypeid() : null;
        // The last argument is true only for loads started by a pull, not for the initial load
        // from onCreate.
        HttpUtil.doRequest("http://server.example/front/group/findbytype1.htm",
                new HttpUtil.CachedRequest(this, key) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("miyaid", miyaid);
                        params.put("gtypeid", groupInfo.getGtypeid());
                        // lastId marks where the next page starts; first-page requests leave it
                        // out.
                        if (lastId != null) {
                            params.put("lastId", lastId);
                        }
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        List<Grouphome> list = new Gson().fromJson(
                                new JSONObject(result).optString("list", "[]"),
                                new TypeToken<List<Grouphome>>() {
                                }.getType());
                        // A first-page load replaces the list; a next-page load appends to it.
                        if (lastId == null) {
                            groups.clear();
                        }
                        if (list != null) {
                            groups.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        noGroup.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
                        // Called after the list update, so the pull indicator stops once the new
                        // rows are in.
                        endRefresh();
                        return true;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        // Failures also complete the pull, so the refresh view is not left in its
                        // refreshing state.
                        endRefresh();
                        toastNoNet();
                    }

                    private void endRefresh() {
                        // The initial load from onCreate has no view, so there is nothing to
                        // complete.
                        if (view != null) {
                            // lastId shows which pull started this load: null means the header,
                            // anything else means the footer.
                            if (lastId == null) {
                                view.onHeaderRefreshComplete();
                            } else {
                                view.onFooterRefreshComplete();
                            }
                        }
                    }
                }, view != null);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        load(null, view);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // With no groups there is no last id to page from, so the footer pull is simply closed.
        if (groups.isEmpty()) {
            view.onFooterRefreshComplete();
        } else {
            // The next page starts after the id of the last group currently shown.
            load(groups.get(groups.size() - 1).getGroupids(), view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores any position that lies outside the groups list.
        if (position < groups.size()) {
            Intent intent = new Intent(this, OpenQun.class);
            intent.putExtra("flag", "qunzu");
            intent.putExtra("Groupsid", groups.get(position).getGroupids());
            intent.putExtra("targetClassName", QunZuFenlei.class.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
    }
}
