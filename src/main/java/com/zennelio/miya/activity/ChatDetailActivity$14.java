/*
 * Loads the next older page of the conversation at index1 and posts it to the handler as message
 * 2121; it does nothing while index1 is 0. It clears mRefresh until the handler finishes the
 * refresh. Before posting, it stores the page size in tempsize and whether the page was non-empty
 * in flag, so the handler can keep the previous first message in view.
 */
package com.zennelio.miya.activity;

import android.os.Message;

import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class ChatDetailActivity$14 implements Runnable {
    final ChatDetailActivity this$0;

    ChatDetailActivity$14(ChatDetailActivity chatdetailactivity) {
        this.this$0 = chatdetailactivity;
    }

    public void run() {
        if (this$0.index1 != 0) {
            List lists = new ArrayList();
            this$0.mRefresh = false;
            List<SendMsg> list = null;
                if ("msg".equals(this$0.action))
                {
                    list = this$0.msgDBManager.getlLmsgList(this$0.myid, this$0.friend.miyaid, this$0.index1);
                    this$0.tempsize=list.size();
                    if(list.size()>0){
                        this$0.flag = true;
                    }else{
                        this$0.flag = false;
                    }
                    LinkedList cacheList = (LinkedList) this$0.applicationUtil.getSendMsgCache().get(this$0.friend.miyaid);
                    // The shared cache is topped up only when it already holds 1 to 9 entries.
                    // Page items are appended until the cache exceeds 10, so a cache of 9 ends at
                    // 11 when the page allows. An empty cache, or one with 10 or more entries, is
                    // left unchanged.
                    if(cacheList != null && cacheList.size() > 0 && cacheList.size() < 10){
                        for (SendMsg item : list) {
                            if(cacheList.size() > 10){
                                break;
                            }else{
                                cacheList.add(item);
                            }
                        }
                        this$0.applicationUtil.putSendMsgList(this$0.friend.miyaid, cacheList);
                    }
                } else
                {
                    // Group chats follow the same steps, keyed by groupid.
                    list = this$0.msgDBManager.getlgmsgList(this$0.myid, this$0.friend.groupid, this$0.index1);
                    this$0.tempsize=list.size();
                    if(list.size()>0){
                        this$0.flag = true;
                    }else{
                        this$0.flag = false;
                    }
                    LinkedList cacheList = (LinkedList) this$0.applicationUtil.getSendMsgCache().get(this$0.friend.groupid);
                    if(cacheList != null && cacheList.size() > 0 && cacheList.size() < 10){
                        for (SendMsg item : list) {
                            if(cacheList.size() > 10){
                                break;
                            }else{
                                cacheList.add(item);
                            }
                        }
                        this$0.applicationUtil.putSendMsgList(this$0.friend.groupid, cacheList);
                    }
                }
            Message message = new Message();
            message.what = 2121;
            message.obj = list;
            this$0.mhandler.sendMessage(message);
        }
    }
}
