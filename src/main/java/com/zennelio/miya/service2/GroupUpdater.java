/*
 * Starts one group update request per call. Results come back later on handler, posted directly by
 * GroupUpdateTask, as 2025 with a StatusBean or as an empty 2100.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Handler;

import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.HashMap;

public final class GroupUpdater {
    public Context context;
    public Handler handler;

    public GroupUpdater(Handler paramHandler, Context paramContext) {
        this.context = paramContext;
        this.handler = paramHandler;
    }

    public final void updateGroup(HashMap<String, Object> paramHashMap) {
        // The map is passed through unchecked and is read later in GroupUpdateTask.initParams.
        HttpUtil.doRequest("http://service.example/front/group/update.htm", new GroupUpdateTask(this, context, paramHashMap), false);
    }

}
