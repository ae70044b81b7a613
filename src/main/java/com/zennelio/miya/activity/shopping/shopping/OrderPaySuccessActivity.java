/*
 * Shows a payment confirmation, in a layout built in code, with the order id and amount from the
 * launching intent. A button opens the order list and closes this screen.
 */
package com.zennelio.miya.activity.shopping.shopping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;

/**
 * Shown after the server confirmed an order as paid (extras totalprice, orderid, groupid).
 */
public class OrderPaySuccessActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The amount is read with the untyped get, so any extra type prints through
        // String.valueOf. Missing extras or a missing key show "0".
        Object price = getIntent().getExtras() == null ? null : getIntent().getExtras().get("totalprice");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView content = new TextView(this);
        // An absent "orderid" extra concatenates as the text null.
        content.setText("支付成功\n订单号：" + getIntent().getStringExtra("orderid")
                + "\n实付：￥" + (price == null ? "0" : String.valueOf(price)));
        Button orders = new Button(this);
        orders.setText("查看订单");
        orders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a "type" extra, so the order list is not narrowed to one state.
                startActivity(new Intent(OrderPaySuccessActivity.this, MyAllOrderActivity.class));
                // Finishing means Back from the order list does not return to this confirmation.
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
        root.addView(content);
        root.addView(orders);
        setContentView(root);
    }
}
