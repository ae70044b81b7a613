/*
 * Drives the profile screen (Discover_MyHome), the settings screen and the friends list under
 * Robolectric, and checks the results both on screen and in the server's own records (Relations,
 * the Store.User fields). Each test registers fresh users through Session, logs one of them in,
 * and then taps through the screens. The helpers rely on Robolectric's record of the latest dialog
 * and popup, so confirm and popupButton act on whatever the previous tap opened and must come
 * straight after it. Taps that pass the screen's double-tap guard go through tap or popupButton,
 * which both wait before clicking.
 */
package com.zennelio.miya.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Relations;
import stubserver.Store;

/** My friends, a user's profile, my own profile and photo wall. */
@RunWith(AppTestRunner.class)
public class ProfileAndFriendsJobsTest {
    /**
     * Returns only once user_miyanum_id shows the requested number, so the profile has loaded
     * before any caller reads or taps it; if waitFor gives up, assertTrue fails the test here
     * rather than later on a half-filled screen.
     */
    private static Activity profile(String miyaid, String flag) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Discover_MyHome.class);
        intent.putExtra("miyaId", miyaid);
        intent.putExtra("flag", flag);
        final Activity home = Robolectric.buildActivity(Discover_MyHome.class, intent).setup().get();
        assertTrue(Screens.waitFor(() -> miyaid.equals(text(home, R.id.user_miyanum_id))));
        return home;
    }

    /**
     * Casts without checking, so an id that is missing or not a TextView ends the test with an
     * exception rather than a false result.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a view of the screen, past its one-second guard against double taps. */
    private static void tap(Activity a, int id) throws Exception {
        // 1100 ms clears the one-second guard with a 100 ms margin, so two taps on the same view
        // in a row, such as follow and then unfollow, both count.
        Thread.sleep(1100);
        a.findViewById(id).performClick();
        // The condition holds at once; the call is made only for whatever waitFor does before
        // checking it, and its result is ignored.
        Screens.waitFor(() -> true);
    }

    /**
     * Clicks confirm in the newest dialog, so it must follow the tap that opened that dialog; with
     * no dialog shown it fails on a null reference.
     */
    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    /**
     * Row 0 of this container holds the tiles; its first child is the add tile on an empty wall
     * and the first photo once one is added.
     */
    private static LinearLayout wall(Activity home) {
        return (LinearLayout) home.findViewById(R.id.img_layout);
    }

    /**
     * Asserts the popup is actually up before waiting past the tap guard, so a menu that never
     * opened fails here and not on the click.
     */
    private static void popupButton(int id) throws Exception {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Thread.sleep(1100);
        popup.getContentView().findViewById(id).performClick();
        Screens.waitFor(() -> true);
    }

    @Test
    public void followUnfollowBlacklistAndChatFromAProfile() throws Exception {
        final Store.User me = Session.register("Fiona", "secret1");
        final Store.User gina = Session.register("Gina", "secret1");
        Session.logIn(me, "secret1");
        final Activity home = profile(gina.miyaid, "other");
        assertEquals("Gina", text(home, R.id.user_nicheng_id));
        // Gina registered without a signature, so the screen shows its placeholder text.
        assertEquals("暂未设置签名", text(home, R.id.signature_text));

        // The first tap follows at once, with no dialog; the test checks the server's relation,
        // the button's new label and the fan count of 1.
        tap(home, R.id.add_lin);
        assertTrue(Screens.waitFor(() -> Relations.follows(me.miyaid, gina.miyaid)));
        assertTrue(Screens.waitFor(() -> "取消关注".equals(text(home, R.id.tv_guanzhu))));
        assertEquals("1", text(home, R.id.fans_num));

        // Unfollowing asks for confirmation, so the relation only goes away after confirm().
        tap(home, R.id.add_lin);
        confirm();
        assertTrue(Screens.waitFor(() -> !Relations.follows(me.miyaid, gina.miyaid)));

        tap(home, R.id.report_id);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.city_list);
        // The row is built straight from the adapter, and clicking its name view fires the
        // listener set on it; entry 0 of the report menu is the one that blacklists.
        items.getAdapter().getView(0, null, items).findViewById(R.id.name).performClick();
        confirm();
        assertTrue(Screens.waitFor(() -> Relations.blacklisted(me.miyaid, gina.miyaid)));

        tap(home, R.id.chat_lin);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
    }

    /**
     * Creates the relation directly on the server, bypassing the screens: a follows b.
     */
    private static void follow(Store.User a, Store.User b) throws Exception {
        Session.post("/front/relation/follow.htm", "miyaid", a.miyaid, "miyaidr", b.miyaid);
    }

    @Test
    public void myFriendsListsWhomIFollowAndCountsFriendsAndFans() throws Exception {
        Store.User me = Session.register("Irene", "secret1");
        Store.User jo = Session.register("Joanna", "secret1");
        Store.User kay = Session.register("Kaylee", "secret1");
        follow(me, jo);
        follow(me, kay);
        // Kaylee follows back, which makes her the one mutual friend and the one fan; Joanna is
        // followed only one way.
        follow(kay, me);
        Session.logIn(me, "secret1");
        Activity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        tap(settings, R.id.my_friend_layout);
        final Activity friends = Screens.follow(settings);
        assertEquals(MyFriendsActivity.class, friends.getClass());
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(friends).contains("Kaylee")));
        assertTrue(Screens.visibleTexts(friends).contains("Joanna"));

        // The counters appear only after switching groups, so the wait also checks that fans_num
        // exists before reading it.
        friends.findViewById(R.id.group_friends_text).performClick();
        assertTrue(Screens.waitFor(() -> friends.findViewById(R.id.fans_num) != null
                && "1".equals(text(friends, R.id.fans_num))));
        assertEquals("1", text(friends, R.id.friends_num));
    }

    @Test
    public void ownProfileAddsAndDeletesWallPhotos() throws Exception {
        final Store.User me = Session.register("Helen", "secret1");
        Session.logIn(me, "secret1");
        Activity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        tap(settings, R.id.my_home_layout);
        final Activity home = Screens.follow(settings);
        assertEquals(Discover_MyHome.class, home.getClass());
        assertTrue(Screens.waitFor(() -> me.miyaid.equals(text(home, R.id.user_miyanum_id))));
        // A new user starts with an empty wall, shown as "(0)".
        assertEquals("(0)", text(home, R.id.header_pic_count));

        // the add tile opens the picture menu; "from the album" asks the gallery, then the cropper
        ((LinearLayout) wall(home).getChildAt(0)).getChildAt(0).performClick();
        popupButton(R.id.hostpersonpopupwindow_picce);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.RGB_565)));
        // Waits until photos holds something other than null or the text "null", meaning the
        // server has stored the upload.
        assertTrue(Screens.waitFor(() -> me.photos != null && !"null".equals(me.photos)));
        // with no avatar yet, the first photo becomes the avatar
        assertEquals(me.photos, me.pic + ",");
        assertTrue(Screens.waitFor(() -> "(1)".equals(text(home, R.id.header_pic_count))));

        // a long press on the photo offers to delete it
        ((LinearLayout) wall(home).getChildAt(0)).getChildAt(0).performLongClick();
        // After deleting the only photo the server's list is null again and the counter is back to
        // "(0)".
        popupButton(R.id.setpic_delete);
        assertTrue(Screens.waitFor(() -> me.photos == null));
        assertEquals("(0)", text(home, R.id.header_pic_count));
    }
}
