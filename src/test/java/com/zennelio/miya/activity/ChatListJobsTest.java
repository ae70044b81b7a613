/*
 * Tests the conversation list tab against the stub chat server: order by newest message, unread
 * counts, pin and unpin, delete, opening a chat, the ad banner and a title-upgrade row. chatTab
 * logs in, starts the chat service and waits until the user is online before it builds the tab.
 * rowOf searches the adapter's data, while rowView lays the list out so that a position has a view
 * to click or long-press. popupAction joins the two to drive the row's long-press popup.
 */
package com.zennelio.miya.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Screens;
import com.zennelio.miya.Session;
import com.zennelio.miya.activity.homepage.GradeActivity;
import com.zennelio.miya.bean.Friends;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.ChatServer;
import stubserver.Store;

/** Tab A, the conversation list: its rows, pin/unpin, delete, opening a chat; the ad banner above it. */
@RunWith(AppTestRunner.class)
public class ChatListJobsTest {
    /** Tab A as the main screen shows it, for a user logged in with the chat service up. */
    private static ChatActivity chatTab(Store.User me) throws Exception {
        // The activity returned by logIn serves as the context of the tab's intent.
        Activity main = Session.logIn(me, "secret1");
        Session.runChatService();
        assertTrue(Screens.waitFor(() -> ChatServer.online(me.miyaid)));
        return Robolectric.buildActivity(ChatActivity.class, new Intent(main, ChatActivity.class)).setup().get();
    }

    private static int rowOf(ListView list, String nickname) {
        // The search starts at adapter item 1 and never looks at item 0; -1 means not found, so
        // tests use "> 0" for present.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (nickname.equals(((Friends) list.getAdapter().getItem(i)).nickname)) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(ListView list, int pos) {
        // Measures and lays the list out at 480x2000 so it creates views; the child index is the
        // position minus the first visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Long-presses a row and taps an entry of the popup; returns the entry's label. */
    private static String popupAction(ChatActivity chat, ListView list, String nickname, int entry) throws Exception {
        int pos = rowOf(list, nickname);
        // Calls the long-click listener directly with the row's view, passing the position also as
        // the id.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, pos), pos, pos);
        assertTrue(chat.popupWindow.isShowing());
        TextView item = (TextView) chat.popupWindow.getContentView().findViewById(entry);
        String label = item.getText().toString();
        item.performClick();
        // Waits for the popup to close after the tap, before the caller reads the list.
        Screens.waitFor(() -> !chat.popupWindow.isShowing());
        Screens.waitFor(() -> true);
        return label;
    }

    @Test
    public void conversationsArePinnedUnpinnedDeletedAndOpened() throws Exception {
        Store.User me = Session.register("ListMum", "secret1");
        Store.User bea = Session.register("ListBea", "secret1");
        Store.User cat = Session.register("ListCat", "secret1");
        ChatActivity chat = chatTab(me);
        ListView list = (ListView) chat.findViewById(R.id.record_listview);

        ChatServer.send(bea.miyaid, me.miyaid, "hello from Bea", 1);
        assertTrue(Screens.waitFor(() -> rowOf(list, "ListBea") > 0));
        // The 10 ms pause gives Cat's message a later time than Bea's, so Cat's conversation must
        // be at row 1.
        Thread.sleep(10);
        ChatServer.send(cat.miyaid, me.miyaid, "hi from Cat", 1);
        assertTrue(Screens.waitFor(() -> rowOf(list, "ListCat") > 0));
        assertEquals(1, rowOf(list, "ListCat"));
        View catRow = rowView(list, 1);
        assertEquals("hi from Cat", ((TextView) catRow.findViewById(R.id.record_msg)).getText().toString());
        // One unread message from Cat shows as the count "1".
        assertEquals("1", ((TextView) catRow.findViewById(R.id.count)).getText().toString());

        // The popup's top entry shows the pin label and moves Bea to row 1; the second time it
        // shows the unpin label and she drops back to row 2, behind Cat's newer message.
        assertEquals("置顶", popupAction(chat, list, "ListBea", R.id.poputop));
        assertTrue(Screens.waitFor(() -> rowOf(list, "ListBea") == 1));
        assertEquals("取消置顶", popupAction(chat, list, "ListBea", R.id.poputop));
        assertTrue(Screens.waitFor(() -> rowOf(list, "ListBea") == 2));

        popupAction(chat, list, "ListCat", R.id.popudelete);
        assertTrue(Screens.waitFor(() -> rowOf(list, "ListCat") < 0));
        // A newly built tab reads the list again; Cat staying absent shows the delete was stored,
        // not only removed from the shown list.
        Activity fresh = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView freshList = (ListView) fresh.findViewById(R.id.record_listview);
        assertTrue(Screens.waitFor(() -> rowOf(freshList, "ListBea") > 0));
        assertTrue(rowOf(freshList, "ListCat") < 0);

        int pos = rowOf(list, "ListBea");
        list.performItemClick(rowView(list, pos), pos, pos);
        Activity detail = Screens.follow(chat);
        assertTrue(detail instanceof ChatDetailActivity);
        // The chat opens with Bea's Friends record as its "friend" extra.
        assertEquals(bea.miyaid, ((Friends) detail.getIntent().getSerializableExtra("friend")).miyaid);
    }

    @Test
    public void adsShowAsABannerThatOpensTheAdPage() throws Exception {
        Store.User me = Session.register("AdMum", "secret1");
        ChatActivity chat = chatTab(me);
        ViewGroup banner = (ViewGroup) chat.adrel;
        // The banner's pager appears only after the ads load, so it is awaited.
        assertTrue(Screens.waitFor(() -> banner.findViewById(R.id.myviewpager) != null));
        ViewGroup pager = (ViewGroup) banner.findViewById(R.id.myviewpager);
        // Lays the pager out at 480x200 so its first page view exists.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 200);
        View page = pager.getChildAt(0);
        System.out.println("== banner\n" + ((TextView) page.findViewById(R.id.pictext)).getText());
        assertFalse(((TextView) page.findViewById(R.id.pictext)).getText().toString().isEmpty());
        page.performClick();
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("http://"));
    }

    @Test
    public void titleUpgradeRowOpensTheLevelPage() throws Exception {
        Store.User me = Session.register("TitleMum", "secret1");
        // A second tab built through a controller, so the test can pause and resume it; chatTab's
        // tab only serves as the context.
        ActivityController<ChatActivity> tab = Robolectric.buildActivity(ChatActivity.class,
                new Intent(chatTab(me), ChatActivity.class)).setup();
        ChatActivity chat = tab.get();
        // two friends name her as their inviter: 40 coins, level 2
        for (String nick : new String[] {"TitleInv1", "TitleInv2"}) {
            // Each call names me as the inviter (fromid) of a newly registered user.
            Session.post("/front/qrcode/invite.htm", "miyaid", Session.register(nick, "secret1").miyaid, "fromid", me.miyaid);
        }
        ListView list = (ListView) chat.findViewById(R.id.record_listview);
        // the list is read again when she comes back to the tab
        assertTrue(Screens.waitFor(() -> {
            // Each poll pauses and resumes the tab, which makes it read its rows again.
            tab.pause().resume();
            return rowOf(list, "头衔升级") > 0;
        }));
        int pos = rowOf(list, "头衔升级");
        list.performItemClick(rowView(list, pos), pos, pos);
        Activity grade = Screens.follow(chat);
        assertTrue(grade instanceof GradeActivity);
        // The level page must show the level text the two invites lead to.
        assertTrue(Screens.waitFor(() -> Screens.visibleTexts(grade).contains("热心达人2级")));
        grade.findViewById(R.id.share).performClick();
        grade.findViewById(R.id.i_know).performClick();
        // Share and then i_know must finish the level page.
        assertTrue(grade.isFinishing());
    }
}
