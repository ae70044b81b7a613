/*
 * Checks the group screens against the stub server. Groups and memberships are mostly made by
 * direct posts; the test then logs in, opens a screen with start or openGroup, and clicks through
 * it. Results are checked both on screen and in the server's view of the group, read through info
 * or other posts. Picture picking is answered by hand: the test takes the gallery and crop intents
 * the screen starts and feeds results back. Popups and dialogs are reached as the latest one
 * shown, so each step acts on whatever appeared last. Invitations are checked in the invitee's
 * chat server inbox.
 */
package com.zennelio.miya.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;
import com.zennelio.miya.activity.mama.MamaQuanActivity;
import com.zennelio.miya.activity.my.AddGroupUsers;
import com.zennelio.miya.activity.my.AddSameCityAndWeek;
import com.zennelio.miya.activity.my.MySettingActivity;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;

import stubserver.ChatServer;
import stubserver.Store;

/** The group jobs: lists, search, create, a group's home, its settings, members and invites. */
@RunWith(AppTestRunner.class)
public class GroupJobsTest {
    /**
     * Every test user shares this one password, which the tests then pass to logIn.
     */
    private static Store.User user(String nick) throws Exception {
        return Session.register(nick, "secret1");
    }

    /** A group made on the server by its owner; returns its id. */
    private static String group(Store.User owner, String name, String gtype) throws Exception {
        // City and coordinates are fixed. The intro is built from the name, so a group called X
        // gets "intro of X".
        String body = Session.post("/front/group/create.htm", "miyaid", owner.miyaid, "groupname", name,
                "signature", "intro of " + name, "gtype", gtype, "area", "杭州", "lon", "120.16", "lat", "30.28");
        // The new group's id comes back under group.groupids in the reply.
        return new JSONObject(body).getJSONObject("group").getString("groupids");
    }

    private static JSONObject info(String groupid, String miyaid) throws Exception {
        // The server's view of the group as miyaid sees it. Tests read isingroup, status, group
        // and cuser from it.
        return new JSONObject(Session.post("/front/group/info.htm", "groupids", groupid, "miyaid", miyaid));
    }

    private static Activity start(Class<? extends Activity> cls, Object... extras) throws Exception {
        Intent intent = new Intent();
        // Extras are read as key and value pairs: even indexes are String keys, odd ones
        // Serializable values. start(X, "type", "0") puts one extra, and an odd count would index
        // past the end.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets the screen settle after setup; the result is ignored.
        Screens.waitFor(() -> true);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity a, String s) {
        return Screens.visibleTexts(a).contains(s);
    }

    private static boolean toast(String s) throws Exception {
        // Compares only the latest toast, so a matching toast followed by another one does not
        // count.
        return Screens.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Collects every TextView's text under v depth-first, one per line. A TextView's own children
     * are not walked, and other leaf views add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void clickRow(ListView list, String text) throws Exception {
        // Waits for rows but carries on if none come. The loop then finds nothing and the
        // AssertionError is thrown.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Clicks the first row whose text contains the given text. A text contained in an
            // earlier row's text would pick that earlier row.
            if (row != null && texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static PopupWindow popup() {
        // The latest popup window shown in the application, or null if none has been.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void confirmDialog() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // Clicks the confirm button of whichever dialog was shown last.
        d.findViewById(R.id.tv_confirm).performClick();
        Screens.waitFor(() -> true);
    }

    /** Opens a group's home as a user who is logged in, and waits for it to show the group. */
    private static Activity openGroup(String groupid, String name) throws Exception {
        Activity qun = start(OpenQun.class, "Groupsid", groupid, "flag", "qunzu");
        // The title fills in after loading, so this waits until it equals the expected group name.
        assertTrue(Screens.waitFor(() -> name.equals(text(qun, R.id.tuijian_textview_id))));
        return qun;
    }

    @Test
    public void createAGroupWithAPicture() throws Exception {
        Store.User me = user("Creator");
        Session.logIn(me, "secret1");
        Activity list = start(CityLifeGroupListActivity.class, "type", "0");
        Screens.waitFor(() -> true);
        list.findViewById(R.id.create_group).performClick();
        Activity form = Screens.follow(list);
        assertTrue(form instanceof CreateGroupActivity);
        ((EditText) form.findViewById(R.id.groupname_id)).setText("新建的群D");
        ((EditText) form.findViewById(R.id.qunjieshao_id)).setText("这是一个新建的群，欢迎大家一起来聊天交流");
        form.findViewById(R.id.iv_showpopwin).performClick();
        // The category popup appears after the click, so the test waits for it to exist and show.
        assertTrue(Screens.waitFor(() -> popup() != null && popup().isShowing()));
        ListView types = (ListView) popup().getContentView().findViewById(R.id.listView);
        clickRow(types, "兴趣爱好");
        // The chosen category is copied into the form's category field.
        assertEquals("兴趣爱好", text(form, R.id.fenlei));
        // a picture: the gallery, then the cropper, answer as a device would
        form.findViewById(R.id.argue_pic0).performClick();
        // Chooses the gallery entry in the picture popup.
        popup().getContentView().findViewById(R.id.hostpersonpopupwindow_picce).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        // Answers the gallery with a content URI, the way a device would.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        // After the gallery, the screen asks the system cropper for a crop.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The cropped image is handed back as a 20 by 20 bitmap under "data".
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, cropped);
        // picpath holds the chosen pictures: one after a single pick.
        assertTrue(Screens.waitFor(() -> ((CreateGroupActivity) form).picpath.size() == 1));
        // Drains the queue of started activities, so what follows the create button is not mixed
        // with the gallery and crop intents.
        while (shadowOf(form).getNextStartedActivity() != null) {
            // the gallery and cropper are done with
        }
        ((CheckBox) form.findViewById(R.id.tongyi_id)).setChecked(true);
        form.findViewById(R.id.cread_ok_id).performClick();
        Activity done = Screens.follow(form);
        assertTrue(done instanceof CreateSuccess);
        JSONObject mine = new JSONObject(Session.post("/front/group/mygroups.htm", "miyaid", me.miyaid));
        // The first entry under myc, the user's created groups. This user has made only one.
        JSONObject g = mine.getJSONArray("myc").getJSONObject(0);
        assertEquals("新建的群D", g.getString("groupname"));
        // The picture was uploaded and stored as an http URL.
        assertTrue(g.getString("pic").startsWith("http"));
        // from the success screen to the new group's home
        done.findViewById(R.id.prfact_ziliao_id).performClick();
        Activity qun = Screens.follow(done);
        assertTrue(Screens.waitFor(() -> "新建的群D".equals(text(qun, R.id.tuijian_textview_id))));
    }

    @Test
    public void viewAGroupAndJoinIt() throws Exception {
        Store.User owner = user("JoinOwner");
        String gid = group(owner, "加入的群E", "2");
        Store.User me = user("Joiner");
        Session.logIn(me, "secret1");
        Activity qun = openGroup(gid, "加入的群E");
        assertEquals("JoinOwner", text(qun, R.id.cuser_nickname));
        // The member count reads one, the owner, out of 500.
        assertEquals("1/500", text(qun, R.id.user_num));
        qun.findViewById(R.id.add_group).performClick();
        // Joining is confirmed by a toast, and the same button then offers to enter the chat.
        assertTrue(toast("您已成功加入该群"));
        assertEquals("进入聊天", text(qun, R.id.add_group));
        // isingroup comes back as a string, so it is compared with "true", not a boolean.
        assertEquals("true", info(gid, me.miyaid).getString("isingroup"));
    }

    @Test
    public void ownerEditsNameAndIntro() throws Exception {
        Store.User owner = user("EditOwner");
        String gid = group(owner, "旧名字的群F", "2");
        Session.logIn(owner, "secret1");
        Activity qun = openGroup(gid, "旧名字的群F");
        qun.findViewById(R.id.tv_groupname).performClick();
        Activity fix = Screens.follow(qun);
        ((EditText) fix.findViewById(R.id.edit_text)).setText("新名字的群F");
        fix.findViewById(R.id.save).performClick();
        // The edit screen closes on save, and the group home updates its title without being
        // reopened.
        assertTrue(Screens.waitFor(() -> fix.isFinishing()));
        assertTrue(Screens.waitFor(() -> "新名字的群F".equals(text(qun, R.id.tuijian_textview_id))));
        assertEquals("新名字的群F", info(gid, owner.miyaid).getJSONObject("group").getString("groupname"));
    }

    @Test
    public void ownerAddsAPictureAndMakesItTheAvatar() throws Exception {
        Store.User owner = user("PicOwner");
        String gid = group(owner, "换头像的群N", "2");
        Session.logIn(owner, "secret1");
        Activity qun = openGroup(gid, "换头像的群N");
        qun.findViewById(R.id.btn_picture1).performClick();
        popup().getContentView().findViewById(R.id.hostpersonpopupwindow_picce).performClick();
        Intent gallery = shadowOf(qun).getNextStartedActivityForResult().intent;
        shadowOf(qun).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/2")));
        Intent crop = shadowOf(qun).getNextStartedActivityForResult().intent;
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        shadowOf(qun).receiveResult(crop, Activity.RESULT_OK, cropped);
        // photos reads "null" until a picture is stored, then holds a list with a trailing comma.
        assertTrue(Screens.waitFor(() -> !"null".equals(info(gid, owner.miyaid).getJSONObject("group").getString("photos"))));
        String photos = info(gid, owner.miyaid).getJSONObject("group").getString("photos");
        // long press the picture: make it the group's avatar
        qun.findViewById(R.id.btn_picture1).performLongClick();
        popup().getContentView().findViewById(R.id.setpic_picce).performClick();
        // Once the picture is the avatar, pic plus a comma equals the photos list: photos "p1,"
        // and pic "p1".
        assertTrue(Screens.waitFor(() -> photos.equals(info(gid, owner.miyaid).getJSONObject("group").getString("pic") + ",")));
    }

    @Test
    public void membersListShowsOwnerAndMembers() throws Exception {
        Store.User owner = user("ListOwner");
        String gid = group(owner, "成员的群G", "2");
        Store.User me = user("ListMember");
        // Membership is made by a post, not through the screen.
        Session.post("/front/group/add.htm", "miyaid", me.miyaid, "groupid", gid);
        Session.logIn(me, "secret1");
        Activity qun = openGroup(gid, "成员的群G");
        qun.findViewById(R.id.rel_2_id).performClick();
        Activity users = Screens.follow(qun);
        assertTrue(users instanceof UsersActivity);
        ListView list = (ListView) users.findViewById(R.id.listview);
        // Two rows: the owner and the one member.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shows(users, "ListOwner"));
        assertTrue(shows(users, "ListMember"));
    }

    @Test
    public void settingsNotifyTransferAndQuit() throws Exception {
        Store.User owner = user("SetOwner");
        String gid = group(owner, "设置的群H", "2");
        Store.User a = user("SetMemberA");
        Store.User b = user("SetMemberB");
        Session.post("/front/group/add.htm", "miyaid", a.miyaid, "groupid", gid);
        Session.post("/front/group/add.htm", "miyaid", b.miyaid, "groupid", gid);

        Session.logIn(owner, "secret1");
        Activity qun = openGroup(gid, "设置的群H");
        qun.findViewById(R.id.iv_groupset_g).performClick();
        Activity set = Screens.follow(qun);
        // For the owner this button offers a transfer. Once the transfer is done it offers to
        // quit.
        assertEquals("转让群组", text(set, R.id.groupsetting_tuichu));
        // notify off is saved for the user
        set.findViewById(R.id.open_close).performClick();
        // The notify switch is stored in the user's server-side config, under msg_notify_ plus the
        // group id, as the string "false".
        assertTrue(Screens.waitFor(() -> "false".equals(owner.config.get("msg_notify_" + gid))));
        // transfer: pick member A
        set.findViewById(R.id.groupsetting_tuichu).performClick();
        Activity pick = Screens.follow(set);
        clickRow((ListView) pick.findViewById(R.id.listview), "SetMemberA");
        // The picker's result intent is fed back to the settings screen by hand, paired with the
        // request the screen started.
        Intent picked = shadowOf(pick).getResultIntent();
        shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertTrue(Screens.waitFor(() -> "退出群组".equals(text(set, R.id.groupsetting_tuichu))));
        // cuser, the group's owner, is now member A.
        assertEquals(a.miyaid, info(gid, a.miyaid).getJSONObject("cuser").getString("miyaid"));
        // now a plain member: quit
        set.findViewById(R.id.groupsetting_tuichu).performClick();
        assertTrue(toast("退出成功"));
        // After quitting, the former owner is no longer in the group.
        assertEquals("false", info(gid, owner.miyaid).getString("isingroup"));
    }

    @Test
    public void ownerDismissesTheGroup() throws Exception {
        Store.User owner = user("DisOwner");
        String gid = group(owner, "解散的群I", "2");
        Session.logIn(owner, "secret1");
        Activity qun = openGroup(gid, "解散的群I");
        qun.findViewById(R.id.iv_groupset_g).performClick();
        Activity set = Screens.follow(qun);
        set.findViewById(R.id.group_dismiss).performClick();
        confirmDialog();
        // Dismissing closes both the settings screen and the group home.
        assertTrue(Screens.waitFor(() -> set.isFinishing() && qun.isFinishing()));
        // The server marks the group dismissed with status "0".
        assertEquals("0", info(gid, owner.miyaid).getString("status"));
    }

    @Test
    public void ownerInvitesFromTheSameCityListAndBySearch() throws Exception {
        Store.User owner = user("InvOwner");
        String gid = group(owner, "邀请的群J", "2");
        Store.User near = user("InvNear");
        Store.User found = user("InvFound");
        // The city name includes the group id, so only this test's users share it.
        owner.area = "测试城" + gid;
        near.area = owner.area;
        Activity main = Session.logIn(owner, "secret1");
        // a chat the owner has opened: the invite screen lists the chats under the sub-list entries
        Friends chat = new Friends();
        chat.miyaid = found.miyaid;
        chat.nickname = found.nickname;
        ((ApplicationUtil) main.getApplication()).getDBManager(FriendsDBManager.class).checkUserOrGroup(chat, owner.miyaid, false);
        Activity qun = openGroup(gid, "邀请的群J");
        qun.findViewById(R.id.rl_invite_users).performClick();
        Activity add = Screens.follow(qun);
        ListView chats = (ListView) add.findViewById(R.id.connect_listview);
        // Row 0 of the invite list holds the sub-list entries; same-city is one of them.
        chats.getAdapter().getView(0, null, chats).findViewById(R.id.rl_samecity).performClick();
        Activity city = Screens.follow(add);
        clickRow((ListView) city.findViewById(R.id.list_select), "InvNear");
        city.findViewById(R.id.select_ok).performClick();
        // One user was selected, so the toast counts one invitation.
        assertTrue(toast("已发送1个邀请"));
        // the invitee gets the group's card in chat
        assertTrue(ChatServer.inbox(near.miyaid).toString().contains(gid));

        // Pauses a little over a second of wall-clock time before the search step.
        Thread.sleep(1100);
        ((TextView) add.findViewById(R.id.add_friend_tv_select)).setText(found.miyaid);
        add.findViewById(R.id.bt_selectusers).performClick();
        ListView result = (ListView) add.findViewById(R.id.list_select);
        assertTrue(Screens.waitFor(() -> result.getAdapter().getCount() == 1));
        clickRow(result, "InvFound");
        // Another pause of just over a second before confirming.
        Thread.sleep(1100);
        add.findViewById(R.id.select_ok).performClick();
        // Sending the invitation closes the invite screen.
        assertTrue(Screens.waitFor(() -> add.isFinishing()));
        assertTrue(ChatServer.inbox(found.miyaid).toString().contains(gid));
    }

    @Test
    public void ownerWithNoChatsReachesTheInviteEntriesThenInvitesAChatFromItsRow() throws Exception {
        Store.User owner = user("InvLoner");
        String gid = group(owner, "邀请的群O", "2");
        Store.User chatter = user("InvChatter");
        Activity main = Session.logIn(owner, "secret1");
        Activity qun = openGroup(gid, "邀请的群O");
        qun.findViewById(R.id.rl_invite_users).performClick();
        Activity add = Screens.follow(qun);
        ListView entries = (ListView) add.findViewById(R.id.connect_listview);
        // With no chats, the row of entries is still visible.
        assertEquals(View.VISIBLE, entries.getVisibility());
        entries.getAdapter().getView(0, null, entries).findViewById(R.id.rl_samecity).performClick();
        // The same-city entry opens the same-city picker.
        assertTrue(Screens.follow(add) instanceof AddSameCityAndWeek);

        // with a chat: a tap on the entries' row selects nobody, a tap on the chat's row selects her
        Friends chat = new Friends();
        chat.miyaid = chatter.miyaid;
        chat.nickname = chatter.nickname;
        ((ApplicationUtil) main.getApplication()).getDBManager(FriendsDBManager.class).checkUserOrGroup(chat, owner.miyaid, false);
        Thread.sleep(1100);
        qun.findViewById(R.id.rl_invite_users).performClick();
        Activity again = Screens.follow(qun);
        ListView chats = (ListView) again.findViewById(R.id.connect_listview);
        // Row 0 is the entries row, and tapping it selects nobody.
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        // The chat's row selects the chatter; the button below sends the invitation.
        clickRow(chats, "InvChatter");
        again.findViewById(R.id.conn_select_ok).performClick();
        assertTrue(Screens.waitFor(() -> ChatServer.inbox(chatter.miyaid).toString().contains(gid)));
    }

    /** Taps an item of a group home's menu (share, report). */
    private static void menu(Activity qun, int item) throws Exception {
        // Pauses just over a second before each menu is opened.
        Thread.sleep(1100);
        qun.findViewById(R.id.report_id).performClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.city_list);
        // Taps the row at the given index in the menu dialog. Index 0 is share and index 1 is
        // report.
        items.getAdapter().getView(item, null, items).findViewById(R.id.name).performClick();
    }

    @Test
    public void shareAndReportAGroup() throws Exception {
        String gid = group(user("RepOwner"), "举报的群K", "2");
        Session.logIn(user("Reporter"), "secret1");
        Activity qun = openGroup(gid, "举报的群K");
        menu(qun, 0);
        Intent share = shadowOf(qun).getNextStartedActivity();
        assertEquals(PhoneBookActivity.class.getName(), share.getComponent().getClassName());
        // The share message handed to the address book carries the group id in its text.
        assertTrue(((SendMsg) share.getSerializableExtra("msg")).text.contains(gid));
        menu(qun, 1);
        // Reporting asks for confirmation before the toast.
        confirmDialog();
        assertTrue(toast("举报成功，我们会尽快处理"));
    }

    @Test
    public void ownerSharesAPostToTheGroup() throws Exception {
        Store.User owner = user("PostOwner");
        String gid = group(owner, "发帖的群M", "2");
        Session.logIn(owner, "secret1");
        Activity qun = openGroup(gid, "发帖的群M");
        qun.findViewById(R.id.share_group).performClick();
        Activity write = Screens.follow(qun);
        ((EditText) write.findViewById(R.id.write_agrue_subject)).setText("群里的第一条动态");
        write.findViewById(R.id.public_).performClick();
        write.findViewById(R.id.write_argue_ok).performClick();
        assertTrue(Screens.waitFor(() -> write.isFinishing()));
        // The server's feed for the group contains the new post.
        assertTrue(Session.post("/front/diary/group1.htm", "groupids", gid, "miyaid", owner.miyaid).contains("群里的第一条动态"));
        // This button leads from the group home to the group's feed.
        qun.findViewById(R.id.req_back_btns_id).performClick();
        Activity posts = Screens.follow(qun);
        ListView feed = ((MamaQuanActivity) posts).listView;
        // the group's feed: its header and the one post
        assertTrue(Screens.waitFor(() -> feed.getAdapter().getCount() == 2));
        // Row 1 is the post, and it shows its author's nickname.
        assertTrue(texts(feed.getAdapter().getView(1, null, feed)).contains("PostOwner"));
    }

    @Test
    public void myGroupsListsCreatedAndJoined() throws Exception {
        Store.User me = user("MyGroups");
        group(me, "我建的群L", "2");
        String other = group(user("MgOther"), "我加的群L", "2");
        Session.post("/front/group/add.htm", "miyaid", me.miyaid, "groupid", other);
        Session.logIn(me, "secret1");
        Activity settings = start(MySettingActivity.class);
        // The group count shows two: one group created and one joined.
        assertTrue(Screens.waitFor(() -> "2".equals(text(settings, R.id.group_num))));
        settings.findViewById(R.id.my_group_layout).performClick();
        Activity mine = Screens.follow(settings);
        ListView list = (ListView) mine.findViewById(R.id.group_listview);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == 2));
        assertTrue(shows(mine, "我建的群L"));
        assertTrue(shows(mine, "我加的群L"));
    }
}
