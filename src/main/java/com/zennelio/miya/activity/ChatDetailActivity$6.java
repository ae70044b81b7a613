/*
 * Focus listener that calls onClickEdit when its view gains focus, so focusing the view acts like
 * clicking it; losing focus does nothing.
 */
package com.zennelio.miya.activity;

import android.view.View;

class ChatDetailActivity$6 implements View.OnFocusChangeListener {
    final ChatDetailActivity this$0;

    ChatDetailActivity$6(ChatDetailActivity chatdetailactivity) {
        this.this$0 = chatdetailactivity;
    }

    public void onFocusChange(View view, boolean flag) {
        if (flag) {
            this$0.onClickEdit(view);
        }
    }
}
