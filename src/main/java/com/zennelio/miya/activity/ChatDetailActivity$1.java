/*
 * Loads the first page of a conversation from the database, starting at the activity's index, and
 * posts it to the activity's handler as message 2122. The "msg" action reads a one-to-one chat
 * keyed by the friend's miyaid. Any other action reads a group chat keyed by groupid.
 */
package com.zennelio.miya.activity;

import android.os.Message;

import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.LinkedList;
import java.util.List;

class ChatDetailActivity$1 implements Runnable {
    final ChatDetailActivity this$0;

    ChatDetailActivity$1(ChatDetailActivity chatdetailactivity) {
        this.this$0 = chatdetailactivity;
    }

    public void run() {
        List list;
        if ("msg".equals(this$0.action))
        {
            list = this$0.msgDBManager.getlLmsgList(this$0.myid, this$0.friend.miyaid, this$0.index);
            // The shared send-message cache is seeded only when it has no entry for this
            // conversation yet, so an existing entry is never replaced. The cache gets its own
            // LinkedList copy of the page.
            if (this$0.applicationUtil.getSendMsgCache().get(this$0.friend.miyaid) == null)
            {
                LinkedList linkedlist = new LinkedList(list);
                this$0.applicationUtil.putSendMsgList(this$0.friend.miyaid, linkedlist);
            }
        } else
        {
            list = this$0.msgDBManager.getlgmsgList(this$0.myid, this$0.friend.groupid, this$0.index);
            if (this$0.applicationUtil.getSendMsgCache().get(this$0.friend.groupid) == null)
            {
                LinkedList linkedlist1 = new LinkedList(list);
                this$0.applicationUtil.putSendMsgList(this$0.friend.groupid, linkedlist1);
            }
        }
        Message message = new Message();
        message.what = 2122;
        message.obj = list;
        this$0.mhandler.sendMessage(message);
    }
}
