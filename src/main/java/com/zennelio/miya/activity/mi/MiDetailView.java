/*
 * Shows the user's gold income and spending as a pull-to-refresh list inside a host page that
 * attaches getView. A header pull reloads the first page and replaces the records. A footer pull
 * sends the id of the last loaded record as lastId and appends what comes back. Records stay as
 * raw JSONObjects in details, which the inner adapter reads directly.
 */
package com.zennelio.miya.activity.mi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.myview.PullToRefreshView;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The "米 detail" page of MyMiActivtiy: the user's gold income and spending, newest first,
 * ten per page.
 */
public class MiDetailView implements PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {

    private static final String URL = "http://service.example/front/user/golddetail.htm";

    private final Context mContext;
    private final Activity mActivity;
    private final String miyaid;
    /**
     * Shared by the request callbacks and DetailAdapter; records keep the order received.
     */
    private final ArrayList<JSONObject> details = new ArrayList<JSONObject>();
    private final DetailAdapter adapter = new DetailAdapter();
    private View detailView;
    private PullToRefreshView mPullToRefreshView;
    private TextView noData;

    public MiDetailView(Context context, Activity activity, String miyaid) {
        mContext = context;
        mActivity = activity;
        this.miyaid = miyaid;
        detailView = LayoutInflater.from(mContext).inflate(R.layout.midetail_view, null);
        mPullToRefreshView = (PullToRefreshView) detailView.findViewById(R.id.mi_refresh_view);
        ListView listView = (ListView) detailView.findViewById(R.id.mi_listview);
        noData = (TextView) detailView.findViewById(R.id.no_data);
        listView.setAdapter(adapter);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
    }

    public View getView() {
        return detailView;
    }

    /**
     * Loads the first page (lastId null) or the page after lastId; view is the refresh view to
     * stop afterwards, or null.
     */
    public void getdata(boolean refresh, final String lastId, final PullToRefreshView view) {
        // Only the first page gets a cache key, e.g. URL + "_abc" for miyaid "abc"; later pages
        // pass a null key.
        String key = lastId == null ? URL + "_" + miyaid : null;
        HttpUtil.doRequest(URL, new HttpUtil.CachedRequest(mContext, key) {
            @Override
            protected void initParams(Map<String, Object> params) {
                params.put("miyaid", miyaid);
                if (lastId != null) {
                    params.put("lastId", lastId);
                }
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                JSONArray array = new JSONArray(result);
                // Clearing only for the first page makes a header refresh replace the list instead
                // of duplicating it.
                if (lastId == null) {
                    details.clear();
                }
                for (int i = 0; i < array.length(); i++) {
                    details.add(array.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                // The empty notice shows only when nothing at all is loaded, not when a later page
                // comes back empty.
                noData.setVisibility(details.isEmpty() ? View.VISIBLE : View.GONE);
                // Called on success and on failure, so the refresh indicator stops either way.
                endRefresh();
                return true;
            }

            @Override
            protected void processFailed(boolean fromCache) {
                endRefresh();
            }

            private void endRefresh() {
                if (view != null) {
                    // lastId null means a header refresh started this load; otherwise it was a
                    // footer refresh.
                    if (lastId == null) {
                        view.onHeaderRefreshComplete();
                    } else {
                        view.onFooterRefreshComplete();
                    }
                }
            }
        }, refresh);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        getdata(true, null, view);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // With nothing loaded there is no last id, so the footer pull is finished at once.
        if (details.isEmpty()) {
            view.onFooterRefreshComplete();
        } else {
            // optString gives "" when the record has no "id", and "" is then sent as lastId.
            getdata(true, details.get(details.size() - 1).optString("id"), view);
        }
    }

    private final class DetailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public Object getItem(int position) {
            return details.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and all three texts are reset below so no stale values remain.
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.midetail_item,
                        parent, false);
            }
            JSONObject item = details.get(position);
            ((TextView) convertView.findViewById(R.id.detail_name)).setText(item.optString("name"));
            ((TextView) convertView.findViewById(R.id.detail_time)).setText(item.optString("time"));
            // optInt gives 0 when "value" is missing; positives get a "+", e.g. 5 shows "+5", -3
            // shows "-3" and 0 shows "0".
            int value = item.optInt("value");
            ((TextView) convertView.findViewById(R.id.mi_value))
                    .setText(value > 0 ? "+" + value : String.valueOf(value));
            return convertView;
        }
    }
}
