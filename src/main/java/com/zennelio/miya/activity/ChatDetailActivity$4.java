/*
 * Fetches the chat partner's profile by miyaid and syncs the friend record with it. If the
 * nickname or the picture differs, both are copied, saved through friendsDBManager and the title
 * view is updated. For a disabled account it shows a toast and calls setChatGone.
 */
package com.zennelio.miya.activity;

import android.content.Context;
import android.widget.Toast;

import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

class ChatDetailActivity$4 extends HttpUtil.CachedRequest {
    final ChatDetailActivity this$0;
    final String miyaid;

    ChatDetailActivity$4(ChatDetailActivity chatdetailactivity, Context context, String s, String s1) {
        super(context, s);
        this.this$0 = chatdetailactivity;
        miyaid = s1;
    }

    protected void processFailed(boolean flag) {
    }

    protected boolean processResult(String result) throws Exception {
        Users user = (Users) JsonUtil.fromJson(result , Users.class);
        if (user != null) {
            // Both fields are rewritten when either one has changed, so one database update covers
            // any change; identical data causes no write.
            if (!this$0.friend.nickname.equals(user.getNickname()) || !this$0.friend.pic.equals(user.getPic())) {
                this$0.friend.nickname = user.getNickname();
                this$0.friend.pic = user.getPic();
                this$0.friendsDBManager.update(this$0.friend);
                this$0.tv1.setText(this$0.friend.nickname);
            }
            if (user.disabled) {
                Toast.makeText(this$0.getApplicationContext(), "\u8BE5\u7528\u6237\u5DF2\u88AB\u7981\u7528", Toast.LENGTH_SHORT).show();
                this$0.setChatGone();
            }
        }
        return true;
    }

    protected void initParams(Map map) {
        map.put("miyaid", miyaid);
    }
}
