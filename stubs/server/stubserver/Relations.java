// Backend replacement (stand-in for the app's server, which can't be had): follows, blacklist, address book, people search.
package stubserver;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Relations, the address book and people search (api.md 3.B). A friend is a mutual follow. */
public final class Relations {
    /** miyaid -> the miyaids it follows. */
    private static final Map<String, Set<String>> FOLLOWS = new ConcurrentHashMap<>();
    /** miyaid -> the miyaids it blacklisted. */
    private static final Map<String, Set<String>> BLACK = new ConcurrentHashMap<>();
    /** Exact body the phone-book screen compares with (api.md 3.B.31). */
    private static final String OK = "{\"status\":\"1\"}";
    /** Index letters of pinyin initials: the first character of each letter in the Chinese collation order. */
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
    private static final String BOUNDS = "阿芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";

    private Relations() {
    }

    static void register() {
        Server.route("/front/relation/follow.htm", Relations::follow);
        Server.route("/front/relation/delrelation.htm", Relations::delRelation);
        Server.route("/front/relation/blacklist.htm", Relations::blacklist);
        Server.route("/front/user/dyn.htm", Relations::dyn);
        Server.route("/front/commbook/myfriends.htm", r -> book(r, following(subject(r))));
        Server.route("/front/commbook/myfollower.htm", r -> book(r, following(subject(r))));
        Server.route("/front/commbook/fans.htm", r -> book(r, fans(subject(r))));
        Server.route("/front/commbook/invitemyfriends.htm", Relations::inviteFriends);
        Server.route("/front/commbook/adduser.htm", Relations::search);
        Server.route("/front/commbook/friends.htm", Relations::phones);
        Server.routePrefix("/front/commbook/samedate/", r -> samePage(r, true, null));
        Server.routePrefix("/front/commbook/samecity/", r -> samePage(r, false, null));
        Server.routePrefix("/front/commbook/invitesamedate/", r -> samePage(r, true, r.p("groupid")));
        Server.route("/front/group/samecity.htm", r -> samePage(r, false, r.p("groupid")));
        Server.route("/front/commbook/inviteusers.htm", Relations::inviteUsers);
        Server.route("/front/imagetext/newjosnstr.htm", Relations::card);
        Server.route("/front/recommend/userlist.htm", Relations::recommend);
    }

    // ---------------------------------------------------------------- queries other parts may use

    /** The miyaids this user follows. */
    public static List<String> following(String miyaid) {
        return new ArrayList<>(FOLLOWS.getOrDefault(String.valueOf(miyaid), Set.of()));
    }

    /** The miyaids that follow this user. */
    public static List<String> fans(String miyaid) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : FOLLOWS.entrySet()) {
            if (e.getValue().contains(miyaid)) out.add(e.getKey());
        }
        return out;
    }

    /** Mutual follows. */
    public static List<String> friends(String miyaid) {
        List<String> out = new ArrayList<>();
        for (String o : following(miyaid)) {
            if (follows(o, miyaid)) out.add(o);
        }
        return out;
    }

    public static boolean follows(String a, String b) {
        return a != null && FOLLOWS.getOrDefault(a, Set.of()).contains(b);
    }

    /** True when owner has put other on its blacklist (the chat server drops other's messages to owner). */
    public static boolean blacklisted(String owner, String other) {
        return owner != null && BLACK.getOrDefault(owner, Set.of()).contains(other);
    }

    // ---------------------------------------------------------------- relations

    private static Object follow(Req r) {
        String me = subject(r);
        String them = r.p("miyaidr");
        if (Store.user(me) == null || Store.user(them) == null || me.equals(them)) return Reply.fail("用户不存在");
        if (blacklisted(them, me)) return Reply.fail("对方已将你拉黑");
        unlink(BLACK, me, them);
        FOLLOWS.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(them);
        return OK;
    }

    private static Object delRelation(Req r) {
        String me = subject(r);
        String them = r.p("miyaidr");
        if (me == null || them == null) return Reply.fail("参数错误");
        unlink(FOLLOWS, me, them);
        unlink(BLACK, me, them);
        return OK;
    }

    private static Object blacklist(Req r) {
        String me = subject(r);
        String them = r.p("miyaidr");
        if (Store.user(me) == null || Store.user(them) == null || me.equals(them)) return Reply.fail("用户不存在");
        unlink(FOLLOWS, me, them);
        unlink(FOLLOWS, them, me);
        BLACK.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(them);
        return OK;
    }

    /** Relation of me (miyaid) to the viewed user (miyaidr). */
    private static Object dyn(Req r) {
        String me = subject(r);
        String them = r.p("miyaidr");
        Store.User u = Store.user(them);
        if (u == null) return Reply.fail("用户不存在");
        String rel = blacklisted(me, them) ? "blacklist"
                : follows(me, them) ? (follows(them, me) ? "friends" : "follower") : "";
        String group = "";
        for (Groups.Group g : Groups.all()) {
            if (g.members.contains(them)) {
                group = g.groupname;
                break;
            }
        }
        return Reply.map("relative", rel, "groupname", group, "lastLogin", ago(u.lastLogin));
    }

    static String ago(long t) {
        if (t <= 0) return "";
        long s = (System.currentTimeMillis() - t) / 1000;
        if (s < 60) return "刚刚";
        if (s < 3600) return s / 60 + "分钟前";
        if (s < 86400) return s / 3600 + "小时前";
        return s / 86400 + "天前";
    }

    /** The user a request is about: its miyaid, else the acting user. */
    static String subject(Req r) {
        return r.p("miyaid", r.p("currentUserId"));
    }

    private static void unlink(Map<String, Set<String>> rel, String a, String b) {
        Set<String> s = rel.get(a);
        if (s != null) s.remove(b);
    }

    // ---------------------------------------------------------------- address book

    /** A Friends row. */
    static Map<String, Object> friendRow(Store.User u, String viewer) {
        Map<String, Object> m = Store.brief(u);
        m.put("signature", Store.orNull(u.signature));
        m.put("friend", follows(viewer, u.miyaid) && follows(u.miyaid, viewer));
        return m;
    }

    /** The letter -> [Friends] map of the address book, by pinyin initial of the nickname. */
    private static Object book(Req r, List<String> ids) {
        String me = subject(r);
        Map<String, List<Map<String, Object>>> out = new TreeMap<>();
        for (String id : ids) {
            Store.User u = Store.user(id);
            if (u == null) continue;
            out.computeIfAbsent(letter(u.nickname), k -> new ArrayList<>()).add(friendRow(u, me));
        }
        return out;
    }

    /** A-Z for a Latin initial or the pinyin initial of a Chinese one; "☆" otherwise. */
    static String letter(String nickname) {
        if (nickname == null || nickname.isEmpty()) return "☆";
        char c = Character.toUpperCase(nickname.charAt(0));
        if (c >= 'A' && c <= 'Z') return String.valueOf(c);
        if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) return "☆";
        Collator col = Collator.getInstance(Locale.CHINA);
        String s = String.valueOf(c);
        if (col.compare(s, BOUNDS.substring(0, 1)) < 0) return "☆";
        for (int i = BOUNDS.length() - 1; i >= 0; i--) {
            if (col.compare(s, BOUNDS.substring(i, i + 1)) >= 0) return String.valueOf(LETTERS.charAt(i));
        }
        return "☆";
    }

    private static List<String> notInGroup(List<String> ids, String groupid) {
        if (groupid == null) return ids;
        List<String> members = Groups.members(groupid);
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (!members.contains(id)) out.add(id);
        }
        return out;
    }

    // ---------------------------------------------------------------- people search

    /** A SelectUsers row. */
    static Map<String, Object> selectRow(Store.User u, String viewer) {
        Map<String, Object> m = Store.brief(u);
        m.put("signature", Store.orNull(u.signature));
        m.put("week", Store.week(u));
        m.put("friend", follows(viewer, u.miyaid));
        return m;
    }

    /** adduser.htm: account = a miyaid, a phone number, or part of a nickname. */
    private static Object search(Req r) {
        String me = subject(r);
        String q = r.p("account");
        List<Map<String, Object>> out = new ArrayList<>();
        if (q == null) return out;
        for (Store.User u : sortedUsers()) {
            if (u.miyaid.equals(me) || u.guest) continue;
            if (q.equals(u.miyaid) || q.equals(u.phone) || (u.nickname != null && u.nickname.contains(q))) {
                out.add(selectRow(u, me));
            }
        }
        return out;
    }

    /** friends.htm: the registered numbers among phones, with friend = I follow them. */
    private static Object phones(Req r) {
        String me = subject(r);
        List<Map<String, Object>> out = new ArrayList<>();
        String phones = r.p("phones");
        if (phones == null) return out;
        for (String raw : phones.split(",")) {
            String phone = raw.replaceAll("[^0-9]", "");
            if (phone.length() > 11) phone = phone.substring(phone.length() - 11);
            Store.User u = Store.byPhone(phone);
            if (u == null || u.miyaid.equals(me)) continue;
            out.add(Reply.map("phone", raw, "miyaid", u.miyaid, "friend", follows(me, u.miyaid)));
        }
        return out;
    }

    /**
     * samedate/<page>.htm and samecity/<page>.htm (pages from 1; 0 = 1), group/samecity.htm: users with a due
     * date within two weeks of mine, or in my city; with a groupid, those not in that group yet.
     */
    private static Object samePage(Req r, boolean sameDate, String groupid) {
        String me = subject(r);
        Store.User mine = Store.user(me);
        List<Map<String, Object>> out = new ArrayList<>();
        if (mine == null) return out;
        int page = 0;
        String last = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".htm", "");
        if (last.matches("\\d+")) page = Math.max(1, Integer.parseInt(last));
        else if (r.p("page") != null) page = Math.max(1, r.i("page", 1));
        List<String> members = groupid == null ? List.of() : Groups.members(groupid);
        List<Store.User> match = new ArrayList<>();
        for (Store.User u : sortedUsers()) {
            if (u.miyaid.equals(me) || u.guest || members.contains(u.miyaid) || blacklisted(u.miyaid, me)) continue;
            if (sameDate ? near(mine.expected, u.expected) : mine.area != null && mine.area.equals(u.area)) match.add(u);
        }
        if (page == 0) {
            // group/samecity.htm is paged by lastId, the last row's miyaid
            for (Store.User u : Reply.pageAfter(match, u -> u.miyaid, r.p("lastId"))) out.add(selectRow(u, me));
            return out;
        }
        int from = (page - 1) * Reply.PAGE;
        for (int i = from; i < Math.min(match.size(), from + Reply.PAGE); i++) out.add(selectRow(match.get(i), me));
        return out;
    }

    /** invitemyfriends.htm: [SelectUsers] of my friends not in the group yet, newest first, paged by lastId (a miyaid). */
    private static Object inviteFriends(Req r) {
        String me = subject(r);
        List<String> ids = notInGroup(friends(me), r.p("groupid"));
        List<Store.User> match = new ArrayList<>();
        for (Store.User u : sortedUsers()) {
            if (ids.contains(u.miyaid)) match.add(u);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store.User u : Reply.pageAfter(match, u -> u.miyaid, r.p("lastId"))) out.add(selectRow(u, me));
        return out;
    }

    /**
     * recommend/userlist.htm: the most followed users ([RecommendUsers]), among equals the due date nearest
     * to mine first; not me, guests, disabled accounts or those who blacklisted me.
     */
    private static Object recommend(Req r) {
        String me = subject(r);
        Store.User mine = Store.user(me);
        Map<String, Integer> fans = new HashMap<>();
        List<Store.User> match = new ArrayList<>();
        for (Store.User u : sortedUsers()) {
            if (u.miyaid.equals(me) || u.guest || u.disabled || blacklisted(u.miyaid, me)) continue;
            fans.put(u.miyaid, fans(u.miyaid).size());
            match.add(u);
        }
        match.sort(Comparator.comparingInt((Store.User u) -> -fans.get(u.miyaid))
                .thenComparingLong(u -> apart(mine == null ? null : mine.expected, u.expected)));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store.User u : match.subList(0, Math.min(match.size(), Reply.PAGE))) {
            Map<String, Object> m = Store.brief(u);
            m.put("signature", Store.orNull(u.signature));
            m.put("birth", Store.birth(u));
            m.put("fans", String.valueOf(fans.get(u.miyaid)));
            out.add(m);
        }
        return out;
    }

    /** Seconds between two due dates; Long.MAX_VALUE when either is unknown. */
    private static long apart(String a, String b) {
        if (a == null || b == null) return Long.MAX_VALUE;
        try {
            return Math.abs(Long.parseLong(a) - Long.parseLong(b));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private static boolean near(String a, String b) {
        if (a == null || b == null) return false;
        try {
            return Math.abs(Long.parseLong(a) - Long.parseLong(b)) <= 14L * 24 * 3600;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Users newest first. */
    private static List<Store.User> sortedUsers() {
        List<Store.User> all = new ArrayList<>(Store.USERS.values());
        all.sort((a, b) -> Long.compare(b.registrationtime, a.registrationtime) != 0
                ? Long.compare(b.registrationtime, a.registrationtime) : b.miyaid.compareTo(a.miyaid));
        return all;
    }

    /** inviteusers.htm: each invited user gets a group card (type 9, card type 7 = group) in chat from the inviter. */
    private static Object inviteUsers(Req r) {
        String me = subject(r);
        String groupid = r.p("groupid");
        String users = r.p("users");
        if (Store.user(me) == null || groupid == null) return Reply.fail("参数错误");
        if (users == null) return Reply.fail("还未选择哦~");
        int n = 0;
        for (String id : users.split(",")) {
            if (Store.user(id.trim()) == null) continue;
            Map<String, Object> card = Reply.map("pic", "http://web.app.example/images/icon.png", "url", groupid,
                    "content", Store.user(me).nickname + "邀请你加入群", "title", "群邀请", "type", 7);
            ChatServer.send(me, id.trim(), Reply.json(card), 9);
            n++;
        }
        return n == 0 ? Reply.fail("邀请失败") : Reply.ok("已发送" + n + "个邀请");
    }

    /** newjosnstr.htm: the share card as DataStructure JSON text (api.md 3.B.46). */
    private static Object card(Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pic", r.p("pic", ""));
        m.put("url", r.p("url", ""));
        m.put("content", r.p("content", ""));
        m.put("title", r.p("title", ""));
        int type = r.i("type", 0);
        m.put("type", type);
        return Reply.json(m);
    }
}
