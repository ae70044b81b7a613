/*
 * Lists the user's coupons for an order and returns the one tapped. The layout is built in code:
 * an empty-list notice above a list. The miyaid and totalPrice extras are sent in one request. Its
 * answer fills two parallel lists. A tap puts the coupon's id and remission in the result and
 * closes the screen.
 */
package com.zennelio.miya.activity.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
 * The user's coupons usable on an order of extra totalPrice. A tap returns the coupon's id and
 * remission (the amount taken off).
 */
public class MyCouponActivity extends CommonActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to rows: rows.get(i) is the label of coupons.get(i). onItemClick depends on this,
     * so both lists are cleared and filled together.
     */
    private final ArrayList<JSONObject> coupons = new ArrayList<JSONObject>();
    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private String miyaid;
    private String totalPrice;
    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        noData = new TextView(this);
        noData.setText("暂无可用的优惠券");
        ListView listView = new ListView(this);
        root.addView(noData);
        // -1 is MATCH_PARENT, so the list takes the full width and all the height left under the
        // notice.
        root.addView(listView, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
        miyaid = getIntent().getStringExtra("miyaid");
        // Read with get so any extra type works: a double 12.5 becomes "12.5" and an int 30
        // becomes "30". A missing extra gives "0".
        Object price = getIntent().getExtras() == null ? null : getIntent().getExtras().get("totalPrice");
        totalPrice = price == null ? "0" : String.valueOf(price);
        // Hidden until a load returns no coupons.
        noData.setVisibility(View.GONE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        load();
    }

    private void load() {
        HttpUtil.doRequest("http://web.mall.example/front/coupon/list",
                new HttpUtil.CachedRequest(this, false) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        // The service takes a single "param" field that holds JSON, for example
                        // {"miyaid":"…","totalprice":"12.5"}.
                        try {
                            JSONObject json = new JSONObject();
                            json.put("miyaid", miyaid);
                            json.put("totalprice", totalPrice);
                            params.put("param", json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        JSONObject jb = new JSONObject(result);
                        JSONObject res = jb.optJSONObject("result");
                        // A missing status defaults to 1, so only an explicit 0 counts as success.
                        if (jb.optInt("status", 1) != 0) {
                            toastText(res == null ? null : res.optString("reason"));
                            return false;
                        }
                        JSONArray list = res == null ? null : res.optJSONArray("coupons");
                        coupons.clear();
                        rows.clear();
                        // With no "coupons" array the loop is skipped, both lists stay empty and
                        // the notice shows.
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject c = list.getJSONObject(i);
                            coupons.add(c);
                            // optDouble yields a double, so a remission of 5 reads "满减  -￥5.0"
                            // followed by the deadline; a missing deadline leaves an empty string.
                            rows.add(c.optString("name") + "  -￥" + c.optDouble("remission", 0)
                                    + "  " + c.optString("deadline"));
                        }
                        adapter.notifyDataSetChanged();
                        noData.setVisibility(coupons.isEmpty() ? View.VISIBLE : View.GONE);
                        return false;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        toastNoNet();
                    }
                }, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header view, so position indexes coupons directly.
        JSONObject c = coupons.get(position);
        Intent data = new Intent();
        // A missing id gives 0, and a missing or non-numeric remission gives 0.0.
        data.putExtra("id", c.optInt("id"));
        data.putExtra("remission", c.optDouble("remission", 0));
        setResult(RESULT_OK, data);
        // setResult comes before back, because back finishes the activity.
        back(null);
    }
}
