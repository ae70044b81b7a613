/*
 * Runnable that shows a short toast with fixed text through the application context.
 */
package com.zennelio.miya.activity;

import android.widget.Toast;

class ChatDetailActivity$13 implements Runnable {
    final ChatDetailActivity this$0;

    ChatDetailActivity$13(ChatDetailActivity chatdetailactivity) {
        this.this$0 = chatdetailactivity;
    }

    public void run() {
        Toast.makeText(this$0.getApplicationContext(), "\u56FE\u7247\u5DF2\u7ECF\u5220\u9664", Toast.LENGTH_SHORT).show();
    }
}
