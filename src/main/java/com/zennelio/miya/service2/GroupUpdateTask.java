/*
 * Request hooks for GroupUpdater.updateGroup. The caller's map is copied into the request and
 * logged. A reply is parsed into a StatusBean and posted directly on GroupUpdater.handler as 2025,
 * because GroupUpdater has no sendMessage helper. A failure posts an empty 2100.
 */
package com.zennelio.miya.service2;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Map;

final class GroupUpdateTask extends HttpUtil.CachedRequest {
    final GroupUpdater owner;
    final HashMap params;

    GroupUpdateTask(GroupUpdater paramGroupUpdater, Context paramContext, HashMap paramHashMap) {
        super(paramContext, false);
        this.owner = paramGroupUpdater;
        this.params = paramHashMap;
    }

    @Override
    protected final boolean processResult(String paramString) throws Exception {
        StatusBean localStatusBean = JsonUtil.fromJson(paramString, StatusBean.class);
        // obtainMessage already ties the message to owner.handler, so only what and obj need
        // setting.
        Message localMessage = owner.handler.obtainMessage();
        localMessage.what = 2025;
        localMessage.obj = localStatusBean;
        owner.handler.sendMessage(localMessage);
        return true;
    }

    @Override
    protected final void processFailed(boolean paramBoolean) {
        owner.handler.sendEmptyMessage(2100);
    }

    @Override
    protected final void initParams(Map<String, Object> paramMap) {
        // putAll has no null guard, so updateGroup must be given a map.
        paramMap.putAll(params);
        Log.i("**更新群信息***", "http://service.example/front/group/update.htm" + paramMap.toString());
    }

}
