/*
 * Reloads the first page of the current conversation, by miyaid for the "msg" action and by
 * groupid otherwise, and posts it to the activity's handler as message 2122. It does not touch the
 * send-message cache.
 */
package com.zennelio.miya.activity;

import android.os.Message;

import java.util.List;

class ChatDetailActivity$11$1 implements Runnable {
    final ChatDetailActivity$11 this$1;

    ChatDetailActivity$11$1(ChatDetailActivity$11 chatdetailactivity2) {
        this.this$1 = chatdetailactivity2;
    }

    public void run() {
        List list = null;
        if ("msg".equals(this$1.this$0.action)) {
            list = this$1.this$0.msgDBManager.getlLmsgList(this$1.this$0.myid, this$1.this$0.friend.miyaid, this$1.this$0.index);
        } else {
            list = this$1.this$0.msgDBManager.getlgmsgList(this$1.this$0.myid, this$1.this$0.friend.groupid, this$1.this$0.index);
        }
        Message message = new Message();
        message.what = 2122;
        message.obj = list;
        this$1.this$0.mhandler.sendMessage(message);
    }
}
