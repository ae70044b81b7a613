/*
 * Sends a request about the current group with the group ids and the logged-in user's miyaid,
 * using a fixed cache time of 600000. When a result arrives it reads the nested "group" object and
 * shows a toast naming that group. It then reloads the conversation page on a new single-thread
 * executor. Failures are ignored.
 */
package com.zennelio.miya.activity;

import android.content.Context;
import android.widget.Toast;

import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class ChatDetailActivity$11 extends HttpUtil.CachedRequest {
    final ChatDetailActivity this$0;
    final String groupids;

    ChatDetailActivity$11(ChatDetailActivity chatdetailactivity, Context context, String s, String s1) {
        super(context, s);
        this.this$0 = chatdetailactivity;
        groupids = s1;
    }

    public Long getCacheTime() {
        return Long.valueOf(600000L);
    }

    protected void processFailed(boolean flag) {
    }

    protected boolean processResult(String further) throws Exception {
        GroupUsers grop = (GroupUsers) JsonUtil.fromJson(new JSONObject(further).getJSONObject("group") , GroupUsers.class);
        Toast.makeText(this$0, "\u4F60\u5DF1\u9000\u51FA\u7FA4\u7EC4[" + grop.getGroupname() + "]\u6216\u88AB\u7981\u8A00", Toast.LENGTH_SHORT).show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ChatDetailActivity$11$1(this));
        // shutdown() still runs the queued reload, then lets the executor's thread end, so each
        // response leaves no idle thread behind.
        executor.shutdown();
        return false;
    }

    protected void initParams(Map map) {
        map.put("groupids", groupids);
        map.put("miyaid", this$0.users.getMiyaid());
    }
}
