/*
 * Exercises the coin store end to end: coins are earned by registering invited friends, goods are
 * opened from the store grid, and exchange orders are confirmed or cancelled in a dialog. The
 * static helpers invite, addAddress, confirmDialog and toastSays are also called from the other
 * coin tests. The expected coin counts rest on each invite giving 20 coins, and the prices follow
 * from the assertions: goods 4 costs 40 and goods 7 costs 90. Taps that repeat within a second are
 * dropped by the screens, which is why the tests pause for just over a second.
 */
package com.zennelio.miya.activity.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.MySettingActivity;
import com.zennelio.miya.bean.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Mall;
import stubserver.Store.User;

/** The coin store: browse, goods detail, exchange orders paid with coins, my orders. */
@RunWith(AppTestRunner.class)
public class MiStoreJobsTest {
    /**
     * Shared password for every registered user and invited friend.
     */
    private static final String PW = "pw1234";

    /** Coins earned the server's own way: each friend who names the user as inviter gives 20. */
    static void invite(User u, int friends) throws Exception {
        for (int i = 0; i < friends; i++) {
            // Friend nicknames carry the inviter's miyaid and a counter, so each is unique across
            // tests and within one call.
            User f = Session.register("f" + u.miyaid + "_" + i, PW);
            // The friend's own request names the inviter as fromid; the credit lands on the
            // inviter's balance.
            Session.post("/front/qrcode/invite.htm", "currentUserId", f.miyaid, "fromid", u.miyaid);
        }
    }

    static void addAddress(User u) throws Exception {
        // Gives the user a saved address, so the exchange form opens already filled in.
        Session.post("/front/mall/saveaddress.htm", "currentUserId", u.miyaid, "name", "王芳",
                "phone", "13812345678", "address", "北京市朝阳区建国路1号");
    }

    /** Tab D of the main screen (Robolectric starts no tab content: the tab's screen is started as the tab does). */
    private static Activity store(User u) throws Exception {
        // Logs in before the activity is built, so its first load runs as this user.
        Session.logIn(u, PW);
        return Robolectric.buildActivity(MiStoreActivity.class).setup().get();
    }

    private static Activity goods(Activity store, int id) throws Exception {
        // The grid fills from the server after setup, so the wait guards against reading an empty
        // adapter.
        final GridView grid = (GridView) store.findViewById(R.id.store_gridview);
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() > 0));
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches goods by their bean id, not by position. If none matches, nothing is clicked
            // and following the store finds no detail screen.
            if (((Store) grid.getAdapter().getItem(i)).id == id) {
                // A null view is passed; the click handler works from the position alone.
                grid.performItemClick(null, i, i);
            }
        }
        final Activity detail = Screens.follow(store);
        final TextView name = (TextView) detail.findViewById(R.id.store_name);
        // The detail screen fills its name after loading, so an empty name means the data is not
        // there yet.
        assertTrue(Screens.waitFor(() -> name.getText().length() > 0));
        return detail;
    }

    /** The confirm dialog showing now, waited for. */
    static Dialog confirmDialog() throws Exception {
        final Dialog[] found = new Dialog[1];
        Screens.waitFor(() -> {
            // All dialogs ever shown are scanned, and a dialog counts only if it is still showing
            // and has a confirm button. The last one that qualifies is kept.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.tv_confirm) != null) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static boolean toastSays(String text) throws Exception {
        // String.valueOf turns a missing toast into "null" rather than a null, so equals never
        // throws and the wait simply keeps trying.
        return Screens.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void exchangeOrderIsCancelledOrPaidWithCoins() throws Exception {
        User u = Session.register("Shopper", PW);
        invite(u, 3);
        addAddress(u);
        Activity store = store(u);
        final TextView coins = (TextView) store.findViewById(R.id.mymi_num);
        // Three invites at 20 each show as 60 in the store header.
        assertTrue(Screens.waitFor(() -> "60".equals(coins.getText().toString())));
        Activity detail = goods(store, 4);
        assertEquals("孕期营养食谱电子书", ((TextView) detail.findViewById(R.id.store_name)).getText().toString());
        detail.findViewById(R.id.dui_huan).performClick();
        Activity form = Screens.follow(detail);
        // The exchange form is ready once the saved address name appears.
        assertTrue(Screens.waitFor(() -> "王芳".equals(((TextView) form.findViewById(R.id.add_name)).getText().toString())));

        form.findViewById(R.id.submit).performClick();
        Dialog d = confirmDialog();
        // Goods 4 costs 40 coins, and the dialog states that price.
        assertEquals("确认支付40米", ((TextView) d.findViewById(R.id.tv_remind_user)).getText().toString());
        d.findViewById(R.id.tv_cancle).performClick();
        // Cancelling says the order is cancelled and leaves the balance at 60.
        assertTrue(toastSays("订单已取消"));
        assertEquals(60, u.gold);

        Thread.sleep(1100); // the form ignores a second submit within a second
        form.findViewById(R.id.submit).performClick();
        confirmDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(toastSays("兑换成功"));
        // Confirming takes the 40-coin price: 60 - 40 = 20. The form then closes itself.
        assertEquals(20, u.gold);
        assertTrue(form.isFinishing());
    }

    @Test
    public void goodsDearerThanTheCoinsAreRefused() throws Exception {
        User u = Session.register("PoorShopper", PW);
        // One invite gives 20 coins, below the 40 that goods 4 costs.
        invite(u, 1);
        Activity detail = goods(store(u), 4);
        detail.findViewById(R.id.dui_huan).performClick();
        assertTrue(toastSays("您的米不够兑换该商品"));
        // The refusal shows only a toast: no form is started and no coins move.
        assertEquals(null, org.robolectric.Shadows.shadowOf(detail).peekNextStartedActivity());
        assertEquals(20, u.gold);
    }

    @Test
    public void myOrdersArePaidReceivedAndDeleted() throws Exception {
        User u = Session.register("OrderOwner", PW);
        // Five invites give 100 coins, enough for goods 7 at 90.
        invite(u, 5);
        addAddress(u);
        // The greedy (?s).* leaves the last unquoted numeric "id" in the address list, which is
        // the only address here.
        String addressId = Session.post("/front/mall/address.htm", "currentUserId", u.miyaid).replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        // The order is made on the server with that address and empty props, so it opens in the
        // unconfirmed state "未确认".
        Session.post("/front/mall/order.htm", "currentUserId", u.miyaid, "address", addressId,
                "items", "[{\"id\":7,\"number\":1,\"props\":[]}]");
        Session.logIn(u, PW);
        Activity setting = Robolectric.buildActivity(MySettingActivity.class).setup().get();

        ListView list = openOrders(setting);
        assertEquals("未确认", rowText(list, R.id.oeder_status));
        // Each order row has one pay button, and the order's state decides what it does: here it
        // pays, later it confirms receipt.
        row(list).findViewById(R.id.pay).performClick();
        confirmDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(toastSays("兑换成功，消耗90米"));
        // 100 - 90 = 10 coins left after payment, and the row turns to awaiting shipment.
        assertEquals(10, u.gold);
        assertTrue(Screens.waitFor(() -> "待发货".equals(rowText(list, R.id.oeder_status))));

        // Moves the paid order on the server to shipped, which is how "已发货" appears.
        Mall.dispatchPaid();
        Thread.sleep(1100); // the settings screen ignores a second tap within a second
        // A fresh orders screen is opened, so the row is read from a new load after the
        // server-side change.
        ListView again = openOrders(setting);
        assertEquals("已发货", rowText(again, R.id.oeder_status));
        row(again).findViewById(R.id.pay).performClick();
        confirmDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(toastSays("已确认收货"));
        assertTrue(Screens.waitFor(() -> "已收货".equals(rowText(again, R.id.oeder_status))));

        Thread.sleep(1100); // the order buttons ignore a second tap within a second
        // The cancel button of a received order deletes it once confirmed, and the server then
        // returns an empty list.
        row(again).findViewById(R.id.cancle).performClick();
        confirmDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(toastSays("订单已删除"));
        assertTrue(Screens.waitFor(() -> again.getAdapter().getCount() == 0));
        assertEquals("[]", Session.post("/front/mall/myorders.htm", "currentUserId", u.miyaid).trim());
    }

    /**
     * Opens the orders screen from settings and waits until at least one row is drawn.
     */
    private static ListView openOrders(Activity setting) throws Exception {
        setting.findViewById(R.id.my_orderform).performClick();
        Activity orders = Screens.follow(setting);
        final ListView list = (ListView) orders.findViewById(R.id.orderlistview);
        assertTrue(Screens.waitFor(() -> list.getChildCount() > 0));
        return list;
    }

    private static View row(ListView list) {
        // Each test here has exactly one order, so the first child is that order's row.
        return list.getChildAt(0);
    }

    private static String rowText(ListView list, int id) {
        return ((TextView) row(list).findViewById(id)).getText().toString();
    }
}
