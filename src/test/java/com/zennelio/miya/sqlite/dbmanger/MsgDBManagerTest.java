/*
 * Tests the local chat history: MsgDBManager stores SendMsg rows and ChatUserInfoDBManager stores
 * senders' names, which the history queries join onto each message. Every test opens fresh
 * managers on the Robolectric application context and closes them afterwards. The tests check that
 * history comes back in pages of 10, oldest first within a page, anchored on row ids, and that
 * newer pages follow on from an anchor id. They also check that names attach without duplicating
 * rows and that a synced batch stores only messages not already present.
 */
package com.zennelio.miya.sqlite.dbmanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import com.zennelio.miya.bean.ChatUserInfo;
import com.zennelio.miya.bean.SendMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The chat history store: messages saved through DbUtils and read back by session, page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsgDBManagerTest {
    /**
     * Opened in open() before every test and closed in close() after it.
     */
    private MsgDBManager msgs;
    private ChatUserInfoDBManager users;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        msgs = new MsgDBManager(context);
        users = new ChatUserInfoDBManager(context);
    }

    @After
    public void close() {
        msgs.close();
        users.close();
    }

    /**
     * A message received by user 100 from user 200, with userid and sid naming the chat's owner
     * and the other side.
     */
    private static SendMsg msg(String msgid, String text, long time) {
        SendMsg m = new SendMsg();
        m.action = "msg";
        m.fromid = "200";
        m.toid = "100";
        m.userid = "100";
        m.sid = "200";
        m.msgid = msgid;
        m.text = text;
        m.type = 1;
        m.time = time;
        m.sendflag = "2";
        return m;
    }

    @Test
    public void historyComesNewestPageFirstInTimeOrderWithTheSendersName() {
        ChatUserInfo sender = new ChatUserInfo("Lily", "http://web.app.example/p.png");
        sender.miyaid = "200";
        users.saveChatUserInfo(sender, 0);
        for (int i = 1; i <= 12; i++) {
            // insertmsg returns non-null and sets the message's row id, which later tests use as
            // an anchor.
            assertNotNull(msgs.insertmsg(msg("m" + i, "hi " + i, 1765000000000L + 1000L * i)));
        }

        // With Integer.MAX_VALUE as the anchor every row id lies below it, so this is the newest
        // page: 10 of the 12 messages, hi 3 to hi 12, oldest first.
        List<SendMsg> page = msgs.getlLmsgList("100", "200", Integer.MAX_VALUE);
        assertEquals(10, page.size());
        assertEquals("hi 3", page.get(0).text);
        assertEquals("hi 12", page.get(9).text);
        // The sender's name comes from the chat_user_info row saved for 200.
        assertEquals("Lily", page.get(9).nickName);

        // Anchoring on the oldest row of the first page returns the rows below it: the remaining
        // 2, hi 1 and hi 2.
        List<SendMsg> older = msgs.getlLmsgList("100", "200", page.get(0).id);
        assertEquals(2, older.size());
        assertEquals("hi 1", older.get(0).text);
        assertEquals("hi 2", older.get(1).text);
    }

    @Test
    public void newerMessagesFollowOnFromTheAnchorInBothChatsAndGroups() {
        SendMsg anchor = msg("m1", "hi 1", 1765000000000L);
        msgs.insertmsg(anchor);
        for (int i = 2; i <= 14; i++) {
            msgs.insertmsg(msg("m" + i, "hi " + i, 1765000000000L + 1000L * i));
        }

        // 13 messages follow the anchor; the page holds the next 10, hi 2 to hi 11, and leaves out
        // the anchor itself.
        List<SendMsg> newer = msgs.getNewlLmsgList("100", "200", anchor.id);
        assertEquals(10, newer.size());
        assertEquals("hi 2", newer.get(0).text);
        assertEquals("hi 11", newer.get(9).text);
        // The group query, called with "100" as both ids, also starts right after the anchor at hi
        // 2.
        assertEquals("hi 2", msgs.getNewlgmsgList("100", "100", anchor.id).get(0).text);
    }

    @Test
    public void historyListsEachMessageOnceWithTheFriendsNameBesideMyOwn() {
        ChatUserInfo sender = new ChatUserInfo("Lily", "http://web.app.example/p.png");
        sender.miyaid = "200";
        users.saveChatUserInfo(sender, 0);
        ChatUserInfo group = new ChatUserInfo("Lily's group", "http://web.app.example/g.png");
        // Two chat_user_info rows now share 200, so a join matching both would list each of Lily's
        // messages twice; the size check of 4 rules that out.
        group.miyaid = "200"; // a group's row under the same number
        group.type = 1;
        users.saveChatUserInfo(group, 1);
        for (int i = 1; i <= 4; i++) {
            SendMsg m = msg("m" + i, "hi " + i, 1765000000000L + 1000L * i);
            if (i % 2 == 0) {
                m.fromid = "100"; // my own answers: no chat_user_info row
                m.toid = "200";
            }
            msgs.insertmsg(m);
        }

        List<SendMsg> page = msgs.getlLmsgList("100", "200", Integer.MAX_VALUE);
        assertEquals(4, page.size());
        for (int i = 0; i < 4; i++) {
            assertEquals("hi " + (i + 1), page.get(i).text);
        }
        // Rows 0 and 2 are Lily's own messages, so they carry her name and not the group's.
        assertEquals("Lily", page.get(0).nickName);
        assertEquals("Lily", page.get(2).nickName);
    }

    @Test
    public void syncedBatchKeepsOnlyMessagesNotStoredYet() {
        // Saved with no msgid, so it can only be recognised later by its row id.
        SendMsg mine = msg(null, "sent before the ack", 1000);
        msgs.insertmsg(mine);

        ArrayList<SendMsg> batch = new ArrayList<SendMsg>();
        batch.add(msg("m1", "hello", 2000));
        // Same msgid twice in one batch: only one row is kept.
        batch.add(msg("m1", "hello", 2000));
        // the server echoes the locally saved message with its row id as msgid
        batch.add(msg(String.valueOf(mine.id), "sent before the ack", 1000));
        batch.add(msg("m2", "again", 3000));
        msgs.insertmsgs(batch);

        // Of 5 messages, the stored total is 3: the one saved first, plus m1 and m2; the second m1
        // and the echo are dropped.
        assertEquals(3, msgs.getAllLmsgList("100").size());
    }
}
