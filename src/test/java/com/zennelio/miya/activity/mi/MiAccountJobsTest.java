/*
 * Drives the coin-account screens against the stub server and checks what they show. Accounts are
 * funded through server calls first: invited friends add coins and a paid order adds a ledger
 * entry and an exchange record. Only then is the user logged in and a screen built, so its first
 * load sees that data. rowWith is the shared helper that waits for a list row by its text, and
 * each test then reads sibling views through that row's parent.
 */
package com.zennelio.miya.activity.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.MySettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Store.User;

/** My coins: tasks, coins in and out, exchange records, task rules, the daily sign-in. */
@RunWith(AppTestRunner.class)
public class MiAccountJobsTest {
    /**
     * One password for every account these tests register, so the register and logIn calls always
     * match.
     */
    private static final String PW = "pw1234";

    /** The list row whose view id shows text, waited for; null when none does. */
    static TextView rowWith(final ListView list, final int id, final String text) throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable but can fill an
        // element of one.
        final TextView[] found = new TextView[1];
        Screens.waitFor(() -> {
            // Only attached children are searched, so a row scrolled out of view is not found
            // until the list is moved to show it.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(id);
                // When several rows match, the last one scanned wins.
                if (t != null && text.equals(t.getText().toString())) found[0] = t;
            }
            return found[0] != null;
        });
        // Still null if the wait gave up before any row matched.
        return found[0];
    }

    @Test
    public void myMiShowsTasksCoinsAndExchanges() throws Exception {
        User u = Session.register("MiOwner", PW);
        // Three invited friends at 20 coins each give 60 coins, and the invite task counts three
        // of its five.
        MiStoreJobsTest.invite(u, 3);
        // Orders one of goods item 6 for this user before the app is opened, so the ledger and
        // exchange tabs have an entry to show.
        String order = Session.post("/front/mall/order.htm", "currentUserId", u.miyaid, "items", "[{\"id\":6,\"number\":1}]");
        // The greedy leading (?s).* makes the regex keep the last quoted numeric "id" in the
        // reply, and that id is paid. If nothing matches, the whole reply is passed unchanged.
        Session.post("/front/mall/order/pay.htm", "currentUserId", u.miyaid, "orderId", order.replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1"));
        Session.logIn(u, PW);
        Activity store = Robolectric.buildActivity(MiStoreActivity.class).setup().get();
        // Tapping the coin area of the store is the path that opens the my-coins screen.
        store.findViewById(R.id.miyami_layout).performClick();
        Activity mymi = Screens.follow(store);
        assertTrue(mymi instanceof MyMiActivtiy);

        ListView tasks = (ListView) mymi.findViewById(R.id.mitask_listview);
        // The task list is expected to hold eight tasks once it loads.
        assertTrue(Screens.waitFor(() -> tasks.getAdapter().getCount() == 8));
        // Selecting the last position brings the final rows into the list's children, where
        // rowWith can see them.
        tasks.setSelection(7); // scrolled to the end
        TextView invite = rowWith(tasks, R.id.task_name, "邀请好友加入米呀");
        // The progress cell sits beside the name cell in the same row, so it is found through the
        // parent. Three invites against a goal of five give "3/5".
        assertEquals("3/5", ((TextView) ((android.view.View) invite.getParent()).findViewById(R.id.do_detail)).getText().toString());

        // Switches to the coin ledger, a separate list on the same screen.
        mymi.findViewById(R.id.mi_detail).performClick();
        ListView ledger = (ListView) mymi.findViewById(R.id.mi_listview);
        TextView spent = rowWith(ledger, R.id.detail_name, "兑换聊天气泡装扮（30天）");
        // The paid order appears as a debit, and 60 is the whole balance earned from the three
        // invites.
        assertEquals("-60", ((TextView) ((android.view.View) spent.getParent()).findViewById(R.id.mi_value)).getText().toString());

        // The exchange-records tab lists orders; the paid order is expected to show the received
        // state "已收货".
        mymi.findViewById(R.id.mi_duihuan).performClick();
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(mymi).contains("已收货")));
    }

    @Test
    public void taskRuleLeadsOnToTheTask() throws Exception {
        User u = Session.register("RuleReader", PW);
        Session.logIn(u, PW);
        Activity mymi = Robolectric.buildActivity(MyMiActivtiy.class).setup().get();
        ListView tasks = (ListView) mymi.findViewById(R.id.mitask_listview);
        TextView sign = rowWith(tasks, R.id.task_name, "每日签到");
        ((android.view.View) sign.getParent()).findViewById(R.id.do_task).performClick();
        // Tapping the task's button opens its rule page first; the task title travels there as the
        // "title" extra.
        Activity rule = Screens.follow(mymi);
        assertTrue(rule instanceof ShowTaskRuleActivity);
        assertEquals("每日签到", rule.getIntent().getStringExtra("title"));
        // Leaving the rule page through its back button goes on to the task itself, here the
        // sign-in screen.
        rule.findViewById(R.id.back_btn).performClick();
        assertTrue(Screens.follow(rule) instanceof SignActivity);
    }

    @Test
    public void signInCreditsCoinsOnceADay() throws Exception {
        User u = Session.register("Signer", PW);
        Session.logIn(u, PW);
        Activity setting = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        // On the settings page the mystore entry leads to the sign-in screen.
        setting.findViewById(R.id.mystore).performClick();
        final SignActivity sign = (SignActivity) Screens.follow(setting);
        sign.findViewById(R.id.today_sign).performClick();
        // The screen's own map entry for today becomes signed once the server answers.
        assertTrue(Screens.waitFor(() -> sign.map.get(sign.today).sign));
        // A new account starts with no coins in this test, so a balance of 5 means one sign-in was
        // credited.
        assertEquals(5, u.gold);

        sign.findViewById(R.id.today_sign).performClick();
        // A second sign-in on the same day returns status "2" and the balance stays at 5.
        assertTrue(Screens.waitFor(() -> sign.signResult != null && "2".equals(sign.signResult.status)));
        assertEquals(5, u.gold);
    }
}
