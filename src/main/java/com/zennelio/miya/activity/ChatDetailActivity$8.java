/*
 * Runnable that scrolls the activity's list to a position fixed when the runnable is constructed,
 * not read when it runs.
 */
package com.zennelio.miya.activity;

class ChatDetailActivity$8 implements Runnable {
    final ChatDetailActivity this$0;
    final int tempsize;

    ChatDetailActivity$8(ChatDetailActivity chatdetailactivity, int i) {
        this.this$0 = chatdetailactivity;
        tempsize = i;
    }

    public void run() {
        this$0.listView.setSelection(tempsize);
    }
}
