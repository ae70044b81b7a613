/*
 * Group version of the profile sync. When the group's name or picture differs from the friend
 * record, both replace the record's nickname and picture, the record is saved and the title view
 * is updated. A group status of 1 calls setChatGone. The request carries the group id and the
 * logged-in user's miyaid.
 */
package com.zennelio.miya.activity;

import android.content.Context;

import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

class ChatDetailActivity$5 extends HttpUtil.CachedRequest {
    final ChatDetailActivity this$0;
    final String groupid;

    ChatDetailActivity$5(ChatDetailActivity chatdetailactivity, Context context, String s, String s1) {
        super(context, s);
        this.this$0 = chatdetailactivity;
        groupid = s1;
    }

    protected void processFailed(boolean flag) {
    }

    protected boolean processResult(String result) throws Exception {
        // The whole response object is parsed as the group here, not a nested "group" field.
        GroupUsers group =  (GroupUsers) JsonUtil.fromJson(new JSONObject(result) , GroupUsers.class);

        if (group != null) {
            if (!this$0.friend.nickname.equals(group.getGroupname()) || !this$0.friend.pic.equals(group.getPic())) {
                this$0.friend.nickname = group.getGroupname();
                this$0.friend.pic = group.getPic();
                this$0.friendsDBManager.update(this$0.friend);
                this$0.tv1.setText(this$0.friend.nickname);
            }
            if (1 == group.status) {
                this$0.setChatGone();
            }
        }
        return true;
    }

    protected void initParams(Map map) {
        map.put("groupids", groupid);
        map.put("miyaid", this$0.users.getMiyaid());
    }
}
