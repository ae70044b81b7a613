/*
 * Goes through the cash checkout for two units of product 3, from a loaded order summary to the
 * payment popup. It checks that choosing the WeChat payment only shows a toast saying online
 * payment is not supported and the order stays unpaid, and that the screen stays open. Cancelling
 * payment and confirming then leads to the all-orders screen, where the order is listed as
 * awaiting payment. The address is saved on the server before login so the checkout can show it.
 */
package com.zennelio.miya.activity.shopping.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.shoppingBean.PropInfos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.Store.User;

/** The cash checkout: its payment is a billing stand-in that never takes a payment. */
@RunWith(AppTestRunner.class)
public class CashCheckoutJobsTest {
    @Test
    public void checkoutOrderIsNeverReportedPaid() throws Exception {
        User u = Session.register("CashBuyer", "pw1234");
        // Saved through the server before the screen opens, so the checkout shows this address as
        // the delivery address.
        Session.post("/front/mall/saveaddress.htm", "currentUserId", u.miyaid, "name", "赵敏",
                "phone", "13712345678", "address", "上海市徐汇区漕溪路2号");
        Session.logIn(u, "pw1234");
        PropInfos bear = new PropInfos();
        bear.id = "3";
        // Two units, so the order line later reads ×2 at ￥78.0.
        bear.count = 2;
        ArrayList<PropInfos> goods = new ArrayList<PropInfos>();
        goods.add(bear);
        final Activity checkout = Robolectric.buildActivity(GoodsSubmitOrderActivity.class,
                new Intent().putExtra("shopInfos", goods)).setup().get();
        final TextView price = (TextView) checkout.findViewById(R.id.order_price);
        // The price is filled in after loading, so the text is empty until then.
        assertTrue(Screens.waitFor(() -> price.getText().length() > 0));
        assertEquals("￥78.0+400米", price.getText().toString());
        assertEquals("赵敏", ((TextView) checkout.findViewById(R.id.address_name)).getText().toString());

        checkout.findViewById(R.id.submit_order).performClick();
        // A one-element array lets the lambda store the popup it finds, since a lambda can only
        // capture locals that are effectively final.
        final PopupWindow[] pay = new PopupWindow[1];
        assertTrue(Screens.waitFor(() -> (pay[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null));
        pay[0].getContentView().findViewById(R.id.weixin_pay).performClick();
        assertTrue(Screens.waitFor(() -> "暂不支持在线支付，订单未支付".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The failed payment leaves the checkout open rather than finishing it.
        assertFalse(checkout.isFinishing());

        pay[0].getContentView().findViewById(R.id.cancel_pay).performClick();
        // Cancelling asks for confirmation before leaving; the wait makes sure that dialog is up.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Activity orders = Screens.follow(checkout);
        assertTrue(orders instanceof MyAllOrderActivity);
        // The order exists but is unpaid, shown with the status 待付款 (awaiting payment).
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(orders).contains("宝宝安抚小熊 ×2\n￥78.0  待付款")));
    }
}
