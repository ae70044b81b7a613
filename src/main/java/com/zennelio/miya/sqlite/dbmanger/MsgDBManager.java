/*
 * Stores and reads chat messages as SendMsg rows of the msg table, and renames related Friends
 * chat list rows, through the inherited dbutils helper. Most public methods hold the inherited
 * LOCK around their database work and release it in a finally block; getAllCount, getMsg and
 * updateSendMsg run without it. Batch inserts first drop duplicates inside the batch, then run one
 * query for stored rows that match by message id or by local row id, and save what remains. Paging
 * reads take an anchor row id, where Integer.MAX_VALUE means no anchor. Failures are printed and
 * turned into an empty list, false, 0 or null rather than thrown.
 */
package com.zennelio.miya.sqlite.dbmanger;

import android.content.Context;
import android.database.Cursor;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SendMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MsgDBManager extends DBManager {
    /**
     * Page size for the joined paging queries and the newer-than-anchor queries; the Selector
     * variants that page older messages take their size from the caller instead.
     */
    private final static int MAX_MSG = 10;

    MsgDBManager(Context context) {
        super(context);
    }

    /**
     * saveBindingId writes the generated row id back into msg.id, which is returned; null tells
     * the caller the save failed.
     */
    public Integer insertmsg(SendMsg msg) {
        LOCK.lock();
        try {
            dbutils.saveBindingId(msg);
            return msg.id;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Sets the flag on every given object in memory, then writes only the sendflag column for all
     * of them in a single updateAll call, so other columns of those rows are left as stored.
     */
    public void updateMsgSendFlat(List<SendMsg> msgs, String sendFlag) {
        LOCK.lock();
        for (SendMsg msg : msgs) {
            msg.sendflag = sendFlag;
        }
        try {
            dbutils.updateAll(msgs, "sendflag");
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Match on sender, server message id, type and owner; for types 2 and 3 the text is left out,
     * for other types the text must also be equal, the same split getKey uses.
     */
    private WhereBuilder matchByMsgId(SendMsg msg) {
        if(msg.type == 2 || msg.type == 3) {
            return WhereBuilder.b("fromid", "=", msg.fromid).and("msgid", "=", msg.msgid).and("type", "=", msg.type).and("userid", "=", msg.userid);
        } else {
            return WhereBuilder.b("fromid", "=", msg.fromid).and("text", "=", msg.text).and("msgid", "=", msg.msgid).and("type", "=", msg.type).and("userid", "=", msg.userid);
        }
    }

    /**
     * Same match, but the incoming msgid is compared with the local id column, so a stored row
     * whose row id equals the incoming msgid also counts as present.
     */
    private WhereBuilder matchByRowId(SendMsg msg) {
        if(msg.type == 2 || msg.type == 3) {
            return WhereBuilder.b("id", "=", msg.msgid).and("fromid", "=", msg.fromid).and("type", "=", msg.type).and("userid", "=", msg.userid);
        } else {
            return WhereBuilder.b("id", "=", msg.msgid).and("fromid", "=", msg.fromid).and("text", "=", msg.text).and("type", "=", msg.type).and("userid", "=", msg.userid);
        }
    }

    /**
     * Changes the caller's list: on success it is left holding only the messages that were new and
     * were saved, with their ids bound. Returns false only on DbException; an empty batch, or one
     * that is all duplicates, returns true without writing.
     */
    public boolean insertmsgs(ArrayList<SendMsg> msgList) {
        LOCK.lock();
        try {
            Set<String> cache = new HashSet<String>();
            Iterator<SendMsg> iterator = msgList.iterator();
            while (iterator.hasNext()) {
                SendMsg msg = iterator.next();
                // HashSet.add returns false for a key already seen in this batch, so later copies
                // are removed and the first is kept. Example: two type 1 messages from A with
                // msgid 7 and text hi both give A_7_hi, and the second is dropped.
                if (!cache.add(getKey(msg))) {
                    iterator.remove();
                }
            }

            // findExists returns null for an empty list without querying, so this check also
            // covers a batch emptied by the first pass.
            List<SendMsg> sendMsgs = findExists(msgList);
            if (sendMsgs != null) {
                removeExists(msgList, sendMsgs);
            }
            // Nothing is saved when every message turned out to be a duplicate or already stored.
            if(msgList.size() > 0) {
                dbutils.saveBindingIdAll(msgList);
            }
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        } finally {
            LOCK.unlock();
        }
        return true;
    }

    /**
     * Key of a message: fromid and msgid, plus the text for types other than 2 and 3; string
     * concatenation turns a null part into the text null.
     */
    private String getKey(SendMsg msg) {
        if(msg.type == 2 || msg.type == 3) {
            return msg.fromid + "_" + msg.msgid;
        } else {
            return msg.fromid + "_" + msg.msgid + "_" + msg.text;
        }
    }

    /**
     * Builds keys for the stored rows in the same shape getKey gives for incoming messages, then
     * removes from sendMsgs every message whose key is among them.
     */
    private void removeExists(List<SendMsg> sendMsgs, List<SendMsg> exists) {
        Set<String> cache = new HashSet<String>();
        for(SendMsg msg : exists) {
            // A stored row with no msgid is keyed by its local row id in the msgid slot, so an
            // incoming message whose msgid equals that row id gets the same key; this is the case
            // matchByRowId finds.
            if(msg.msgid == null) {
                if(msg.type == 2 || msg.type == 3) {
                    cache.add(msg.fromid + "_" + msg.id);
                } else {
                    cache.add(msg.fromid + "_" + msg.id + "_" + msg.text);
                }
            } else {
                cache.add(getKey(msg));
            }
        }

        Iterator<SendMsg> iterator = sendMsgs.iterator();
        while(iterator.hasNext()) {
            if(cache.contains(getKey(iterator.next()))) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds one OR chain with both matches for every message, so n messages give 2n alternatives
     * in a single query. Returns null for an empty list without querying.
     */
    private List<SendMsg> findExists(List<SendMsg> msgList) throws DbException {
        List<SendMsg> exists = null;
        if (msgList.size() > 0) {
            Selector selector = Selector.from(SendMsg.class);
            // The first message goes into where and every later one is appended with or, keeping
            // the whole condition one flat OR chain.
            selector.where(matchByMsgId(msgList.get(0))).or(matchByRowId(msgList.get(0)));
            for(int i = 1; i < msgList.size(); i++) {
                selector.or(matchByMsgId(msgList.get(i))).or(matchByRowId(msgList.get(i)));
            }
            exists = dbutils.findAll(selector);
        }
        return exists;
    }

    /**
     * Private chat page for (userid, sid): up to MAX_MSG messages older than the anchor row msgid,
     * or the newest ones when msgid is Integer.MAX_VALUE, returned in ascending time with nickName
     * and userPic from chat_user_info.
     */
    public List<SendMsg> getlLmsgList(String userid, String sid, int msgid) {
        LOCK.lock();
        StringBuffer sb = null;
        SqlInfo idQuery = null;
        Cursor cursor = null;
        List<SendMsg> msglist = null;
        try {
            // Default id query: the newest MAX_MSG rows of the chat, used when there is no anchor
            // or the anchor row is not found.
            idQuery = new SqlInfo("SELECT id FROM msg WHERE userid = ? AND sid = ? ORDER BY time DESC LIMIT " + MAX_MSG + " OFFSET 0", userid, sid);
            if (Integer.MAX_VALUE != msgid) {
                sb = new StringBuffer();
                // Looks up the anchor row's time by its local id; when no row comes back the
                // default query above stays in place.
                sb.append("SELECT time FROM msg WHERE id = '").append(msgid)
                        .append("'");
                Cursor curs = dbutils.execQuery(sb.toString());
                if (curs != null && curs.moveToFirst()) {
                    // Keeps rows strictly older than the anchor time, appended as a long; rows
                    // sharing the anchor's exact time are left out of this page.
                    idQuery = new SqlInfo("SELECT id FROM msg WHERE userid = ? AND sid = ? AND time < "
                            + curs.getLong(0)
                            + " ORDER BY time DESC LIMIT "+ MAX_MSG +" OFFSET 0", userid, sid);
                }
                if (curs != null) {
                    curs.close();
                }

            }
            // Two steps: pick the page ids ordered by time, then join them, newest first, with
            // chat_user_info to fill nickName and userPic.
            cursor = dbutils.execQuery(idQuery);
            if (cursor != null) {
                Cursor dbCursor = null;
                msglist = new ArrayList<SendMsg>();
                sb = new StringBuffer();
                sb.append("select m.*, c.nickName, c.userPic from msg m left outer join chat_user_info c on m.fromid = c.miyaid and c.type = 0 where (");
                // moveToNext runs before isFirst, so " or " goes before every id except the first.
                // Example: ids 9 and 8 give where (m.id = 9 or m.id = 8).
                while (cursor.moveToNext()) {
                    if(!cursor.isFirst()) {
                        sb.append(" or ");
                    }
                    sb.append("m.id = ").append(cursor.getInt(0));
                }
                sb.append(") order by m.time desc");
                dbCursor = dbutils.execQuery(sb.toString());
                if (dbCursor != null) {
                    while (dbCursor.moveToNext()) {
                        SendMsg msg = new SendMsg();
                        // Columns are read by position: m.* comes first and the two joined columns
                        // follow, so reading them at 16 and 17 holds while msg has 16 columns;
                        // adding or reordering msg columns shifts every index here. Columns 4 and
                        // 13 to 15 are not read.
                        msg.id = dbCursor.getInt(0);
                        msg.action = dbCursor.getString(1);
                        msg.fromid = dbCursor.getString(2);
                        msg.text = dbCursor.getString(3);
                        msg.toid = dbCursor.getString(5);
                        msg.type = dbCursor.getInt(6);
                        msg.userid = dbCursor.getString(7);
                        msg.time = dbCursor.getLong(8);
                        msg.lv = dbCursor.getString(9);
                        msg.sid = dbCursor.getString(10);
                        msg.gid = dbCursor.getString(11);
                        msg.sendflag=dbCursor.getString(12);
                        msg.nickName = dbCursor.getString(16);
                        msg.userPic = dbCursor.getString(17);
                        msglist.add(msg);
                    }
                }
                if(dbCursor != null) {
                    dbCursor.close();
                }
                // The join sorts newest first; reversing gives ascending time, the order the
                // Selector variants also return.
                Collections.reverse(msglist);
            } else {
                // execQuery gave no cursor, so the result is an empty list rather than null.
                return new ArrayList<SendMsg>();
            }
        } catch (DbException e) {
            e.printStackTrace();
            return new ArrayList<SendMsg>();
        } finally {
            // The id cursor is closed here on every path, including errors; the joined cursor is
            // closed inside the try.
            if (cursor != null) {
                cursor.close();
            }
            LOCK.unlock();
        }
        return msglist;
    }

    /**
     * Same paging with a caller-chosen size through Selector, without the chat_user_info join, so
     * nickName and userPic come from the msg row. Sorts time descending with the limit, then
     * reverses to ascending; a missing anchor row gives the newest page.
     */
    public List<SendMsg> getlLmsgList(String userid, String sid, int msgid, int size) {
        LOCK.lock();
        List<SendMsg> msglist = null;
        try {
            Selector selector = Selector.from(SendMsg.class).where("userid", "=", userid).and("sid", "=", sid);
            if(Integer.MAX_VALUE != msgid) {
                SendMsg msg = dbutils.findById(SendMsg.class, msgid);
                if (msg != null){
                    selector.and(WhereBuilder.b("time", "<", msg.time));
                }
            }
            selector.orderBy("time", true).limit(size);
            msglist = dbutils.findAll(selector);
            if (msglist != null) {
                Collections.reverse(msglist);
                return msglist;
            } else {
                return new ArrayList<SendMsg>();
            }
        } catch (DbException e) {
            e.printStackTrace();
            return new ArrayList<SendMsg>();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Returns up to MAX_MSG rows newer than the anchor, the nearest to it, in ascending time.
     */
    public List<SendMsg> getNewlLmsgList(String userid, String sid, int msgid) {
        LOCK.lock();
        List<SendMsg> msglist = null;
        try {
            Selector selector = Selector.from(SendMsg.class).where("userid", "=", userid).and("sid", "=", sid);
            // With no anchor, or an anchor row that is missing, no time bound is added, and the
            // ascending sort with the limit returns the oldest MAX_MSG rows of the chat.
            if(Integer.MAX_VALUE != msgid) {
                SendMsg msg = dbutils.findById(SendMsg.class, msgid);
                if (msg != null){
                    selector.and(WhereBuilder.b("time", ">", msg.time));
                }
            }
            selector.orderBy("time", false).limit(MAX_MSG);
            msglist = dbutils.findAll(selector);
            if (msglist != null) {
                return msglist;
            } else {
                return new ArrayList<SendMsg>();
            }
        } catch (DbException e) {
            e.printStackTrace();
            return new ArrayList<SendMsg>();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Every message stored for the user across all chats, in the order findAll returns; a null
     * result or a DbException gives an empty list.
     */
    public List<SendMsg> getAllLmsgList(String userid) {
        LOCK.lock();
        List<SendMsg> msglist = null;
        try {
            Selector selector = Selector.from(SendMsg.class).where("userid", "=", userid);
            msglist = dbutils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }  finally {
            LOCK.unlock();
        }
        if (msglist != null) {
            return msglist;
        } else {
            return new ArrayList<SendMsg>();
        }
    }

    /**
     * Group counterpart of the joined getlLmsgList, filtering on toid instead of sid; anchor
     * lookup, id join, column positions and reversal are the same. It catches any Exception, and
     * on one returns an empty list.
     */
    public List<SendMsg> getlgmsgList(String userid, String toid, int msgid) {
        LOCK.lock();
        StringBuffer sb = null;
        SqlInfo idQuery = null;
        Cursor cursor = null;
        List<SendMsg> msglist = null;
        try {
            idQuery = new SqlInfo("SELECT id FROM msg WHERE userid = ? AND toid = ? ORDER BY time DESC LIMIT " + MAX_MSG + " OFFSET 0", userid, toid);
            if (Integer.MAX_VALUE != msgid) {
                sb = new StringBuffer();
                sb.append("SELECT time FROM msg WHERE id = '").append(msgid)
                        .append("'");
                Cursor curs = dbutils.execQuery(sb.toString());
                if (curs != null && curs.moveToFirst()) {
                    idQuery = new SqlInfo("SELECT id FROM msg WHERE userid = ? AND toid = ? AND time < "
                            + curs.getLong(0)
                            + " ORDER BY time DESC LIMIT " +MAX_MSG+ " OFFSET 0", userid, toid);
                }
                if (curs != null) {
                    curs.close();
                }

            }
            cursor = dbutils.execQuery(idQuery);
            if (cursor != null) {
                Cursor dbCursor = null;
                msglist = new ArrayList<SendMsg>();
                sb = new StringBuffer();
                sb.append("select m.*, c.nickName, c.userPic from msg m left outer join chat_user_info c on m.fromid = c.miyaid and c.type = 0 where (");
                while (cursor.moveToNext()) {
                    if(!cursor.isFirst()) {
                        sb.append(" or ");
                    }
                    sb.append("m.id = ").append(cursor.getInt(0));
                }
                sb.append(") order by m.time desc");
                dbCursor = dbutils.execQuery(sb.toString());
                if(dbCursor != null) {
                    while (dbCursor.moveToNext()) {
                        SendMsg msg = new SendMsg();
                        msg.id = dbCursor.getInt(0);
                        msg.action = dbCursor.getString(1);
                        msg.fromid = dbCursor.getString(2);
                        msg.text = dbCursor.getString(3);
                        msg.toid = dbCursor.getString(5);
                        msg.type = dbCursor.getInt(6);
                        msg.userid = dbCursor.getString(7);
                        msg.time = dbCursor.getLong(8);
                        msg.lv = dbCursor.getString(9);
                        msg.sid = dbCursor.getString(10);
                        msg.gid = dbCursor.getString(11);
                        msg.sendflag = dbCursor.getString(12);
                        msg.nickName = dbCursor.getString(16);
                        msg.userPic = dbCursor.getString(17);
                        msglist.add(msg);
                    }
                }
                if(dbCursor != null) {
                    dbCursor.close();
                }
                Collections.reverse(msglist);
            } else {
                return new ArrayList<SendMsg>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<SendMsg>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            LOCK.unlock();
        }
        return msglist;
    }

    /**
     * Text report: a total row count on the first line, then one line per toid with its count,
     * largest first. Takes no LOCK, and any exception ends the report with whatever text was built
     * so far.
     */
    public String getAllCount() {
        StringBuffer sb = new StringBuffer();
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor = dbutils.execQuery("select count(*) from msg");
            if (cursor != null) {
                // count(*) without grouping returns exactly one row, so moveToFirst finds it.
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                sb.append("总数").append(count).append("\n");
            }
            cursor2 = dbutils
                    .execQuery("select toid , count(*) from msg group by toid order by count(*) desc");
            if (cursor2 != null) {
                while (cursor2.moveToNext()) {
                    sb.append("组id").append(cursor2.getString(0)).append("=")
                            .append(cursor2.getInt(1)).append("\n");
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return sb.toString();
    }

    /**
     * Group counterpart of the Selector paging variant: filters on toid, sorts descending with the
     * caller's size, then reverses to ascending.
     */
    public List<SendMsg> getlgmsgList(String userid, String toid, int msgid, int size) {
        LOCK.lock();
        List<SendMsg> msglist = null;
        try {
            Selector selector = Selector.from(SendMsg.class).where("userid", "=", userid).and("toid", "=", toid);
            if(Integer.MAX_VALUE != msgid) {
                SendMsg msg = dbutils.findById(SendMsg.class, msgid);
                if (msg != null){
                    selector.and(WhereBuilder.b("time", "<", msg.time));
                }
            }
            selector.orderBy("time", true).limit(size);
            msglist = dbutils.findAll(selector);
            if (msglist != null) {
                Collections.reverse(msglist);
                return msglist;
            } else {
                return new ArrayList<SendMsg>();
            }
        } catch (DbException e) {
            e.printStackTrace();
            return new ArrayList<SendMsg>();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Group variant of getNewlLmsgList.
     */
    public List<SendMsg> getNewlgmsgList(String userid, String toid, int msgid) {
        LOCK.lock();
        List<SendMsg> msglist = null;
        try {
            Selector selector = Selector.from(SendMsg.class).where("userid", "=", userid).and("toid", "=", toid);
            if(Integer.MAX_VALUE != msgid) {
                SendMsg msg = dbutils.findById(SendMsg.class, msgid);
                if (msg != null){
                    selector.and(WhereBuilder.b("time", ">", msg.time));
                }
            }
            // Ascending with MAX_MSG as the limit, as in getNewlLmsgList; without an anchor this
            // returns the oldest rows of the group chat.
            selector.orderBy("time", false).limit(MAX_MSG);
            msglist = dbutils.findAll(selector);
            if (msglist != null) {
                return msglist;
            } else {
                return new ArrayList<SendMsg>();
            }
        } catch (DbException e) {
            e.printStackTrace();
            return new ArrayList<SendMsg>();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Every type 3 message of a private chat with no limit, sorted newest first by the query and
     * reversed to ascending time; the type is passed as the string 3.
     */
    public List<SendMsg> getimgList(String userid, String sid) {
        LOCK.lock();
        List<SendMsg> msglist = null;
        try {
            Selector selector = Selector.from(SendMsg.class)
                    .where(WhereBuilder.b("userid", "=", userid)
                            .and("sid", "=", sid).and("type", "=", "3"))
                    .orderBy("time", true);
            msglist = dbutils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        if (msglist != null) {
            Collections.reverse(msglist);
            return msglist;
        } else {
            return new ArrayList<SendMsg>();
        }
    }

    /**
     * Sets the send flag of one row found by local id. A non-numeric msgid or a null sendflag
     * throws inside the try and gives false; a flag that already matches writes nothing and still
     * returns true.
     */
    public boolean updatemsg(String msgid, String sendflag, Long time) {
        LOCK.lock();
        try {
            SendMsg msg = dbutils.findById(SendMsg.class, Integer.valueOf(msgid));
            if(msg == null) {
                return false;
            }
            if (!sendflag.equals(msg.sendflag)) {
                msg.sendflag = sendflag;
                if(time == null) {
                    // A null time stamps the current clock, so an updated message moves in the
                    // time order that every paging query sorts by.
                    time = System.currentTimeMillis();
                }
                msg.time = time;
                dbutils.update(msg, "sendflag", "time");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            LOCK.unlock();
        }
        return true;
    }


    /**
     * Looks up one row by local id without LOCK; a non-numeric id or a failed query gives null.
     */
    public SendMsg getMsg(String id) {
        SendMsg res=null;
        try {
            res=dbutils.findById(SendMsg.class, Integer.valueOf(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public boolean updatepath(Integer msgid, String pathString) {
        LOCK.lock();
        try {
            // Puts the path into text and stamps the current time, moving the message in time
            // order; sendflag is among the written columns and receives the value just loaded.
            SendMsg msg = dbutils.findById(SendMsg.class, msgid.intValue());
            if(msg == null) {
                return false;
            }
            msg.text = pathString;
            msg.time = System.currentTimeMillis();
            dbutils.update(msg, "text", "sendflag", "time");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            LOCK.unlock();
        }
        return true;
    }

    /**
     * Deletes one row by local id; returns 1 whenever nothing throws, including when no row
     * matched, and 0 on a parse or delete error.
     */
    public int delmsg(String msgid) {
        LOCK.lock();
        try {
            dbutils.deleteById(SendMsg.class, Integer.valueOf(msgid));
        } catch (Exception e) {
            return 0;
        } finally {
            LOCK.unlock();
        }
        return 1;
    }

    /**
     * Deletes the whole private chat (userid, sid), with the same 1 or 0 result as the single
     * delete.
     */
    public int delmsg(String userid,String sid) {
        LOCK.lock();
        try {
            dbutils.delete(SendMsg.class, WhereBuilder.b("userid", "=", userid).and("sid", "=", sid));
        } catch (Exception e) {
            return 0;
        } finally {
            LOCK.unlock();
        }
        return 1;
    }

    /**
     * Deletes the whole group chat, matching gid against the toid column; only DbException is
     * turned into 0.
     */
    public int delgmsg(String userid,String gid) {
        LOCK.lock();
        try {
            dbutils.delete(SendMsg.class, WhereBuilder.b("userid", "=", userid).and("toid", "=", gid));
        } catch (DbException e) {
            return 0;
        } finally {
            LOCK.unlock();
        }
        return 1;
    }

    /**
     * Rows of the group whose sendflag is the string 1 are loaded, set to 3 in memory and written
     * back in one updateAll; the group is matched on the gid column here, not toid.
     */
    public void updateGroupAllNotSent(String gid) {
        LOCK.lock();
        try {
            List<SendMsg> sendMsgList = dbutils.findAll(Selector.from(SendMsg.class).where("gid", "=", gid).and("sendflag", "=", "1"));
            if (sendMsgList != null && sendMsgList.size() > 0) {
                for (SendMsg sendMsg : sendMsgList) {
                    sendMsg.sendflag = "3";
                }
                dbutils.updateAll(sendMsgList, "sendflag");
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Rewrites nickName and userPic on every msg row from this sender with bound parameters,
     * without taking LOCK; errors are printed and dropped.
     */
    public void updateSendMsg(String fromId, String nickName, String usePic) {
        try {
            dbutils.execNonQuery(new SqlInfo("update msg set nickName=?, userPic=? where fromid = ?", nickName, usePic, fromId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets nickName and userPic on one row by local id; false when the id is non-numeric, the row
     * is missing or the update throws.
     */
    public boolean updateFormMsg(String id, String nickName, String usePic) {
        LOCK.lock();
        try {
            SendMsg msg = dbutils.findById(SendMsg.class, Integer.valueOf(id));
            if(msg == null) {
                return false;
            }
            msg.nickName = nickName;
            msg.userPic = usePic;

            dbutils.update(msg, "nickName", "userPic");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            LOCK.unlock();
        }
        return true;
    }

    /**
     * Renames the group's chat list rows. Returns true only when a stored name changed.
     */
    public boolean updategroupname(Friends group) {
        LOCK.lock();
        try {
            WhereBuilder where = WhereBuilder.b("groupid", "=", group.groupid).and("action", "=", "gmsg");
            // With no userid the owner filter is left out, so the rows of every user holding this
            // group are renamed.
            if (group.userid != null) {
                where.and("usermiyaid", "=", group.userid);
            }
            // Current names are read first so the write is skipped when every row already has the
            // new name; no matching rows leaves changed false.
            List<Friends> rows = dbutils.findAll(Selector.from(Friends.class).where(where));
            boolean changed = false;
            for (Friends row : rows) {
                if (!group.nickname.equals(row.nickname)) {
                    changed = true;
                }
            }
            if (changed) {
                // Writes only the nickname column from the group object onto every row matched by
                // the same where clause.
                dbutils.update(group, where, "nickname");
            }
            return changed;
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Name and picture of a private chat's row in the user's chat list.
     */
    public void updateFriendsTitle(String userId, String nickname, String miyaid, String pic, String status) {
        LOCK.lock();
        try {
            // A fresh Friends carries just the two new values; only nickname and pic are written
            // to the matched row, so its other columns keep their stored values.
            Friends friend = new Friends();
            friend.nickname = nickname;
            friend.pic = pic;
            dbutils.update(friend, WhereBuilder.b("usermiyaid", "=", userId).and("action", "=", "msg")
                    .and("miyaid", "=", miyaid), "nickname", "pic");
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

}
