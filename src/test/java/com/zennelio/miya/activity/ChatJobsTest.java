/*
 * Drives the chat screen end to end under Robolectric against the stub chat server and upload
 * store. Each test registers users, logs one in, starts the chat service by hand and opens a chat.
 * It then checks what the stub server's inbox for the other user received, or what the screen
 * shows after the server pushes a message. The steps in chatWith must run in order: login, then
 * the service, then a wait until the server sees the user online, and only then the screens. The
 * static service controller lives for one test and endChatService destroys it afterwards; row and
 * menu work only on the list rows currently laid out.
 */
package com.zennelio.miya.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.chatui.VoicePlayer;
import com.zennelio.miya.service.SystemService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import stubserver.ChatServer;
import stubserver.Store;
import stubserver.Uploads;

/** Chat: messages between two users over the chat socket, through the chat screen. */
@RunWith(AppTestRunner.class)
public class ChatJobsTest {
    private static ServiceController<SystemService> service;

    /** The app's process ends with the test: its chat service goes with it. */
    @After
    public void endChatService() {
        // A test can fail before runChatService ever ran, so the field may still be null;
        // resetting it keeps the next test from destroying the same service twice.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /**
     * Does what Android does for the app's startService/bindService of the chat service: creates
     * SystemService with the started intent and hands its binder to every later bind. The network
     * state comes as the system's sticky broadcast, which a device delivers after onCreate.
     */
    private static void runChatService() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent the app passed to startService while logging in; this must be called after
        // Session.logIn, or the assertion below fails because nothing was started yet.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the app starts its chat service", started);
        // create() then startCommand(flags 0, start id 1) follows the order a device uses, so
        // onStartCommand sees an already created service.
        service = Robolectric.buildService(SystemService.class, started).create().startCommand(0, 1);
        // Registers this instance's binder for the service's component, so the activities' later
        // bindService calls connect to this running service and not to a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SystemService.class),
                service.get().onBind(started));
        // Sent as sticky so receivers that register after this call still get the connectivity
        // state when they register.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Logs a in, opens b's profile page and taps its chat button. */
    private static ChatDetailActivity chatWith(Store.User a, Store.User b) throws Exception {
        Session.logIn(a, "pw1717");
        runChatService();
        // Waits until the stub server reports the user online, so the later sends and pushes go
        // over an established connection.
        assertTrue(Screens.waitFor(() -> ChatServer.online(a.miyaid)));
        Intent home = new Intent(RuntimeEnvironment.getApplication(), Discover_MyHome.class);
        home.putExtra("flag", "other");
        home.putExtra("miyaId", b.miyaid);
        // setup() runs the profile page through create, start and resume; the wait below proves it
        // loaded b's data by finding b's nickname on screen.
        Activity profile = Robolectric.buildActivity(Discover_MyHome.class, home).setup().get();
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(profile).contains(b.nickname)));
        profile.findViewById(R.id.chat_lin).performClick();
        // The cast fails the test if the chat button opened anything other than the chat detail
        // screen.
        return (ChatDetailActivity) Screens.follow(profile);
    }

    @Test
    public void textWithEmojiReachesTheFriendAndHerAnswerShows() throws Exception {
        Store.User a = Session.register("Anna17", "pw1717");
        Store.User b = Session.register("Bella17", "pw1717");
        ChatDetailActivity chat = chatWith(a, b);

        EditText input = (EditText) chat.findViewById(R.id.editText1);
        input.requestFocus();
        shadowOf(chat).setCurrentFocus(input); // Robolectric keeps the activity's focus apart
        input.setText("hello ");
        // Puts the cursor after "hello " so the emoji is inserted at the end: "hello " plus the
        // code "s002" gives the "hello s002" asserted below.
        input.setSelection(input.length());
        chat.findViewById(R.id.biaoqing).performClick();
        ViewPager pager = (ViewPager) chat.findViewById(R.id.emojiviewpager);
        // The emoji pager builds its pages only after the emoji button is pressed, so the first
        // page is awaited before it is used.
        assertTrue(Screens.waitFor(() -> pager.getChildCount() > 0));
        GridView page = (GridView) pager.getChildAt(0);
        // Clicks the item at position 2 (id 2) of the first emoji page with no view; the assertion
        // below expects it to reach the server as the code "s002".
        page.performItemClick(null, 2, 2);
        chat.findViewById(R.id.sendwenzi).performClick();

        // Exactly one message is expected in b's inbox on the stub server; a second one would mean
        // the text was sent twice.
        assertTrue(Screens.waitFor(() -> ChatServer.inbox(b.miyaid).size() == 1));
        Map<String, Object> got = ChatServer.inbox(b.miyaid).get(0);
        assertEquals(a.miyaid, got.get("fr"));
        assertEquals("hello s002", got.get("text"));

        // The stub server pushes a type 1 (text) message from b to a, which the open chat must
        // show.
        ChatServer.send(b.miyaid, a.miyaid, "fine, thanks", 1);
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(chat).contains("fine, thanks")));

        // a pull for older messages, when there are none, closes its header again
        View refresh = chat.findViewById(R.id.chat_refresh_view);
        TextView label = (TextView) refresh.findViewById(R.id.pull_to_refresh_text);
        // A drag of the list's header: press at y=100, move to 150, then to 1100, and release at
        // 1100, at 0, 10, 20 and 30 ms.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 1100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 1100, 0));
        // Right after release the header shows the refreshing label; with no older messages it
        // must go back to the pull label, which the next line waits for.
        assertEquals(chat.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
        assertTrue(Screens.waitFor(() -> chat.getString(R.string.pull_to_refresh_pull_label).equals(label.getText().toString())));
    }

    @Test
    public void cameraPictureIsUploadedAndSentAsPictureMessage() throws Exception {
        // the device's storage has room (Robolectric's reports none)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Store.User a = Session.register("Anna18", "pw1717");
        Store.User b = Session.register("Bella18", "pw1717");
        ChatDetailActivity chat = chatWith(a, b);
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.editText1));

        // Opens the add panel first; its photo entry is only reachable after that.
        chat.findViewById(R.id.tianjia).performClick();
        chat.findViewById(R.id.photo).performClick();
        // Robolectric records the camera intent instead of starting a camera, so the test plays
        // the camera's part with the EXTRA_OUTPUT path.
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture where it was asked to
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64x48 red bitmap, saved as JPEG at quality 90 to the path the app asked the camera to
        // fill.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // The result carries no data intent, so the app has to read the picture from the file it
        // asked for.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        assertTrue(Screens.waitFor(() -> ChatServer.inbox(b.miyaid).size() == 1));
        Map<String, Object> got = ChatServer.inbox(b.miyaid).get(0);
        // Type "3" is the picture message; its text is the URL the picture was uploaded to.
        assertEquals("3", got.get("type"));
        String url = (String) got.get("text");
        assertTrue(url, url.startsWith("http://") && url.endsWith(".jpg"));
        // Uploads.file looks up the bytes the stub store holds for that URL; non-null shows the
        // upload reached the store.
        assertNotNull(Uploads.file(url));
    }

    @Test
    public void heldVoiceIsUploadedAndSentAsVoiceMessage() throws Exception {
        Store.User a = Session.register("Anna19", "pw1717");
        Store.User b = Session.register("Bella19", "pw1717");
        ChatDetailActivity chat = chatWith(a, b);
        // Switches the input to voice mode, which must make the hold-to-speak button visible.
        chat.findViewById(R.id.yuyin).performClick();
        View speak = chat.findViewById(R.id.speak);
        assertEquals(View.VISIBLE, speak.getVisibility());

        // Pressing starts the recording; the file is written after the press, at the path the
        // activity keeps in filepath.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the microphone (Robolectric's records nothing) fills the file it was given
        byte[] amr = "#!AMR\n voice of anna".getBytes("UTF-8");
        try (FileOutputStream f = new FileOutputStream(chat.filepath)) {
            f.write(amr);
        }
        // Holds the button for 1.5 seconds of real time; waitFor keeps polling until the deadline
        // passes, and its result is not checked.
        long end = System.currentTimeMillis() + 1500;
        Screens.waitFor(() -> System.currentTimeMillis() > end);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        assertTrue(Screens.waitFor(() -> ChatServer.inbox(b.miyaid).size() == 1));
        Map<String, Object> got = ChatServer.inbox(b.miyaid).get(0);
        assertEquals("2", got.get("type"));
        String url = (String) got.get("text");
        assertTrue(url, url.endsWith(".amr"));
        // The uploaded file must hold exactly the bytes written at filepath, so the upload sends
        // the recorded file unchanged.
        assertArrayEquals(amr, Uploads.file(url));
    }

    /** The view with this id in the chat's shown rows that passes the check, or null; scrolls to the newest. */
    private static View row(ChatDetailActivity chat, int id, java.util.function.Predicate<View> check) {
        // Rows are searched only among the list's current children, so a match is found only if it
        // is among the laid-out rows.
        ListView list = (ListView) chat.findViewById(R.id.chat_d_list);
        // Selects the last position so the newest messages are among the laid-out children before
        // the scan.
        list.setSelection(list.getCount() - 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && check.test(v)) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void receivedLongTextPictureAndVoiceOpen() throws Exception {
        Store.User a = Session.register("Anna20", "pw1717");
        Store.User b = Session.register("Bella20", "pw1717");
        ChatDetailActivity chat = chatWith(a, b);
        // Six bytes beginning with the JPEG start marker; store returns the URL under which the
        // stub serves them.
        String picture = Uploads.store(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3}, "jpg");
        byte[] amr = "#!AMR\n voice of bella".getBytes("UTF-8");
        String voice = Uploads.store(amr, "amr");
        // 8 repeats of a 34-character phrase, so 272 characters in all.
        String longText = "a long story that goes on and on, ".repeat(8);

        // the voice arrives and is fetched into the voice folder
        ChatServer.send(b.miyaid, a.miyaid, voice, 2);
        // The voice is expected in the storage folder "miya/chat/voice", under the last path
        // segment of its URL.
        File local = new File(chat.getMyApplication().getStorageDir("miya/chat/voice"),
                voice.substring(voice.lastIndexOf('/') + 1));
        // Waits until the whole file is downloaded, meaning its length equals the stored bytes.
        assertTrue(Screens.waitFor(() -> local.length() == amr.length));
        // Registers a 1000 ms duration and no preparation delay for this path; without it the
        // shadow media player has no media for the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device's decoder
        assertTrue(Screens.waitFor(() -> row(chat, R.id.voice_layout, v -> true) != null));
        assertEquals(View.VISIBLE, row(chat, R.id.voice_read, v -> true).getVisibility()); // not heard yet
        row(chat, R.id.voice_layout, v -> true).performClick();
        // VoicePlayer.player is static, so the playing state can be read without going through the
        // row.
        assertTrue(VoicePlayer.player.isPlaying());
        // Once played, the row's unread marker must disappear.
        assertTrue(Screens.waitFor(() -> row(chat, R.id.voice_read, v -> true).getVisibility() == View.GONE));

        ChatServer.send(b.miyaid, a.miyaid, picture, 3);
        assertTrue(Screens.waitFor(() -> row(chat, R.id.imgphoto, v -> true) != null));
        row(chat, R.id.imgphoto, v -> true).performClick();
        Activity pager = Screens.follow(chat);
        // The image pager gets the tapped picture's URL as the first entry of its URL list.
        assertEquals(picture, pager.getIntent().getStringArrayListExtra(ImagePagerActivity.EXTRA_URLS).get(0));

        ChatServer.send(b.miyaid, a.miyaid, longText, 1);
        assertTrue(Screens.waitFor(() -> row(chat, R.id.chattext, v -> ((TextView) v).getText().toString().equals(longText)) != null));
        View text = row(chat, R.id.chattext, v -> ((TextView) v).getText().toString().equals(longText));
        // Two taps in a row on the long text must open a screen whose visible texts contain the
        // full 272 characters.
        text.performClick();
        text.performClick();
        assertTrue(Screens.visibleTexts(Screens.follow(chat)).contains(longText));
    }

    /** Long-presses the received text and taps the menu item with this label. */
    private static void menu(ChatDetailActivity chat, String text, String label) throws Exception {
        assertTrue(Screens.waitFor(() -> row(chat, R.id.chattext, v -> ((TextView) v).getText().toString().equals(text)) != null));
        row(chat, R.id.chattext, v -> ((TextView) v).getText().toString().equals(text)).performLongClick();
        // The message menu opens as a popup window, so its content comes from the application's
        // latest popup, not from the activity.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = (ListView) menu.findViewById(R.id.listView);
        // Menu items are laid out after the popup shows, so they are awaited before the scan.
        Screens.waitFor(() -> items.getChildCount() > 0);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i).findViewById(R.id.name);
            if (item.getText().toString().equals(label)) {
                item.performClick();
                Screens.waitFor(() -> true);
                return;
            }
        }
        // Fails the test when no item matches the label exactly.
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void receivedMessageIsCopiedForwardedReportedAndDeleted() throws Exception {
        Store.User a = Session.register("Anna22", "pw1717");
        Store.User b = Session.register("Bella22", "pw1717");
        Store.User c = Session.register("Cora22", "pw1717");
        ChatDetailActivity chat = chatWith(a, b);
        ChatServer.send(b.miyaid, a.miyaid, "see you at nine", 1);

        // The first label must put the message text on the clipboard, which the next lines read
        // back.
        menu(chat, "see you at nine", "复制");
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see you at nine", clip.getText().toString());

        menu(chat, "see you at nine", "举报");
        // The second label opens a confirm dialog; confirming must produce the toast the next line
        // waits for.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(Screens.waitFor(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast())));

        ChatServer.send(b.miyaid, a.miyaid, "wrong chat", 1);
        // A second message is deleted through the third label: its row disappears while the first
        // message stays visible.
        menu(chat, "wrong chat", "删除");
        assertEquals(null, row(chat, R.id.chattext, v -> ((TextView) v).getText().toString().equals("wrong chat")));
        assertTrue(Screens.visibleTexts(chat).contains("see you at nine"));

        // The fourth label must start the phone book as a friend picker.
        menu(chat, "see you at nine", "转发");
        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhoneBookActivity.class.getName(), picker.getComponent().getClassName());
        // the phone book hands back the friend picked, as its toTransmit does
        Friends cora = new Friends();
        cora.miyaid = c.miyaid;
        cora.nickname = c.nickname;
        // action "msg" and the "msg" extra handed back unchanged make up the result the chat reads
        // to forward the message.
        cora.action = "msg";
        Intent picked = new Intent().putExtra("friend", cora).putExtra("msg", picker.getSerializableExtra("msg"));
        // Robolectric does not return results between activities by itself, so the picked friend
        // is delivered by hand.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);
        assertTrue(Screens.waitFor(() -> ChatServer.inbox(c.miyaid).size() == 1));
        assertEquals("see you at nine", ChatServer.inbox(c.miyaid).get(0).get("text"));
        // The forwarded copy keeps the text and names a as its sender in c's inbox.
        assertEquals(a.miyaid, ChatServer.inbox(c.miyaid).get(0).get("fr"));
    }

    @Test
    public void groupMessageMentionsAMemberPickedFromTheList() throws Exception {
        Store.User a = Session.register("Anna21", "pw1717");
        Store.User b = Session.register("Bella21", "pw1717");
        // Creates the group through the stub's HTTP endpoint; the JSON response carries the new id
        // under group.groupids.
        String created = Session.post("/front/group/create.htm", "miyaid", a.miyaid, "groupname", "Moms21",
                "signature", "we talk", "gtype", "5");
        String gid = com.google.gson.JsonParser.parseString(created).getAsJsonObject().getAsJsonObject("group")
                .get("groupids").getAsString();
        Session.post("/front/group/add.htm", "miyaid", b.miyaid, "groupids", gid);
        // The same order as chatWith: login, service, then a wait until a is online, before the
        // chat is built.
        Session.logIn(a, "pw1717");
        runChatService();
        assertTrue(Screens.waitFor(() -> ChatServer.online(a.miyaid)));
        // the group page's chat button opens the chat so
        Friends group = new Friends();
        group.groupid = gid;
        group.count = "0";
        group.nickname = "Moms21";
        group.flag = "yes";
        group.action = "gmsg";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class)
                .putExtra("friend", group).putExtra("action", "gmsg");
        ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, open).setup().get();

        EditText input = (EditText) chat.findViewById(R.id.editText1);
        input.setText("hi @");
        // With "@" at the end, the chat opens the member list, which Screens.follow returns next.
        input.setSelection(input.length()); // where typing leaves the cursor
        Activity members = Screens.follow(chat);
        ListView list = (ListView) members.findViewById(R.id.listview);
        assertTrue(Screens.waitFor(() -> list.getChildCount() == 1)); // everyone but herself
        // Picks the only listed member; the members screen sets its result intent, which the next
        // line delivers back to the chat.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(members).getResultIntent());
        // The picked nickname is inserted after "@", followed by one space.
        assertEquals("hi @Bella21 ", input.getText().toString());
        chat.findViewById(R.id.sendwenzi).performClick();

        assertTrue(Screens.waitFor(() -> ChatServer.inbox(b.miyaid).size() == 1));
        Map<String, Object> got = ChatServer.inbox(b.miyaid).get(0);
        // "#" carries the group message kind and "to" the group id; the text arrives without the
        // trailing space shown in the input.
        assertEquals("gmsg", got.get("#"));
        assertEquals(gid, got.get("to"));
        assertEquals("hi @Bella21", got.get("text"));
    }

    @Test
    public void receivedCardsOpenTheirScreens() throws Exception {
        Store.User a = Session.register("Anna23", "pw1717");
        Store.User b = Session.register("Bella23", "pw1717");
        ChatDetailActivity chat = chatWith(a, b);
        // Each row holds a card's type code, its url field, the simple name of the screen it must
        // open and the extra that must carry the url value back.
        String[][] cards = {
                {"6", b.miyaid, "Discover_MyHome", "miyaId"},
                {"7", "77", "OpenQun", "Groupsid"},
                {"5", "501", "MumDetailsActivity", "id"},
                {"18", "1801", "GoodsDetailActivity", "id"},
                {"15", "http://web.example/front/license.html", "WebActivity", "url"}};
        for (String[] card : cards) {
            String content = "card of type " + card[0];
            // Cards travel as type 9 messages whose text is JSON with type, url, content, title
            // and pic; content is unique per card so each row can be found.
            ChatServer.send(b.miyaid, a.miyaid, "{\"type\":" + card[0] + ",\"url\":\"" + card[1]
                    + "\",\"content\":\"" + content + "\",\"title\":\"t\",\"pic\":\"\"}", 9);
            assertTrue(content, Screens.waitFor(() -> row(chat, R.id.content, v -> ((TextView) v).getText().toString().equals(content)) != null));
            row(chat, R.id.content, v -> ((TextView) v).getText().toString().equals(content)).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the screen its own card opened.
            Intent opened = shadowOf(chat).getNextStartedActivity();
            // endsWith("." + name) matches the simple class name whatever package the screen is
            // in.
            assertTrue(content, opened.getComponent().getClassName().endsWith("." + card[2]));
            assertEquals(card[1], opened.getStringExtra(card[3]));
        }
    }
}
