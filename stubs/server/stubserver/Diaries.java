// Backend replacement (stand-in for the app's server, which can't be had): the "mama circle" (api.md 3.D).
package stubserver;

import com.google.gson.JsonElement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Diary posts, comments, praises, favourites and the @-me feed. */
final class Diaries {
    /** One post. */
    static final class Diary {
        int id;
        String miyaid;
        String content;
        String photos;
        /** range=1: only the author sees it. */
        boolean priv;
        String groupId;
        long createTime;
        /** Set when the post backs a help question (its answers are the comments). */
        int helpId;
        final Set<String> praisers = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    /** One comment (or help answer). */
    static final class Comment {
        int id;
        int diaryId;
        String miyaid;
        String content;
        String toId;
        String toNickname;
        long createTime;
    }

    /** One favourite. */
    static final class Favorite {
        int id;
        String miyaid;
        int diaryId;
    }

    /** One row of someone's @-me feed: a comment on their post or a reply to them, or a mention in a post. */
    static final class AtMe {
        int id;
        String miyaid;
        int diaryId;
        String from;
        String content;
        String toId;
        String toNickname;
        long createTime;
    }

    static final Map<Integer, Diary> DIARIES = new ConcurrentHashMap<>();
    static final Map<Integer, Comment> COMMENTS = new ConcurrentHashMap<>();
    static final List<Favorite> FAVORITES = new CopyOnWriteArrayList<>();
    static final List<AtMe> ATME = new CopyOnWriteArrayList<>();
    private static final AtomicInteger NEXT_DIARY = new AtomicInteger(1);
    /** Comment ids start at 100: comment.htm answers the id in "status", where 0 and 2 mean errors. */
    private static final AtomicInteger NEXT_COMMENT = new AtomicInteger(100);
    private static final AtomicInteger NEXT_FAVORITE = new AtomicInteger(1);
    static final Object LOCK = new Object();

    private Diaries() {
    }

    static void register() {
        Server.route("/front/diary/list1.htm", Diaries::list);
        Server.route("/front/diary/group1.htm", Diaries::list);
        Server.route("/front/diary/mine1.htm", Diaries::mine);
        Server.route("/front/diary/listone.htm", Diaries::listOne);
        Server.route("/front/diary/save.htm", Diaries::save);
        Server.route("/front/diary/delete.htm", Diaries::delete);
        Server.route("/front/diary/comment.htm", Diaries::comment);
        Server.route("/front/diary/deletecomm.htm", Diaries::deleteComment);
        Server.route("/front/diary/morecomments.htm", Diaries::moreComments);
        Server.route("/front/diary/praise.htm", Diaries::praise);
        Server.route("/front/diary/favorite.htm", Diaries::favorite);
        Server.route("/front/diary/atme.htm", Diaries::atMe);
        Server.route("/front/diary/atpic.htm", Diaries::atPic);
        Server.route("/front/user/finddeldiray.htm", req -> String.valueOf(moderator(req.p("miyaid", req.user()))));
        Server.route("/front/diary/userbg.htm", Diaries::userBg);
        Server.route("/front/favorite/list.htm", Diaries::favorites);
        Server.route("/front/favorite/delete.htm", Diaries::deleteFavorite);
    }

    // ---------------------------------------------------------------- helpers

    static boolean moderator(String miyaid) {
        if (miyaid == null) return false;
        for (JsonElement e : Groups.data().getAsJsonArray("moderators")) {
            if (miyaid.equals(e.getAsString())) return true;
        }
        return false;
    }

    static boolean guest(Store.User u) {
        return u == null || u.guest || (u.nickname != null && u.nickname.contains("游客"));
    }

    static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    static Integer intParam(Req req, String name) {
        String v = req.p(name);
        if (v == null) return null;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int newDiaryId() {
        return NEXT_DIARY.getAndIncrement();
    }

    static Diary diary(Req req) {
        Integer id = intParam(req, "id");
        return id == null ? null : DIARIES.get(id);
    }

    /** The text of the newest public post shared to a group (the group's "diary"), or null. */
    static String latestInGroup(String groupid) {
        Diary best = null;
        for (Diary d : DIARIES.values()) {
            if (groupid.equals(d.groupId) && !d.priv && (best == null || d.id > best.id)) best = d;
        }
        return best == null ? null : best.content;
    }

    /** The text of a user's newest public post (Users.diary), or null. */
    static String latestBy(String miyaid) {
        Diary best = null;
        for (Diary d : DIARIES.values()) {
            if (miyaid.equals(d.miyaid) && !d.priv && d.helpId == 0 && (best == null || d.id > best.id)) best = d;
        }
        return best == null ? null : best.content;
    }

    static List<Comment> comments(int diaryId) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : COMMENTS.values()) if (c.diaryId == diaryId) l.add(c);
        l.sort(Comparator.comparingInt(c -> c.id));
        return l;
    }

    static Map<String, Object> json(Comment c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("createTime", c.createTime);
        m.put("publishTime", time(c.createTime));
        m.put("content", c.content);
        m.put("miyaid", c.miyaid);
        m.put("nickname", Groups.nickname(c.miyaid));
        m.put("pic", Groups.pic(c.miyaid));
        if (c.toId != null) m.put("toId", c.toId);
        if (c.toNickname != null) m.put("toNickname", c.toNickname);
        m.put("upComments", false);
        return m;
    }

    /** A MamaQuanDetail as the acting user sees it. */
    static Map<String, Object> json(Diary d, String me) {
        Map<String, Object> m = new LinkedHashMap<>();
        Store.User u = Store.user(d.miyaid);
        m.put("id", d.id);
        m.put("miyaid", d.miyaid);
        m.put("nickname", Groups.nickname(d.miyaid));
        m.put("userpic", Groups.pic(d.miyaid));
        m.put("content", d.content);
        m.put("range", d.priv);
        if (d.groupId != null) m.put("groupId", d.groupId);
        if (d.photos != null) m.put("photos", d.photos);
        m.put("createTime", d.createTime);
        m.put("publishTime", time(d.createTime));
        List<Map<String, Object>> praises = new ArrayList<>();
        synchronized (d.praisers) {
            for (String p : d.praisers) praises.add(Reply.map("miyaid", p, "nickname", Groups.nickname(p)));
        }
        m.put("praised", me != null && d.praisers.contains(me));
        m.put("praiseNumber", praises.size());
        m.put("praises", praises);
        List<Comment> all = comments(d.id);
        List<Map<String, Object>> cs = new ArrayList<>();
        for (Comment c : all.subList(Math.max(0, all.size() - Reply.PAGE), all.size())) cs.add(json(c));
        m.put("commentNumber", all.size());
        m.put("comments", cs);
        Groups.Group g = d.groupId == null ? null : Groups.GROUPS.get(d.groupId);
        if (g != null) m.put("createGroup", Groups.json(g, me));
        if (u != null) {
            String birth = Groups.birthText(u.expected);
            if (birth != null) m.put("birth", birth);
            m.put("titles", Store.titles(u));
        }
        m.put("refNumber", 0);
        return m;
    }

    private static List<Map<String, Object>> json(List<Diary> rows, String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Diary d : rows) out.add(json(d, me));
        return out;
    }

    private static boolean matches(Diary d, String keyword) {
        return keyword == null || (d.content != null && d.content.contains(keyword))
                || Groups.nickname(d.miyaid).contains(keyword);
    }

    private static int score(Diary d) {
        return d.praisers.size() + comments(d.id).size();
    }

    // ---------------------------------------------------------------- feeds

    /** 66/67: the public feed (or a group's, with groupids); keyword search; type=1 = hot. */
    static Object list(Req req) {
        String me = req.user();
        String group = req.path.endsWith("group1.htm") ? req.p("groupids", req.p("groupid")) : null;
        String keyword = req.p("keyword");
        List<Diary> rows = new ArrayList<>();
        for (Diary d : DIARIES.values()) {
            if (d.helpId != 0 || d.priv) continue;
            if (group != null && !group.equals(d.groupId)) continue;
            if (matches(d, keyword)) rows.add(d);
        }
        if (req.i("type", 0) == 1) {
            long since = System.currentTimeMillis() - 30L * 86400000L;
            List<Diary> hot = new ArrayList<>();
            for (Diary d : rows) if (d.createTime >= since && score(d) > 0) hot.add(d);
            hot.sort(Comparator.comparingInt(Diaries::score).reversed()
                    .thenComparing(Comparator.comparingInt((Diary d) -> d.id).reversed()));
            return json(Reply.pageAfter(hot, d -> String.valueOf(d.id), req.p("lastId")), me);
        }
        return json(Reply.page(rows, d -> d.id, req), me);
    }

    /** 68: one user's posts; private ones only for the author. */
    static Object mine(Req req) {
        String who = req.p("miyaid");
        String me = req.p("currentMiyaid", req.user());
        boolean self = who != null && who.equals(me);
        List<Diary> rows = new ArrayList<>();
        for (Diary d : DIARIES.values()) {
            if (d.helpId != 0 || !d.miyaid.equals(who) || (d.priv && !self)) continue;
            rows.add(d);
        }
        return json(Reply.page(rows, d -> d.id, req), me);
    }

    /** 69: one post at the top level plus "diaryObj"; {"diaryObj":null} when it is gone. */
    static Object listOne(Req req) {
        Diary d = diary(req);
        String me = req.user();
        if (d == null || (d.priv && !d.miyaid.equals(me))) return "{\"diaryObj\":null}";
        Map<String, Object> m = json(d, me);
        m.put("diaryObj", 1);
        return m;
    }

    // ---------------------------------------------------------------- writing

    /** 70: a new post; photos "u1,u2,", range 0/1, diarytype=1 + groupid shares it to a group. */
    static Object save(Req req) {
        String me = req.p("miyaid", req.user());
        Store.User u = Store.user(me);
        String content = req.p("content", "").trim();
        String photos = req.p("photos");
        if (guest(u)) return Reply.fail("游客不能发表日记，请先注册");
        if (u.disabled) return Reply.fail("你已被禁言");
        if (content.isEmpty() && photos == null) return Reply.fail("请输入内容");
        if (content.length() > 500) return Reply.fail("内容不能超过500字");
        String group = req.i("diarytype", 0) == 1 ? req.p("groupid") : null;
        if (group != null) {
            Groups.Group g = Groups.GROUPS.get(group);
            if (g == null) return Reply.fail("该群不存在或已解散");
            if (!g.members.contains(me)) return Reply.fail("你不在该群中");
        }
        post(me, content, photos, req.i("range", 0) == 1, group);
        return Reply.ok("发表成功");
    }

    /** Adds a post (also used when a new group is shared to the circle, sharemomflag=1). */
    static Diary post(String miyaid, String content, String photos, boolean priv, String groupId) {
        Diary d = new Diary();
        d.miyaid = miyaid;
        d.content = content;
        d.photos = cleanPhotos(photos);
        d.priv = priv;
        d.groupId = groupId;
        d.createTime = System.currentTimeMillis();
        synchronized (LOCK) {
            d.id = NEXT_DIARY.getAndIncrement();
            DIARIES.put(d.id, d);
        }
        if (!d.priv) mentions(d);
        return d;
    }

    /** "u1,u2," without "null" or empty entries; null when nothing is left. */
    static String cleanPhotos(String photos) {
        if (photos == null || "null".equals(photos)) return null;
        StringBuilder sb = new StringBuilder();
        for (String p : photos.split(",")) {
            if (p.isEmpty() || "null".equals(p)) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(p);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** "@nickname" in a post puts the post in that user's @-me feed. */
    private static void mentions(Diary d) {
        if (d.content == null || !d.content.contains("@")) return;
        for (Store.User u : Store.USERS.values()) {
            if (u.nickname == null || u.nickname.isEmpty() || u.miyaid.equals(d.miyaid)) continue;
            if (!d.content.contains("@" + u.nickname)) continue;
            AtMe a = new AtMe();
            a.id = NEXT_COMMENT.getAndIncrement();
            a.miyaid = u.miyaid;
            a.diaryId = d.id;
            a.from = d.miyaid;
            a.content = d.content;
            a.createTime = d.createTime;
            addAtMe(a);
        }
    }

    private static void addAtMe(AtMe a) {
        ATME.add(a);
        Accounts.bump(a.miyaid, "diary", 1);
        ChatServer.notify(a.miyaid, "remind");
    }

    /** 71: the author (or a moderator, with a reason code in type) deletes a post. */
    static Object delete(Req req) {
        String me = req.p("miyaid", req.user());
        Diary d = diary(req);
        if (d == null) return Reply.fail("该日记已删除");
        if (!d.miyaid.equals(me) && !moderator(me)) return Reply.fail("只能删除自己的日记");
        if (d.helpId != 0 && !moderator(me)) return Reply.fail("求助请在我的求助中管理");
        remove(d);
        return Reply.ok("删除成功");
    }

    static void remove(Diary d) {
        synchronized (LOCK) {
            DIARIES.remove(d.id);
            COMMENTS.values().removeIf(c -> c.diaryId == d.id);
            ATME.removeIf(a -> a.diaryId == d.id);
            FAVORITES.removeIf(f -> f.diaryId == d.id);
        }
    }

    /**
     * 72: a comment (type 1) or a help answer (type 2). On success "status" is the new comment id;
     * "0" and "2" are errors with a reason.
     */
    static Object comment(Req req) {
        String me = req.p("miyaid", req.user());
        Store.User u = Store.user(me);
        Diary d = diary(req);
        String content = req.p("content", "").trim();
        if (guest(u)) return Reply.fail("游客不能评论，请先注册");
        if (u.disabled) return Reply.fail("你已被禁言");
        if (d == null || (d.priv && !d.miyaid.equals(me))) return Reply.status("2", "该日记已删除");
        if (content.isEmpty()) return Reply.fail("请输入评论内容");
        if (content.length() > 500) return Reply.fail("评论不能超过500字");
        Comment c = new Comment();
        c.diaryId = d.id;
        c.miyaid = me;
        c.content = content;
        c.toId = req.p("toId");
        c.toNickname = c.toId == null ? null : req.p("toNickname", Groups.nickname(c.toId));
        c.createTime = System.currentTimeMillis();
        synchronized (LOCK) {
            c.id = NEXT_COMMENT.getAndIncrement();
            COMMENTS.put(c.id, c);
        }
        Set<String> targets = new LinkedHashSet<>();
        targets.add(d.miyaid);
        if (c.toId != null) targets.add(c.toId);
        targets.remove(me);
        for (String t : targets) {
            AtMe a = new AtMe();
            a.id = c.id;
            a.miyaid = t;
            a.diaryId = d.id;
            a.from = me;
            a.content = c.content;
            a.toId = c.toId;
            a.toNickname = c.toNickname;
            a.createTime = c.createTime;
            addAtMe(a);
        }
        return Reply.status(String.valueOf(c.id), "评论成功");
    }

    /** 73: the comment's author, the post's author or a moderator deletes a comment. */
    static Object deleteComment(Req req) {
        String me = req.p("miyaid", req.user());
        Integer id = intParam(req, "id");
        Comment c = id == null ? null : COMMENTS.get(id);
        if (c == null) return Reply.fail("该评论已删除");
        Diary d = DIARIES.get(c.diaryId);
        if (!c.miyaid.equals(me) && (d == null || !d.miyaid.equals(me)) && !moderator(me)) {
            return Reply.fail("只能删除自己的评论");
        }
        COMMENTS.remove(c.id);
        ATME.removeIf(a -> a.id == c.id);
        return Reply.ok("删除成功");
    }

    /** 74: a post's comments, newest first, 10 a page. */
    static Object moreComments(Req req) {
        Diary d = diary(req);
        List<Map<String, Object>> out = new ArrayList<>();
        if (d == null) return out;
        for (Comment c : Reply.page(comments(d.id), c -> c.id, req)) out.add(json(c));
        return out;
    }

    /** 75: a toggle: "1" praised now, "2" praise taken back, "0" error. */
    static Object praise(Req req) {
        String me = req.p("miyaid", req.user());
        Store.User u = Store.user(me);
        Diary d = diary(req);
        if (guest(u)) return Reply.fail("游客不能点赞，请先注册");
        if (d == null) return Reply.fail("该日记已删除");
        synchronized (d.praisers) {
            if (d.praisers.remove(me)) return Reply.status("2", "已取消赞");
            d.praisers.add(me);
        }
        return Reply.ok("已赞");
    }

    /** 76: adds the post to my favourites. */
    static Object favorite(Req req) {
        String me = req.p("miyaid", req.user());
        Diary d = diary(req);
        if (Store.user(me) == null) return Reply.fail("请先登录");
        if (d == null) return Reply.fail("该日记已删除");
        synchronized (LOCK) {
            for (Favorite f : FAVORITES) {
                if (f.miyaid.equals(me) && f.diaryId == d.id) return Reply.fail("已收藏");
            }
            Favorite f = new Favorite();
            f.id = NEXT_FAVORITE.getAndIncrement();
            f.miyaid = me;
            f.diaryId = d.id;
            FAVORITES.add(f);
        }
        return Reply.ok("收藏成功");
    }

    /** 81: my favourites as Collect rows {id, pic, type, content, desc, key}. */
    static Object favorites(Req req) {
        String me = req.p("miyaid", req.user());
        List<Favorite> mine = new ArrayList<>();
        for (Favorite f : FAVORITES) if (f.miyaid.equals(me) && DIARIES.containsKey(f.diaryId)) mine.add(f);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Favorite f : Reply.page(mine, f -> f.id, req)) {
            Diary d = DIARIES.get(f.diaryId);
            if (d == null) continue;
            String pic = d.photos != null ? d.photos.split(",")[0] : Groups.pic(d.miyaid);
            out.add(Reply.map("id", f.id, "pic", pic, "type", "diary", "content", d.content,
                    "desc", Groups.nickname(d.miyaid) + " " + time(d.createTime), "key", String.valueOf(d.id)));
        }
        return out;
    }

    /** 82: removes one of my favourites. */
    static Object deleteFavorite(Req req) {
        String me = req.p("miyaid", req.user());
        Integer id = intParam(req, "id");
        for (Favorite f : FAVORITES) {
            if (id != null && f.id == id && f.miyaid.equals(me)) {
                FAVORITES.remove(f);
                return Reply.ok("已删除");
            }
        }
        return Reply.fail("该收藏不存在");
    }

    // ---------------------------------------------------------------- @-me

    private static List<AtMe> atMeOf(String me) {
        List<AtMe> l = new ArrayList<>();
        for (AtMe a : ATME) if (a.miyaid.equals(me) && DIARIES.containsKey(a.diaryId)) l.add(a);
        return l;
    }

    /** 77: comments and replies aimed at me, and posts naming me: comment fields plus "diary". */
    static Object atMe(Req req) {
        String me = req.p("miyaid", req.user());
        List<Map<String, Object>> out = new ArrayList<>();
        for (AtMe a : Reply.page(atMeOf(me), a -> a.id, req)) {
            Diary d = DIARIES.get(a.diaryId);
            if (d == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("createTime", a.createTime);
            m.put("publishTime", time(a.createTime));
            m.put("content", a.content);
            m.put("miyaid", a.from);
            m.put("nickname", Groups.nickname(a.from));
            m.put("pic", Groups.pic(a.from));
            if (a.toId != null) m.put("toId", a.toId);
            if (a.toNickname != null) m.put("toNickname", a.toNickname);
            m.put("upComments", false);
            m.put("diary", json(d, me));
            out.add(m);
        }
        return out;
    }

    /** 78: the avatar of the latest person who commented on, replied to or named me. */
    static Object atPic(Req req) {
        List<AtMe> l = atMeOf(req.p("miyaid", req.user()));
        AtMe last = null;
        for (AtMe a : l) if (last == null || a.createTime >= last.createTime) last = a;
        return Reply.map("pic", last == null ? "null" : Groups.pic(last.from));
    }

    /** 80: the circle header background, the user's mama_bg setting. */
    static Object userBg(Req req) {
        Store.User u = Store.user(req.p("miyaid", req.user()));
        String bg = u == null ? null : u.config.get("mama_bg");
        return Reply.map("url", bg == null || bg.isEmpty() ? "null" : bg);
    }
}
