/*
 * Shows one store item and turns the user's choices into an order for SubmitOrderForm. onCreate
 * reads the item id and the balance, binds the views and calls load. A successful response goes to
 * show, which keeps the detail, fills the views and builds the property adapter over props. The
 * plus and minus buttons edit the quantity field, which getNum parses. exchange checks the
 * quantity, each property's choice, and the total price against the balance, then starts the order
 * screen. Group choices come back through onActivityResult into groupIds, at the row index the
 * adapter last recorded.
 */
package com.zennelio.miya.activity.mi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.adapter.GoodsPropsAdapter;
import com.zennelio.miya.bean.GoodsDetail;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * One item of the 米 store (extra id; extra mibinum is the user's balance, -1 when unknown): its
 * picture, price, stock and properties; "exchange" goes on to SubmitOrderForm. A GROUP property
 * is chosen in MyGroupAtivity (request 3033).
 */
public class GoodsDetailActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Only results carrying this request code update groupIds.
     */
    private static final int REQUEST_GROUP = 3033;

    private String id;
    /**
     * Stays -1 when the extra is absent, and exchange then skips the balance check.
     */
    private int mibinum;
    /**
     * Null until the first accepted response, and exchange does nothing while it is null.
     */
    private GoodsDetail goodsDetail;
    private GoodsPropsAdapter adapter;
    /**
     * Same order as the response, so index i also addresses adapter.selectedProps,
     * adapter.selectedValues and groupIds.
     */
    private ArrayList<GoodsDetail.Props> props;
    /**
     * One slot per property, filled only for GROUP properties.
     */
    private String[] groupIds;
    private ImageView pic;
    private TextView name;
    private TextView price;
    private TextView stock;
    private TextView desc;
    private EditText num;
    private ListView propList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goodsdetail_layout);
        id = getIntent().getStringExtra("id");
        mibinum = getIntent().getIntExtra("mibinum", -1);
        pic = (ImageView) findViewById(R.id.store_img);
        name = (TextView) findViewById(R.id.store_name);
        price = (TextView) findViewById(R.id.store_mi);
        stock = (TextView) findViewById(R.id.kucun);
        desc = (TextView) findViewById(R.id.description);
        num = (EditText) findViewById(R.id.edit_num);
        propList = (ListView) findViewById(R.id.por_listView);
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.add_num).setOnClickListener(this);
        findViewById(R.id.reduce_num).setOnClickListener(this);
        findViewById(R.id.dui_huan).setOnClickListener(this);
        // Called last because show writes to the views found above.
        load();
    }

    private void load() {
        HttpUtil.doRequest("http://service.example/front/mall/comm.htm",
                new HttpUtil.CachedRequest(this, "goodsdetail_" + id) {
                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("id", id);
                        params.put("miyaid", getMyApplication().getConfig().getUsername());
                    }

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        GoodsDetail detail = new Gson().fromJson(result, GoodsDetail.class);
                        // A response without a name is rejected: show is not called and false is
                        // returned.
                        if (detail == null || detail.name == null) {
                            return false;
                        }
                        show(detail);
                        return true;
                    }

                    @Override
                    protected void processFailed(boolean fromCache) {
                        toastNoNet();
                    }
                }, false);
    }

    private void show(GoodsDetail detail) {
        goodsDetail = detail;
        name.setText(detail.name);
        price.setText(String.valueOf(detail.mibi));
        stock.setText(String.valueOf(detail.inventory));
        desc.setText(detail.desc);
        if (!TextUtils.isEmpty(detail.pic)) {
            getMyApplication().getImageLoader().displayImage(detail.pic, pic);
        }
        // Rebuilt on every response, and groupIds is reset with it, so earlier group choices are
        // dropped.
        props = new ArrayList<GoodsDetail.Props>();
        if (detail.props != null) {
            props.addAll(Arrays.asList(detail.props));
        }
        groupIds = new String[props.size()];
        adapter = new GoodsPropsAdapter(this, this, props, pic, price, detail.mibi);
        // exchange prices by totalPrice when it is positive and falls back to detail.mibi
        // otherwise.
        adapter.totalPrice = detail.mibi;
        propList.setAdapter(adapter);
    }

    private int getNum() {
        try {
            // Surrounding spaces are trimmed; an empty or non-numeric field counts as 0.
            return Integer.parseInt(num.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_back:
            back(null);
            break;
        case R.id.add_num:
            // From an empty field this gives 1.
            num.setText(String.valueOf(getNum() + 1));
            break;
        case R.id.reduce_num:
            // The minus button never takes the quantity below 1 and leaves 0 or negative values
            // unchanged.
            if (getNum() > 1) {
                num.setText(String.valueOf(getNum() - 1));
            }
            break;
        case R.id.dui_huan:
            exchange();
            break;
        default:
            break;
        }
    }

    private void exchange() {
        if (goodsDetail == null) {
            return;
        }
        int count = getNum();
        if (count < 1) {
            toastText("请输入兑换数量");
            return;
        }
        // e.g. with inventory 3, a count of 4 is refused.
        if (count > goodsDetail.inventory) {
            toastText("库存不足");
            return;
        }
        // Any GROUP or PHONE property clears this, so only orders made of other property types ask
        // for an address.
        boolean needAddress = true;
        StringBuilder chosen = new StringBuilder();
        GoodsDetail.Props[] selected = new GoodsDetail.Props[props.size()];
        for (int i = 0; i < props.size(); i++) {
            GoodsDetail.Props prop = props.get(i);
            // The adapter's selection object is reused when there is one, and is stamped with the
            // property's id so the submitted entry names its property.
            GoodsDetail.Props s = adapter.selectedProps[i] != null ? adapter.selectedProps[i]
                    : new GoodsDetail.Props();
            s.id = prop.id;
            if ("GROUP".equals(prop.type)) {
                needAddress = false;
                if (groupIds[i] == null) {
                    toastText("请选择" + prop.name);
                    return;
                }
                s.values = groupIds[i];
            } else if ("PHONE".equals(prop.type)) {
                needAddress = false;
                // Phone numbers must be exactly 11 characters after trimming; a 10-character entry
                // is refused.
                if (TextUtils.isEmpty(s.values) || s.values.trim().length() != 11) {
                    toastText("请输入正确的手机号");
                    return;
                }
            } else if (s.values == null || "-1".equals(s.values)) {
                toastText("请选择" + prop.name);
                return;
            }
            selected[i] = s;
            // The display texts of the choices are joined with spaces and sent trimmed as lastpro.
            if (adapter.selectedValues[i] != null) {
                chosen.append(adapter.selectedValues[i]).append(' ');
            }
        }
        // e.g. totalPrice 0, mibi 50, count 3 gives 150; totalPrice 60 would give 180.
        int total = (adapter.totalPrice > 0 ? adapter.totalPrice : goodsDetail.mibi) * count;
        if (mibinum >= 0 && total > mibinum) {
            toastText("您的米不够兑换该商品");
            return;
        }
        // The detail sent onward carries the selections in place of the full property definitions,
        // while props keeps the definitions for any later exchange.
        goodsDetail.props = selected;
        Intent intent = new Intent(this, SubmitOrderForm.class);
        intent.putExtra("miyaid", getMyApplication().getConfig().getUsername());
        intent.putExtra("goodsDetail", goodsDetail);
        intent.putExtra("lastpro", chosen.toString().trim());
        intent.putExtra("edit_num", count);
        intent.putExtra("allmibi", total);
        intent.putExtra("is_address", needAddress);
        intent.putExtra("targetClassName", GoodsDetailActivity.class.getName());
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // adapter is checked because a result can arrive before show has run.
        if (requestCode == REQUEST_GROUP && resultCode == RESULT_OK && data != null
                && adapter != null) {
            // Relies on the adapter having set clickedIndex to the GROUP row that opened the
            // picker.
            int index = adapter.clickedIndex;
            groupIds[index] = data.getStringExtra("groupid");
            props.get(index).groupname = data.getStringExtra("groupname");
            adapter.notifyDataSetChanged();
        }
    }
}
