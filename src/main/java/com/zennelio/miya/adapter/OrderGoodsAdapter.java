/*
 * Lists an order's Goods as plain TextViews built in code, one line per item with its name, count
 * and price.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.miya.bean.shoppingBean.Goods;

import java.util.ArrayList;

/** The goods rows of an order being submitted: name, count and price of each. */
public class OrderGoodsAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Goods> goods;

    public OrderGoodsAdapter(Context context, ArrayList<Goods> goods) {
        this.context = context;
        this.goods = goods;
    }

    @Override
    public int getCount() {
        // goods must not be null, since size() is called on it directly.
        return goods.size();
    }

    @Override
    public Object getItem(int position) {
        return goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView is reused only if it is a TextView; otherwise a new one is created.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // Padding is in raw pixels, not dp, so it looks smaller on denser screens.
        row.setPadding(20, 10, 20, 10);
        Goods g = goods.get(position);
        // E.g. name "Milk", count 2 and price 9.9 give "Milk  x2  ￥9.9".
        row.setText(g.name + "  x" + g.count + "  ￥" + g.price);
        return row;
    }
}
