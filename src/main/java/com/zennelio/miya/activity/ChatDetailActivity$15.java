/*
 * Fetches a chat participant's profile by miyaid and copies its picture and nickname into the
 * given message. The same data is kept as a type-0 ChatUserInfo in the activity's in-memory map
 * and saved to the chat-user database. The adapter is then refreshed so the row shows it. All of
 * this runs under the activity's lock, the same lock the handler holds while changing the message
 * list.
 */
package com.zennelio.miya.activity;

import android.content.Context;

import com.zennelio.miya.bean.ChatUserInfo;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

class ChatDetailActivity$15 extends HttpUtil.CachedRequest {
    final ChatDetailActivity this$0;
    final String miyaid;
    final SendMsg msg;

    ChatDetailActivity$15(ChatDetailActivity chatdetailactivity, Context context, boolean flag, String s1, SendMsg sendmsg) {
        super(context, flag);
        this.this$0 = chatdetailactivity;
        miyaid = s1;
        msg = sendmsg;
    }

    protected void processFailed(boolean flag) {
    }

    protected boolean processResult(String result) throws Exception {
        try {
            this$0.lock.lock();
            Users users = (Users) JsonUtil.fromJson(result , Users.class);
            if (users != null) {
                ChatUserInfo info = new ChatUserInfo();
                info.miyaid = miyaid;
                info.userPic = users.getPic();
                info.nickName = users.getNickname();
                info.type = 0;
                msg.userPic = info.userPic;
                msg.nickName = info.nickName;
                this$0.mChatUserInfoMap.put(miyaid, info);
                this$0.adapter.notifyDataSetChanged();
                this$0.chatUserInfoDb.saveChatUserInfo(info, 0);
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            this$0.lock.unlock();
        }
        // Parse and save errors are only logged; the method returns true in every case.
        return true;
    }

    protected void initParams(Map map) {
        map.put("miyaid", miyaid);
    }
}
