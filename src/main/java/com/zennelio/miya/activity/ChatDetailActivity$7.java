/*
 * Click listener that forwards every click to the activity's onClickEdit, passing the clicked
 * view.
 */
package com.zennelio.miya.activity;

import android.view.View;

class ChatDetailActivity$7 implements View.OnClickListener {
    final ChatDetailActivity this$0;

    ChatDetailActivity$7(ChatDetailActivity chatdetailactivity) {
        this.this$0 = chatdetailactivity;
    }

    public void onClick(View view) {
        this$0.onClickEdit(view);
    }
}
