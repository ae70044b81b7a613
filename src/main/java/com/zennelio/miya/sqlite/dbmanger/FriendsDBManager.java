package com.zennelio.miya.sqlite.dbmanger;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.MiyaEvent;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The chat list (table friendsinfo): one row per owner (usermiyaid) and partner. A private chat is
 * keyed by action "msg" and miyaid, a group chat by action "gmsg" and groupid, and an event entry
 * by its action (the event type). count is the number of unread messages; flag "yes" is an
 * ordinary row and "no" a pinned one, so sorting by flag puts pinned rows first.
 */
public class FriendsDBManager extends DBManager {

    private static final String FLAG_NORMAL = "yes";
    private static final String FLAG_TOP = "no";

    FriendsDBManager(Context context) {
        super(context);
    }

    /**
     * byTime true: newest message first; false: pinned rows first, then newest first.
     */
    public List<Friends> getFriends(String userId, boolean byTime) {
        LOCK.lock();
        try {
            Selector selector = Selector.from(Friends.class).where("usermiyaid", "=", userId);
            if (!byTime) {
                selector.orderBy("flag", false);
            }
            selector.orderBy("CAST(msgtime AS INTEGER)", true);
            List<Friends> list = dbutils.findAll(selector);
            return list != null ? list : new ArrayList<Friends>();
        } catch (DbException e) {
            e.printStackTrace();
            return new ArrayList<Friends>();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Rows with unread messages.
     */
    public List<Friends> getnoreadlist(String userId) {
        List<Friends> list = getFriends(userId, false);
        Iterator<Friends> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (countOf(iterator.next()) == 0) {
                iterator.remove();
            }
        }
        return list;
    }

    /**
     * Ids (miyaid or groupid) of the rows that already have a name.
     */
    public Set<String> listHasNames() {
        Set<String> names = new HashSet<String>();
        LOCK.lock();
        try {
            List<Friends> list = dbutils.findAll(Selector.from(Friends.class).where("nickname", "!=", null));
            for (Friends friends : list) {
                String id = "gmsg".equals(friends.action) ? friends.groupid : friends.miyaid;
                if (id != null) {
                    names.add(id);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        return names;
    }

    /**
     * Puts received messages (msg and gmsg) on their rows, creating rows that are missing;
     * messages from others raise the unread count. Returns the number of rows written.
     */
    public long insertfriendlistMsg(ArrayList<SendMsg> msgs, String userId) {
        long changed = 0;
        LOCK.lock();
        try {
            for (SendMsg msg : msgs) {
                if (saveLastMsg(msg, userId, !TextUtils.equals(userId, msg.fromid))) {
                    changed++;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        return changed;
    }

    /**
     * As insertfriendlistMsg for group messages; with read true the unread count is left as it
     * is.
     */
    public void insertGroupListMsg(ArrayList<SendMsg> msgs, String userId, boolean read) {
        LOCK.lock();
        try {
            for (SendMsg msg : msgs) {
                saveLastMsg(msg, userId, !read && !TextUtils.equals(userId, msg.fromid));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * One row per event type; a newer event replaces the row's text and raises its count.
     * Returns the number of events stored.
     */
    public int inserttEvent(ArrayList<MiyaEvent> events, String userId) {
        int stored = 0;
        LOCK.lock();
        try {
            for (MiyaEvent event : events) {
                if (TextUtils.isEmpty(event.type)) {
                    continue;
                }
                Friends row = dbutils.findFirst(Selector.from(Friends.class).where(
                        WhereBuilder.b("usermiyaid", "=", userId).and("action", "=", event.type)));
                if (row == null) {
                    row = new Friends();
                    row.usermiyaid = userId;
                    row.action = event.type;
                    row.flag = FLAG_NORMAL;
                    row.count = "1";
                    fillEvent(row, event);
                    dbutils.saveBindingId(row);
                    stored++;
                } else if (isNewer(event.time, row.msgtime)) {
                    row.count = String.valueOf(countOf(row) + 1);
                    fillEvent(row, event);
                    dbutils.update(row, "count", "nickname", "groupid", "pic", "msgtime");
                    stored++;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        return stored;
    }

    /**
     * The last message of a private chat.
     */
    public void updateFriendslist(String userId, SendMsg msg, Friends friend) {
        updateLastMsg(userId, "msg", friend.miyaid, msg);
    }

    /**
     * The last message of a group chat.
     */
    public void updategrouplist(String userId, SendMsg msg, Friends friend) {
        updateLastMsg(userId, "gmsg", friend.groupid, msg);
    }

    /**
     * Makes sure the chat has a row (created from friend when missing) and marks it read.
     */
    public void checkUserOrGroup(Friends friend, String userId, boolean group) {
        String action = group ? "gmsg" : "msg";
        LOCK.lock();
        try {
            Friends row = findRow(userId, action, group ? friend.groupid : friend.miyaid);
            if (row == null) {
                row = new Friends();
                row.usermiyaid = userId;
                row.action = action;
                row.miyaid = friend.miyaid;
                row.groupid = friend.groupid;
                row.nickname = friend.nickname;
                row.pic = friend.pic;
                row.phone = friend.phone;
                row.msgtext = friend.msgtext;
                row.msgtype = friend.msgtype;
                row.msgtime = friend.msgtime != null ? friend.msgtime
                        : String.valueOf(System.currentTimeMillis());
                row.flag = friend.flag != null ? friend.flag : FLAG_NORMAL;
                row.count = "0";
                dbutils.saveBindingId(row);
            } else if (countOf(row) != 0) {
                row.count = "0";
                dbutils.update(row, "count");
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Name and picture of a partner (by miyaid) or of a group (by groupid), on every owner's row.
     */
    public void update(Friends friend) {
        updateByPartner(friend, "nickname", "pic");
    }

    /**
     * The phone column of a partner's or group's rows ("1" closes the chat input).
     */
    public void update1(Friends friend) {
        updateByPartner(friend, "phone");
    }

    public void updateMiyauser(Users user) {
        if (user == null || user.getMiyaid() == null) {
            return;
        }
        Friends friend = new Friends();
        friend.miyaid = user.getMiyaid();
        friend.nickname = user.getNickname();
        friend.pic = user.getPic();
        update(friend);
    }

    /**
     * Clears the unread count of an entry (events, titles).
     */
    public void updateEventcount(String userId, Friends item) {
        item.count = "0";
        updateRow(userId, item, "count");
    }

    /** pins the row */
    public void updateup(String userId, Friends item) {
        item.flag = FLAG_TOP;
        updateRow(userId, item, "flag");
    }

    /** unpins the row */
    public void updatedown(String userId, Friends item) {
        item.flag = FLAG_NORMAL;
        updateRow(userId, item, "flag");
    }

    /**
     * Writes the send state of each listed group onto its group row.
     */
    public void updateGroupSendStatus(ArrayList<Friends> groups, String userId) {
        for (Friends group : groups) {
            if (group.groupid == null) {
                continue;
            }
            group.action = "gmsg";
            updateRow(userId, group, "sendfalg");
        }
    }

    public void deleteItem(String userId, Friends item) {
        LOCK.lock();
        try {
            dbutils.delete(Friends.class, rowWhere(userId, item.action,
                    "gmsg".equals(item.action) ? item.groupid : item.miyaid));
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    public void delFriendsgroup(String groupId, String userId) {
        LOCK.lock();
        try {
            dbutils.delete(Friends.class, rowWhere(userId, "gmsg", groupId));
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    private boolean saveLastMsg(SendMsg msg, String userId, boolean unread) throws DbException {
        String key;
        if ("msg".equals(msg.action)) {
            key = TextUtils.equals(userId, msg.fromid) ? msg.toid : msg.fromid;
        } else if ("gmsg".equals(msg.action)) {
            key = msg.gid != null ? msg.gid : msg.toid;
        } else {
            return false;
        }
        if (key == null) {
            return false;
        }
        Friends row = findRow(userId, msg.action, key);
        if (row == null) {
            row = new Friends();
            row.usermiyaid = userId;
            row.action = msg.action;
            if ("msg".equals(msg.action)) {
                row.miyaid = key;
            } else {
                row.groupid = key;
            }
            row.flag = FLAG_NORMAL;
            row.count = unread ? "1" : "0";
            fillMsg(row, msg);
            return dbutils.saveBindingId(row);
        }
        if (unread) {
            row.count = String.valueOf(countOf(row) + 1);
        }
        fillMsg(row, msg);
        dbutils.update(row, "count", "msgtext", "msgtype", "msgtime", "sendfalg");
        return true;
    }

    private void updateLastMsg(String userId, String action, String key, SendMsg msg) {
        LOCK.lock();
        try {
            Friends row = findRow(userId, action, key);
            if (row != null) {
                fillMsg(row, msg);
                dbutils.update(row, "msgtext", "msgtype", "msgtime", "sendfalg");
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    private void updateByPartner(Friends friend, String... columns) {
        WhereBuilder where;
        if (friend.groupid != null) {
            where = WhereBuilder.b("groupid", "=", friend.groupid).and("action", "=", "gmsg");
        } else if (friend.miyaid != null) {
            where = WhereBuilder.b("miyaid", "=", friend.miyaid).and("action", "=", "msg");
        } else {
            return;
        }
        LOCK.lock();
        try {
            dbutils.update(friend, where, columns);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    private void updateRow(String userId, Friends item, String... columns) {
        LOCK.lock();
        try {
            dbutils.update(item, rowWhere(userId, item.action,
                    "gmsg".equals(item.action) ? item.groupid : item.miyaid), columns);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

    private Friends findRow(String userId, String action, String key) throws DbException {
        return dbutils.findFirst(Selector.from(Friends.class).where(rowWhere(userId, action, key)));
    }

    private static WhereBuilder rowWhere(String userId, String action, String key) {
        WhereBuilder where = WhereBuilder.b("usermiyaid", "=", userId).and("action", "=", action);
        if ("msg".equals(action)) {
            where.and("miyaid", "=", key);
        } else if ("gmsg".equals(action)) {
            where.and("groupid", "=", key);
        }
        return where;
    }

    private static void fillMsg(Friends row, SendMsg msg) {
        row.msgtext = msg.text;
        row.msgtype = String.valueOf(msg.type);
        row.msgtime = String.valueOf(msg.time);
        row.sendfalg = msg.sendflag;
    }

    private static void fillEvent(Friends row, MiyaEvent event) {
        row.nickname = event.title;
        row.groupid = event.desc;
        row.pic = event.pic;
        row.msgtime = event.time != null ? event.time : String.valueOf(System.currentTimeMillis());
    }

    private static boolean isNewer(String time, String stored) {
        if (stored == null) {
            return true;
        }
        if (time == null) {
            return false;
        }
        try {
            return Long.parseLong(time) > Long.parseLong(stored);
        } catch (NumberFormatException e) {
            return !time.equals(stored);
        }
    }

    private static int countOf(Friends row) {
        try {
            return row.count == null ? 0 : Integer.parseInt(row.count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
