/*
 * Lets the user pick users from a paged list and invite them into a group. load fetches one page
 * at a time into users, the first when the screen opens and the next whenever the last row scrolls
 * into view. The loading and lastPage flags keep load to one request at a time and stop it after
 * the first empty page. Tapping a row toggles its check flag and keeps adapter.selectedIds in
 * step. The confirm button posts the chosen ids to the invite endpoint, and handler reports the
 * outcome. Subclasses swap the layout through getLayoutId.
 */
package com.zennelio.miya.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.adapter.SelectUsersAdapter;
import com.zennelio.miya.bean.SelectUsers;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.service2.HttpSender;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invite users into a group (extra groupid) from the list at extra url: the same-due-date or
 * same-city users (extra titlename). A url ending in "/" is paged as url + page + ".htm",
 * starting at page 1; another url is paged with lastId.
 */
public class AddSameCityAndWeek extends CommonActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Only grows; each page is appended after the ones before it.
     */
    private final ArrayList<SelectUsers> users = new ArrayList<SelectUsers>();
    private SelectUsersAdapter adapter;
    private String url;
    private String groupid;
    private String miyaid;
    /**
     * Advanced only after a non-empty page and used only when url ends in "/".
     */
    private int page = 1;
    /**
     * onScroll fires repeatedly near the end, and this stops overlapping requests.
     */
    private boolean loading;
    /**
     * Set by the first null or empty page; no further pages are requested afterwards.
     */
    private boolean lastPage;
    private TextView noUsers;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 10018 carries a StatusBean; any other message, or one without an object,
            // shows the failure toast.
            if (msg.what == 10018 && msg.obj != null) {
                StatusBean bean = (StatusBean) msg.obj;
                toastText(bean.getReason());
                if ("1".equals(bean.getStatus())) {
                    // On status "1", broadcasts "groupuserchange" and then closes the screen.
                    sendBroadcast(new Intent("groupuserchange"));
                    back(null);
                }
            } else {
                toastText("邀请失败，请稍后再试");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass layout must contain the same view ids that are looked up below.
        setContentView(getLayoutId());
        url = getIntent().getStringExtra("url");
        groupid = getIntent().getStringExtra("groupid");
        miyaid = getMyApplication().getConfig().getUsername();
        String title = getIntent().getStringExtra("titlename");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.title_text)).setText(title);
        }
        noUsers = (TextView) findViewById(R.id.tv_no_users);
        // Hidden until a response shows that the list is empty.
        noUsers.setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.list_select);
        adapter = new SelectUsersAdapter(this, users, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The next page is asked for when the last row comes into view.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    load();
                }
            }
        });
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.select_ok).setOnClickListener(this);
        // onScroll ignores an empty list, so the first page must be started here.
        load();
    }

    protected int getLayoutId() {
        return R.layout.adduser_same_birth_baby;
    }

    private void load() {
        // With no url nothing is ever loaded.
        if (loading || lastPage || url == null) {
            return;
        }
        loading = true;
        // e.g. url ".../list/" on page 2 requests ".../list/2.htm"; another url is posted
        // unchanged with lastId.
        final boolean paged = url.endsWith("/");
        // The miyaid of the last loaded user serves as lastId, taken before the request starts.
        final String lastId = users.isEmpty() ? null : users.get(users.size() - 1).getMiyaid();
        String pageUrl = paged ? url + page + ".htm" : url;
        HttpUtil.doRequest(pageUrl, new HttpUtil.CachedRequest(this, false) {
            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
                params.put("groupid", groupid);
                if (!paged && lastId != null) {
                    params.put("lastId", lastId);
                }
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                // Cleared before parsing, so the guard is released even if parsing throws.
                loading = false;
                List<SelectUsers> list = new Gson().fromJson(result,
                        new TypeToken<List<SelectUsers>>() {
                        }.getType());
                // A null or empty page ends paging.
                if (list == null || list.isEmpty()) {
                    lastPage = true;
                } else {
                    users.addAll(list);
                    page++;
                    adapter.notifyDataSetChanged();
                }
                noUsers.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                return false;
            }

            @Override
            protected void processFailed(boolean fromCache) {
                loading = false;
                toastNoNet();
            }
        }, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores any position beyond the loaded users.
        if (position >= users.size()) {
            return;
        }
        SelectUsers user = users.get(position);
        // The check flag and selectedIds are changed together, keyed by miyaid.
        user.setCheckflag(!user.isCheckflag());
        if (user.isCheckflag()) {
            adapter.selectedIds.add(user.getMiyaid());
        } else {
            adapter.selectedIds.remove(user.getMiyaid());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.select_ok:
            if (adapter.selectedIds.isEmpty()) {
                toastText("还未选择哦~");
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("miyaid", miyaid);
                params.put("groupid", groupid);
                // The selected ids are sent as one comma-separated string, e.g. "a,b".
                params.put("users", TextUtils.join(",", adapter.selectedIds));
                new HttpSender(getApplicationContext(), handler).post(
                        "http://web.app.example/front/commbook/inviteusers.htm", params);
            }
            break;
        default:
            break;
        }
    }
}
