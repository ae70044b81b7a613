/*
 * Fetches a user's profile by miyaid to refresh the chat header. In one-to-one chats the friend's
 * nickname and picture are replaced in memory, with no database write here, and the title is
 * reset. In any chat, newsstate is shown only when the user's diary text is non-empty.
 */
package com.zennelio.miya.activity;

import android.content.Context;
import android.view.View;

import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

class ChatDetailActivity$9 extends HttpUtil.CachedRequest {
    final ChatDetailActivity this$0;
    final String miyaid;

    ChatDetailActivity$9(ChatDetailActivity chatdetailactivity, Context context, String s, String s1) {
        super(context, s);
        this.this$0 = chatdetailactivity;
        miyaid = s1;
    }

    public Long getCacheTime() {
        // Returns null only when users is set and miyaid is the logged-in user's own id, so that
        // profile gets no fixed cache time. Any other id, or a null users, gets 600000.
        return this$0.users == null || !miyaid.equals(this$0.users.getMiyaid()) ? Long.valueOf(600000L) : null;
    }

    protected void processFailed(boolean flag) {
    }

    protected boolean processResult(String result) throws Exception {

        Users user = (Users) JsonUtil.fromJson(result , Users.class);

        if (user != null) {
            if ("msg".equals(this$0.action)) {
                this$0.friend.nickname = user.getNickname();
                this$0.friend.pic = user.getPic();
                this$0.setTitle();
            }
            if (user.diary != null && user.diary.length() > 0) {
                this$0.newsstate.setVisibility(View.VISIBLE);
            } else {
                this$0.newsstate.setVisibility(View.GONE);
            }
        }
        return true;
    }

    protected void initParams(Map map) {
        map.put("miyaid", miyaid);
    }
}
