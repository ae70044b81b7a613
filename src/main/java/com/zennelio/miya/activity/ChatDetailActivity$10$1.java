/*
 * Scrolls the activity's list so that the row at tempsize sits 100 pixels below the top; it is
 * posted after older messages are prepended.
 */
package com.zennelio.miya.activity;

class ChatDetailActivity$10$1 implements Runnable {
    final ChatDetailActivity$10 this$1;

    ChatDetailActivity$10$1(ChatDetailActivity$10 chatdetailactivity1) {
        this.this$1 = chatdetailactivity1;
    }

    public void run() {
        this$1.this$0.listView.setSelectionFromTop(this$1.this$0.tempsize, 100);
    }
}
