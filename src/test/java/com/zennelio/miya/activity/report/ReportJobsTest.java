/*
 * Opens another user's profile as a logged-in user, picks the second entry of the report menu,
 * checks the question the confirm dialog asks, confirms, and waits for the success toast. Only the
 * toast is checked, not the server's records.
 */
package com.zennelio.miya.activity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.Discover_MyHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** A report, here of a user from their profile. */
@RunWith(AppTestRunner.class)
public class ReportJobsTest {
    @Test
    public void reportAUserFromTheirProfile() throws Exception {
        Store.User me = Session.register("Nina", "secret1");
        final Store.User olga = Session.register("Olga", "secret1");
        Session.logIn(me, "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Discover_MyHome.class);
        intent.putExtra("miyaId", olga.miyaid);
        intent.putExtra("flag", "other");
        final Activity home = Robolectric.buildActivity(Discover_MyHome.class, intent).setup().get();
        // The reporting menu is only usable once the profile has loaded, which this wait on the
        // shown number confirms.
        assertTrue(Screens.waitFor(() -> olga.miyaid.equals(
                ((TextView) home.findViewById(R.id.user_miyanum_id)).getText().toString())));

        home.findViewById(R.id.report_id).performClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.city_list);
        // Entry 1 is the report entry; entry 0 of the same menu blacklists instead.
        items.getAdapter().getView(1, null, items).findViewById(R.id.name).performClick();
        TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_remind_user);
        // The dialog asks whether to report this user; the same dialog's confirm button is clicked
        // next.
        assertEquals("您确认要举报该用户吗？", question.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The toast reports success and says the report will be handled soon.
        assertTrue(Screens.waitFor(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast())));
    }
}
