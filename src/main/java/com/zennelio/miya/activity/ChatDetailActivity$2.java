/*
 * Sends a request with type 0 and passes its result string to showRemindInfo; failures are
 * ignored.
 */
package com.zennelio.miya.activity;

import android.content.Context;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.Map;

class ChatDetailActivity$2 extends HttpUtil.CachedRequest {
    final ChatDetailActivity this$0;

    ChatDetailActivity$2(ChatDetailActivity chatdetailactivity, Context context, boolean flag) {
        super(context, flag);
        this.this$0 = chatdetailactivity;
    }

    protected boolean processResult(String result) throws Exception {
        this$0.showRemindInfo(result);
        return true;
    }

    protected void processFailed(boolean flag) {
    }

    protected void initParams(Map map) {
        map.put("type", Integer.valueOf(0));
    }
}
