/*
 * Looks up and stores ChatUserInfo rows through the inherited DbUtils, keyed by miyaid and type.
 * Each method holds the shared static lock. saveChatUserInfo calls getChatUserInfo while already
 * holding it, which works because the lock is reentrant.
 */
package com.zennelio.miya.sqlite.dbmanger;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.zennelio.miya.bean.ChatUserInfo;

public class ChatUserInfoDBManager extends DBManager {

    protected ChatUserInfoDBManager(Context context) {
        super(context);
    }

    public ChatUserInfo getChatUserInfo(String miyaid,int type) {
        ChatUserInfo chatUserInfo = null;
        try {
            LOCK.lock();
            // A row matches only when both miyaid and type are equal.
            WhereBuilder whereBuilder=WhereBuilder.b("miyaid", "=",miyaid).and("type", "=", type);
            chatUserInfo= dbutils.findFirst(Selector.from(ChatUserInfo.class).where(whereBuilder));
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        return chatUserInfo;
    }

    public boolean saveChatUserInfo(ChatUserInfo chatUserInfo,int type) {
        try {
            LOCK.lock();
            // A null argument, or an existing row with the same miyaid and type, returns false
            // without writing.
            if (chatUserInfo != null  && getChatUserInfo(chatUserInfo.miyaid,type) == null) {
                return dbutils.saveBindingId(chatUserInfo);
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        return false;
    }

    public void updateChatUserInfo(ChatUserInfo chatUserInfo) {
        try {
            LOCK.lock();
            // Matches on miyaid alone, so every row with that id gets the new nickName and userPic
            // whatever its type; other columns stay unchanged.
            WhereBuilder whereBuilder=WhereBuilder.b("miyaid", "=",chatUserInfo.miyaid);
            dbutils.update(chatUserInfo,whereBuilder,"nickName", "userPic");
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }
}
