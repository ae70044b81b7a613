/*
 * Walks the "Me" page and the screens it opens: coins and level, profile editing, the inviter
 * code, system settings, and binding an ID card with two photos. Each test registers a user and
 * keeps it in the field me. The assertions read that user's server-side fields (nickname, fromid,
 * config, sessionToken) to see what the screens sent. open pauses just over a second before each
 * tap, because these screens drop a tap that follows another too quickly. Photos go through
 * takePicture, which writes the expected image file before it returns the camera result.
 */
package com.zennelio.miya.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.ChatActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.RegistLoginActivity;
import com.zennelio.miya.activity.todayview.YiJianBack;
import com.zennelio.miya.uitls.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Accounts;
import stubserver.Store;

/**
 * JUnit makes a new instance for each test method, so the me field never carries over between
 * tests.
 */
@RunWith(AppTestRunner.class)
public class MyJobsTest {
    /**
     * The user of the running test, set by openMe or by the test itself, whose server-side fields
     * the assertions read.
     */
    private Store.User me;

    /** Logs a new user in and opens the "Me" page from the chat tab's my-home button. */
    private MySettingActivity openMe(String nick) throws Exception {
        me = Session.register(nick, "secret1");
        // The balance is set on the server record before login, so the page is expected to show
        // 37.
        me.gold = 37;
        Session.logIn(me, "secret1");
        // Tab A of the main screen (Robolectric doesn't start a TabActivity's tab activities)
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The my-home button on the chat tab starts the "Me" page, which Screens.follow returns.
        chat.findViewById(R.id.myhome_id).performClick();
        return (MySettingActivity) Screens.follow(chat);
    }

    private static Activity open(Activity from, int id) throws Exception {
        // Every navigation goes through this pause, so consecutive opens never fall inside the
        // one-second window.
        Thread.sleep(1100); // the screens drop taps within a second of the last one
        from.findViewById(id).performClick();
        return Screens.follow(from);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mePageShowsCoinsAndTitleAndOpensTitles() throws Exception {
        final MySettingActivity page = openMe("MeNick");
        // The coin count appears after loading; a new user is expected at title level "1".
        assertTrue(Screens.waitFor(() -> "37".equals(text(page, R.id.mibi_text))));
        assertEquals("MeNick", text(page, R.id.nick_name));
        assertEquals("1", text(page, R.id.title_text));

        final Activity titles = open(page, R.id.title_layout);
        assertTrue(titles instanceof MyTitleActivity);
        // The titles screen shows level 1 and a positive number of coins still needed for the next
        // level.
        assertTrue(Screens.waitFor(() -> "1".equals(text(titles, R.id.grade))
                && Integer.parseInt(text(titles, R.id.next_gold_poor)) > 0));
    }

    @Test
    public void editProfileFromMyHome() throws Exception {
        MySettingActivity page = openMe("EditNick");
        final Activity home = open(page, R.id.my_home_layout);
        // The edit button shows only once the home page has loaded the profile, so the test waits
        // for it.
        assertTrue(Screens.waitFor(() -> home.findViewById(R.id.xiugai_id).isShown()));
        Activity edit = open(home, R.id.xiugai_id);
        assertTrue(edit instanceof XiuGaiActivity);
        ((EditText) edit.findViewById(R.id.myhome_xg1_id)).setText("Roxy");
        ((EditText) edit.findViewById(R.id.myhome_xg6_id)).setText("hello all");
        Thread.sleep(1100);
        edit.findViewById(R.id.imagebut_xiugai_id).performClick();
        assertTrue(Screens.waitFor(() -> "更新成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The saved nickname and signature reach the user's server record.
        assertEquals("Roxy", me.nickname);
        assertEquals("hello all", me.signature);

        // the edit screen opens again with the saved birthday, and saves again
        final Activity home2 = open(page, R.id.my_home_layout);
        assertTrue(Screens.waitFor(() -> home2.findViewById(R.id.xiugai_id).isShown()));
        Activity edit2 = open(home2, R.id.xiugai_id);
        ((EditText) edit2.findViewById(R.id.myhome_xg1_id)).setText("Roxie");
        Thread.sleep(1100);
        edit2.findViewById(R.id.imagebut_xiugai_id).performClick();
        // The second save changes only the nickname and is seen on the server record.
        assertTrue(Screens.waitFor(() -> "Roxie".equals(me.nickname)));
    }

    @Test
    public void enterInvitersCode() throws Exception {
        // The inviter is registered first, so its miyaid exists when the invitee types it.
        Store.User inviter = Session.register("Inviter", "secret1");
        final Activity invite = open(openMe("Invitee"), R.id.inviate_layout);
        assertTrue(invite instanceof WriteInviteActivity);
        ((EditText) invite.findViewById(R.id.invite_edit)).setText(inviter.miyaid);
        invite.findViewById(R.id.submit).performClick();
        // After submit, the screen shows the inviter's miyaid at the end of its text, and the
        // server stores it as fromid.
        assertTrue(Screens.waitFor(() -> text(invite, R.id.invite_text).endsWith(inviter.miyaid)));
        assertEquals(inviter.miyaid, me.fromid);
        // coming back shows the inviter and no form
        final Activity again = open(openMeAgain(), R.id.inviate_layout);
        assertTrue(Screens.waitFor(() -> text(again, R.id.invite_text).endsWith(inviter.miyaid)));
        // Once an inviter is set, the submit button is hidden.
        assertTrue(!again.findViewById(R.id.submit).isShown());
    }

    /**
     * Same path as openMe, minus registration and login: reuses the session already open.
     */
    private MySettingActivity openMeAgain() throws Exception {
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.myhome_id).performClick();
        return (MySettingActivity) Screens.follow(chat);
    }

    @Test
    public void systemSettingsNotifyFeedbackAboutAndExit() throws Exception {
        final Activity settings = open(openMe("SetNick"), R.id.my_setting_layout);
        assertTrue(settings instanceof SystemSetingActivity);
        Thread.sleep(1100);
        settings.findViewById(R.id.wifi_image_id).performClick();
        // Tapping the notify switch stores "false" under msg_notify in the user's config.
        assertTrue(Screens.waitFor(() -> "false".equals(me.config.get("msg_notify"))));

        Thread.sleep(1100);
        settings.findViewById(R.id.rl_huancun_clear).performClick();
        // Clearing the cache shows its toast at once, so no wait is needed.
        assertEquals("缓存已经清理", ShadowToast.getTextOfLatestToast());

        Thread.sleep(1100);
        settings.findViewById(R.id.rl_update_id).performClick();
        // The update check answers that the version is current.
        assertTrue(Screens.waitFor(() -> "您的版本是最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        Activity about = open(settings, R.id.rl_guanyu_id);
        assertTrue(about instanceof AboutUsActivity);
        assertTrue(text(about, R.id.content).length() > 0);

        // #88 feedback
        final Activity feedback = open(settings, R.id.rl_advice_id);
        assertTrue(feedback instanceof YiJianBack);
        ((EditText) feedback.findViewById(R.id.back_content_id)).setText("more pictures please");
        feedback.findViewById(R.id.but_ok_id).performClick();
        assertTrue(Screens.waitFor(() -> "发送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The feedback must arrive in the server's suggestion list, tied to this user's miyaid.
        assertTrue(Accounts.SUGGESTIONS.stream().anyMatch(
                m -> me.miyaid.equals(m.get("miyaid")) && "more pictures please".equals(m.get("suggestion"))));

        Activity out = open(settings, R.id.exit);
        assertTrue(out instanceof RegistLoginActivity);
        // Exit leads to the login screen and clears the stored username locally and the session
        // token on the server.
        assertEquals(null, ((ApplicationUtil) out.getApplication()).getConfig().getUsername());
        assertTrue(Screens.waitFor(() -> me.sessionToken == null));
    }

    /** Takes a picture through the photo popup; the camera stand-in writes the file and answers OK. */
    private static void takePicture(Activity a, int slot) throws Exception {
        // The slot's tap opens the photo popup, and its camera entry starts an activity for a
        // result.
        a.findViewById(slot).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.hostpersonpopupwindow_piccamera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // The image is written as temp.jpeg in the app's cache directory before the result is
        // delivered, so the screen finds a file when it handles the result.
        File shot = new File(((ApplicationUtil) a.getApplication()).getCacheHelper().getCacheDir(), "temp.jpeg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A 40 x 30 bitmap saved as JPEG at quality 90.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is returned with RESULT_OK and no data; the screen reads the file it expects
        // instead.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void bindIdCard() throws Exception {
        me = Session.register("CardMom", "secret1");
        Session.logIn(me, "secret1");
        // nothing in the app opens this screen: started directly
        final Activity card = Robolectric.buildActivity(CardsBandActivity.class).setup().get();
        // The loading dialog has closed once the initial load has filled the form, so typing
        // begins only after that.
        assertTrue(Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // the load's, which fills the form
        ((EditText) card.findViewById(R.id.username)).setText("Li Na");
        ((EditText) card.findViewById(R.id.cardid)).setText("11010519900307123X");
        takePicture(card, R.id.argue_pic0);
        // Each photo is uploaded before the next step, and the wait is for that upload's dialog to
        // close.
        assertTrue(Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // the upload's
        takePicture(card, R.id.image_2);
        assertTrue(Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // the upload's
        // Submitting shows the under-review toast and closes the screen.
        card.findViewById(R.id.user_login_but_id).performClick();
        assertTrue(Screens.waitFor(() -> "提交成功，请等待审核".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(card.isFinishing());
        String auth = Session.post("/front/user/findauth.htm", "miyaid", me.miyaid);
        // The stored record must hold the real name and, in idcardpic, two http addresses
        // separated by a comma, one per photo.
        assertTrue(auth, auth.contains("\"realname\":\"Li Na\"") && auth.matches(".*idcardpic\":\"http[^,]*,http.*"));

        // under review: shown again, locked
        final Activity again = Robolectric.buildActivity(CardsBandActivity.class).setup().get();
        // Opening again shows the submitted name with the submit button disabled while under
        // review.
        assertTrue(Screens.waitFor(() -> "Li Na".equals(text(again, R.id.username))));
        assertTrue(!again.findViewById(R.id.user_login_but_id).isEnabled());
    }
}
