/*
 * Billing stand-in for the payment screen (Ping++ / WeChat Pay) that GoodsSubmitOrderActivity
 * opens by the component <package>.wxapi.WXPayEntryActivity. No payment service is reachable, so
 * it answers at once that nothing was paid ("cancel"); it never reports a payment as made.
 */
package com.zennelio.miya.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(getApplicationContext(), "支付未完成", Toast.LENGTH_SHORT).show();
        Intent data = new Intent();
        data.putExtra("pay_result", "cancel");
        setResult(RESULT_OK, data);
        finish();
    }
}
