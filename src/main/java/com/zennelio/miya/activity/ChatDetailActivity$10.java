/*
 * Handles the activity's messages by switching on message.what. 2121 carries an older page from
 * the pull-to-refresh loader and 2122 carries a first page from the page loaders. 3301 stores and
 * uploads a voice message, and three further codes carry Object[] payloads whose first element
 * starts with a message id, used to find that message's progress label. The page branches hold the
 * activity's lock, which the user-info request also takes, so changes to sendMsgList and adapter
 * refreshes are not interleaved.
 */
package com.zennelio.miya.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.myview.PullToRefreshView1;
import com.zennelio.miya.service2.FileUploader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ChatDetailActivity$10 extends Handler {
    final ChatDetailActivity this$0;

    ChatDetailActivity$10(ChatDetailActivity chatdetailactivity) {
        this.this$0 = chatdetailactivity;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            default:
                break;
            case 2001:
                this$0.adapter.notifyDataSetChanged();
                this$0.mPullToRefreshView.onFooterRefreshComplete();
                break;
            case 2121:
                try {
                    this$0.lock.lock();
                    List unsyncsendMsgList = (List) message.obj;
                    // Older messages are prepended only when both the loaded page and the current
                    // list are non-empty; if the current list is empty the page is not used here.
                    if(unsyncsendMsgList != null && unsyncsendMsgList.size() > 0&&this$0.sendMsgList!=null&&this$0.sendMsgList.size()>0){
                        this$0.sendMsgList.addAll(0,unsyncsendMsgList);
                        this$0.adapter.notifyDataSetChanged();
                    }
                    // The loader sets flag when its page was non-empty and sets tempsize to the
                    // page size. After N rows are prepended, the old first message sits at
                    // position N, so scrolling there after 100 ms keeps it in view. For example,
                    // with 15 rows prepended the list scrolls to row 15.
                    if(this$0.flag == true){
                        Handler handler = new Handler();
                        handler.postDelayed(new ChatDetailActivity$10$1(this), 100L);
                    }
                    if(this$0.mPullToRefreshView != null)
                    {
                        PullToRefreshView1 pulltorefreshview1 = this$0.mPullToRefreshView;
                        (new StringBuilder("\u66F4\u65B0\u4E8E:")).append(new Date().toLocaleString());
                        pulltorefreshview1.onHeaderRefreshComplete();
                        this$0.mPullToRefreshView.resetHeader();
                        // The loader cleared mRefresh when it started; it is set again only after
                        // the header refresh has completed.
                        this$0.mRefresh = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally{
                    this$0.lock.unlock();
                }

                break;
            case 2122:
                try {
                    this$0.lock.lock();
                    List unsyncsendMsgList1 = (List) message.obj;
                    this$0.mProgressLayout.setVisibility(View.GONE);
                    this$0.updataFriends(unsyncsendMsgList1);
                    List list;

                    // With no network receiver yet, the page goes to afterInitData as the initial
                    // load. Otherwise the page from the message is not listed. Only messages newer
                    // than the id of the last listed row are fetched and appended, so rows already
                    // shown are not added twice.
                    if (null == this$0.networkReceiver) {
                        this$0.afterInitData(unsyncsendMsgList1);
                    }else {
                        // The last element's id is the anchor for the query, so an empty list
                        // skips the query altogether.
                        if(this$0.sendMsgList!=null&&this$0.sendMsgList.size()>0){
                            if("msg".equals(this$0.action)){
                                list=this$0.msgDBManager.getNewlLmsgList(this$0.myid, this$0.friend.miyaid, this$0.sendMsgList.get(this$0.sendMsgList.size()-1).id);
                            }else{
                                list=this$0.msgDBManager.getNewlgmsgList(this$0.myid, this$0.friend.groupid, this$0.sendMsgList.get(this$0.sendMsgList.size()-1).id);
                            }
                            if (this$0.sendMsgList!=null&&this$0.sendMsgList.size()>0){
                                this$0.sendMsgList.addAll(list);
                                this$0.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally{
                    this$0.lock.unlock();
                }
                break;
            case 3301:
                // A type-2 message is built from the recorded file path. It is listed, scrolled to
                // and uploaded only if the database insert returns non-null. The recording state
                // is reset to RECORD_NO either way.
                SendMsg sendmsg2 = this$0.getSendmsg(this$0.filepath, 2, this$0.action);
                if (this$0.msgDBManager.insertmsg(sendmsg2) != null) {
                    this$0.sendMsgList.add(sendmsg2);
                    this$0.adapter.notifyDataSetChanged();
                    this$0.listView.setSelection(this$0.sendMsgList.size());
                    HashMap hashmap = new HashMap();
                    hashmap.put("miyaid", this$0.myid);
                    // The uploader reports to a VoiceHandler carrying the new message's id, and
                    // the upload parameters carry the current user's miyaid.
                    ChatDetailActivity.VoiceHandler voiceHandler = this$0.new VoiceHandler();
                    voiceHandler.id = sendmsg2.id;
                    FileUploader fileuploader = new FileUploader(voiceHandler, this$0.getApplication());
                    fileuploader.upload(hashmap, this$0.filepath, "");
                }
                this$0.RECODE_STATE = ChatDetailActivity.RECORD_NO;
                break;

            case 1343891319:
                // message.obj is {{messageId, File}, url}. The URL is kept on the activity and the
                // message's progress label is hidden. A type-3 message is rebuilt from the file
                // path with the original id, then updated with the URL and sent through the
                // message service.
                Object anotherContent[] = (Object[]) message.obj;
                this$0.URL = (String) anotherContent[1];
                Object msg4[] = (Object[]) anotherContent[0];
                TextView s = this$0.findProgress(msg4[0]);
                if (s != null)
                    s.setVisibility(View.GONE);
                File file1 = (File) msg4[1];
                SendMsg sendmsg1 = this$0.getSendmsg(file1.getAbsolutePath(), 3, this$0.action);
                sendmsg1.id = (Integer) msg4[0];
                this$0.updateMsg(sendmsg1, this$0.URL);
                this$0.getMessageService().send(sendmsg1);
                this$0.adapter.notifyDataSetChanged();
                this$0.listView.setSelection(this$0.sendMsgList.size());
                break;
            case 983813891:
                // message.obj is {{messageId, ...}, Integer percent}. A percent of 42 shows "42%"
                // on that message's progress label when findProgress returns one.
                Object content[] = (Object[]) message.obj;

                Object msg2[] = (Object[]) content[0];
                TextView tv2 = this$0.findProgress(msg2[0]);
                if (tv2 != null)
                    tv2.setText((Integer) content[1] + "%");
                break;

            case 32432891:
                // Here message.obj is the {messageId, ...} array itself. The label is hidden and
                // status "3" is written to the database. The memory cache update and the
                // "updatemsgok" broadcast follow only when that write succeeds.
                Object msg[] = (Object[]) message.obj;
                TextView tv = this$0.findProgress(msg[0]);
                if (tv != null)
                    tv.setVisibility(View.GONE);
                if (this$0.msgDBManager.updatemsg(msg[0].toString(), "3", null)) {
                    this$0.updateCacheMap(msg[0].toString(), "3");
                    this$0.sendBroadcast(new Intent("updatemsgok"));
                }
                break;


            case 10080:
                if ("gmsg".equals(this$0.action)) {
                }
                if (this$0.adapter != null) {
                    this$0.adapter.notifyDataSetInvalidated();
                }

                break;
        }
    }
}
