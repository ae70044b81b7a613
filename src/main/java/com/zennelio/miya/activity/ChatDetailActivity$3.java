/*
 * Confirmation dialog whose confirm and cancel buttons both write the activity's versionCode under
 * "remind_chat" in its settings. The write is committed synchronously, so either answer is
 * recorded the same way.
 */
package com.zennelio.miya.activity;

import android.content.Context;

import com.zennelio.miya.myview.ConfirmDialog;

class ChatDetailActivity$3 extends ConfirmDialog {
    final ChatDetailActivity this$0;

    ChatDetailActivity$3(ChatDetailActivity chatdetailactivity, Context context) {
        super(context);
        this.this$0 = chatdetailactivity;
    }

    public void setconfirm() {
        this$0.setting.edit().putInt("remind_chat", this$0.versionCode).commit();
    }

    public void setcancle() {
        this$0.setting.edit().putInt("remind_chat", this$0.versionCode).commit();
    }
}
