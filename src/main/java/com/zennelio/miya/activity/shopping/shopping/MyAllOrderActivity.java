/*
 * Lists the user's orders as single text lines in a layout built in code. onCreate reads the
 * optional "type" extra, builds a vertical layout with a hidden empty notice above a ListView
 * backed by rows, then calls load. load posts one "param" value holding a JSON string with miyaid
 * and, if present, type. processResult checks the status, turns each order into one line, and
 * refreshes both the adapter and the notice.
 */
package com.zennelio.miya.activity.shopping.shopping;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The user's shop orders; extra type narrows them to one state (e.g. 待付款, awaiting payment).
 */
public class MyAllOrderActivity extends CommonActivity {

    /**
     * The ArrayAdapter holds this same list instance, so it is refilled in place rather than
     * replaced.
     */
    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private String type;
    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        // The title changes only for a non-empty type. An empty but non-null type still gets sent
        // in the request as an empty string.
        if (!TextUtils.isEmpty(type)) {
            setTitle(type);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        noData = new TextView(this);
        noData.setText("暂无订单");
        noData.setVisibility(View.GONE);
        ListView listView = new ListView(this);
        root.addView(noData);
        // Both -1 values mean MATCH_PARENT, so the list fills the space below the notice.
        root.addView(listView, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        load();
    }

    private void load() {
        final String miyaid = getMyApplication().getConfig().getUsername();
        HttpUtil.doRequest("http://web.mall.example/front/orders/list",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        // JSONObject.put declares JSONException; if it is thrown, "param" is never
                        // added to params.
                        try {
                            JSONObject json = new JSONObject();
                            json.put("miyaid", miyaid);
                            // A null type leaves the key out of the JSON instead of sending it
                            // empty.
                            if (type != null) {
                                json.put("type", type);
                            }
                            params.put("param", json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        JSONObject jb = new JSONObject(result);
                        JSONObject res = jb.optJSONObject("result");
                        // A missing status defaults to 1 and counts as failure. Any non-zero
                        // status shows the "reason" from "result"; when "result" is absent,
                        // toastText gets null.
                        if (jb.optInt("status", 1) != 0) {
                            toastText(res == null ? null : res.optString("reason"));
                            return false;
                        }
                        // A missing "result" or "orders" leaves the list empty, which shows the
                        // notice.
                        JSONArray list = res == null ? null : res.optJSONArray("orders");
                        rows.clear();
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject o = list.getJSONObject(i);
                            // optDouble always gives a double. For example, title "Milk",
                            // totalprice 12, status "paid" and orderid "A1" give "Milk\n￥12.0
                            // paid  A1", and a missing price prints "0.0".
                            rows.add(o.optString("title") + "\n￥" + o.optDouble("totalprice", 0)
                                    + "  " + o.optString("status") + "  " + o.optString("orderid"));
                        }
                        adapter.notifyDataSetChanged();
                        noData.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                        return false;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        // Every failure shows the no-network toast, whether or not it came from
                        // cache.
                        toastNoNet();
                    }
                }, true);
    }
}
