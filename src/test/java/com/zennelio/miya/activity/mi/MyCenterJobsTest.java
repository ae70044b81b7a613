/*
 * Checks the personal-center screens: adding and then deleting a delivery address, the contact
 * screen's hand-off to a chat, and the links on the personal center. Each test registers its own
 * user and logs in before building the first activity, then follows the screens that each tap
 * starts. The address test checks results both on screen and on the stub server's address list.
 * Choosing an area goes through a picker dialog whose parts each ask for text in an alert dialog,
 * and pick drives that exchange.
 */
package com.zennelio.miya.activity.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.MySettingActivity;
import com.zennelio.miya.bean.Friends;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store.User;

/** Delivery addresses, customer service, the personal center. */
@RunWith(AppTestRunner.class)
public class MyCenterJobsTest {
    /**
     * One password shared by every account these tests register.
     */
    private static final String PW = "pw1234";

    /**
     * Logs the user in before building the settings screen, so it loads as that user.
     */
    private static Activity setting(User u) throws Exception {
        Session.logIn(u, PW);
        return Robolectric.buildActivity(MySettingActivity.class).setup().get();
    }

    /** Types text into one part of the area picker (it asks in a dialog of its own). */
    private static void pick(Dialog picker, int part, String text) throws Exception {
        picker.findViewById(part).performClick();
        // A wait whose condition already holds, giving the tap's pending work a turn before the
        // newest alert dialog is read.
        Screens.waitFor(() -> true);
        // The newest alert dialog is taken to be the one this tap opened; its custom view is the
        // text field.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(text);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> true);
    }

    @Test
    public void addressIsAddedThenDeleted() throws Exception {
        User u = Session.register("AddrOwner", PW);
        Activity setting = setting(u);
        setting.findViewById(R.id.address_manger).performClick();
        Activity manager = Screens.follow(setting);
        manager.findViewById(R.id.add_address).performClick();
        Activity form = Screens.follow(manager);
        ((EditText) form.findViewById(R.id.name)).setText("李娜");
        ((EditText) form.findViewById(R.id.phone)).setText("13912345678");
        ((EditText) form.findViewById(R.id.address_detail)).setText("人民路88号3单元");
        form.findViewById(R.id.city_linearlayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        pick(picker, R.id.province_t, "浙江省");
        pick(picker, R.id.city_edit, "杭州市");
        picker.findViewById(R.id.ok).performClick();
        // Spaces are stripped, so the check holds however the province and city are separated on
        // screen.
        assertEquals("浙江省杭州市", ((TextView) form.findViewById(R.id.city_id)).getText().toString().replace(" ", ""));
        form.findViewById(R.id.save).performClick();
        assertTrue(MiStoreJobsTest.toastSays("保存成功"));
        assertTrue(form.isFinishing());
        String saved = Session.post("/front/mall/address.htm", "currentUserId", u.miyaid);
        // The server's own address list must hold the detail and the name just saved; the reply is
        // the failure message.
        assertTrue(saved, saved.contains("人民路88号3单元") && saved.contains("李娜"));

        final ListView list = (ListView) manager.findViewById(R.id.addresslistview);
        assertTrue(Screens.waitFor(() -> list.getChildCount() == 1));
        // Every broadcast sent so far is checked, so this catches any "updateaddress" from the
        // screens opened earlier as well.
        for (Intent sent : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("updateaddress".equals(sent.getAction())); // drawing the list picks no address
        }
        // The long-click listener is called directly with the first row, which opens the row's
        // popup menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        PopupWindow menu = latestPopup();
        final ListView items = (ListView) menu.getContentView().findViewById(R.id.listView);
        // The popup menu is expected to hold two entries, with delete second.
        assertTrue(Screens.waitFor(() -> items.getChildCount() == 2));
        TextView delete = (TextView) items.getChildAt(1).findViewById(R.id.name);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        // Deleting empties both the on-screen list and the server's list.
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 0));
        assertEquals("[]", Session.post("/front/mall/address.htm", "currentUserId", u.miyaid).trim());
    }

    private static PopupWindow latestPopup() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void contactUsOpensTheChatWithTheHelper() throws Exception {
        Activity setting = setting(Session.register("AskHelp", PW));
        setting.findViewById(R.id.call_us).performClick();
        Activity contact = Screens.follow(setting);
        contact.findViewById(R.id.contact_miya).performClick();
        // The contact button starts a chat with a fixed helper friend, passed as the serialized
        // "friend" extra.
        Intent chat = shadowOf(contact).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("729900403903", ((Friends) chat.getSerializableExtra("friend")).miyaid);
        // The chat screen is built from that same intent and must show the helper's name.
        Activity screen = Robolectric.buildActivity(ChatDetailActivity.class, chat).setup().get();
        Screens.waitFor(() -> true);
        assertTrue(Screens.visibleTexts(screen).contains("miya助手"));
    }

    @Test
    public void personalCenterShowsTheUserAndLinksOn() throws Exception {
        User u = Session.register("CenterUser", PW);
        Session.logIn(u, PW);
        // The coin count comes from the "mymi" extra and is shown as given.
        Activity center = Robolectric.buildActivity(MyCenterActivity.class,
                new Intent().putExtra("mymi", "35")).setup().get();
        assertEquals("CenterUser", ((TextView) center.findViewById(R.id.username)).getText().toString());
        assertEquals("35", ((TextView) center.findViewById(R.id.my_mi)).getText().toString());
        // Each row of the center starts its own screen: orders, address manager and contact.
        center.findViewById(R.id.rl_myorderform).performClick();
        assertTrue(Screens.follow(center) instanceof MyorderFormActivity);
        center.findViewById(R.id.rl_address_manger).performClick();
        assertTrue(Screens.follow(center) instanceof AddressMangerList);
        center.findViewById(R.id.rl_call_us).performClick();
        assertTrue(Screens.follow(center) instanceof ContactUsActivity);
    }
}
