/*
 * Starts a user update request and relays UserUpdateTask's outcome. sendMessage posts 10055 with
 * the decoded Users, or 2100 with null, to the handler given at construction.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;

public final class UserUpdater {

    private Context context;
    public Handler handler;

    public UserUpdater(Context paramContext, Handler paramHandler) {
        this.context = paramContext;
        this.handler = paramHandler;
    }

    public final void updateUser(HashMap<String, Object> paramHashMap) {
        HttpUtil.doRequest("http://service.example/front/user/update1.htm", new UserUpdateTask(this, context, paramHashMap), false);
    }

    public final void sendMessage(int paramInt, Object paramObject) {
        // obtainMessage(what) binds the message to handler before obj is set.
        Message localMessage = handler.obtainMessage(paramInt);
        localMessage.obj = paramObject;
        handler.sendMessage(localMessage);
    }

}
