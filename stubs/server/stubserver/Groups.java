// Backend replacement (stand-in for the app's server, which can't be had): groups (api.md 3.C).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Groups and their members, the group catalogue, and the user helpers parts 2 uses. */
final class Groups {
    /** One group as the server keeps it. */
    static final class Group {
        String groupids;
        String groupname;
        String pic;
        String photos;
        String signature;
        String gtype;
        String area;
        String location;
        Double lon;
        Double lat;
        String creater;
        long ctime;
        /** Baby birth month yyyyMM of a pregnancy group, or null. */
        String birthday;
        boolean useridentity;
        int sharemom;
        /** Members in join order; the creator first. */
        final List<String> members = new CopyOnWriteArrayList<>();

        long id() {
            return Long.parseLong(groupids);
        }
    }

    static final Map<String, Group> GROUPS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(10001);
    static final Object LOCK = new Object();
    private static JsonObject data;

    private Groups() {
    }

    static synchronized JsonObject data() {
        if (data == null) data = Reply.data("groups.json").getAsJsonObject();
        return data;
    }

    static void register() {
        Server.route("/front/group/types.htm", req -> data().get("types"));
        Server.route("/front/group/types1.htm", req -> data().get("home"));
        Server.route("/front/group/list.htm", Groups::list);
        Server.route("/front/group/findbytype1.htm", req -> Reply.map("list", byType(req)));
        Server.route("/front/recommend/grouplistmore.htm", Groups::recommendMore);
        Server.route("/front/recommend/groupinoculationtype.htm", Groups::babyGroups);
        Server.route("/front/recommend/grouplist.htm", Groups::recommend);
        Server.route("/front/user/samecitygroups.htm", Groups::sameCityGroups);
        Server.route("/front/user/sameexpectedgroups.htm", Groups::sameExpectedGroups);
        Server.route("/front/group/mygroups.htm", Groups::myGroups);
        Server.route("/front/group/info.htm", Groups::info);
        Server.route("/front/group/baseinfo.htm", Groups::baseInfo);
        Server.route("/front/group/createvalidate.htm", Groups::createValidate);
        Server.route("/front/group/create.htm", Groups::create);
        Server.route("/front/group/update.htm", Groups::update);
        Server.route("/front/group/add.htm", Groups::add);
        Server.route("/front/group/quit.htm", Groups::quit);
        Server.route("/front/group/dissolve.htm", Groups::dissolve);
        Server.route("/front/group/assignment.htm", Groups::assignment);
        Reports.register();
    }

    /** The miyaids of a group's members (the chat server's group fan-out); empty for an unknown group. */
    static List<String> members(String groupid) {
        Group g = groupid == null ? null : GROUPS.get(groupid);
        return g == null ? new ArrayList<String>() : new ArrayList<>(g.members);
    }

    // ---------------------------------------------------------------- users (read from Store)

    static String nickname(String miyaid) {
        Store.User u = Store.user(miyaid);
        return u == null || u.nickname == null ? miyaid : u.nickname;
    }

    static String pic(String miyaid) {
        Store.User u = Store.user(miyaid);
        return u == null || u.pic == null ? "null" : u.pic;
    }

    /** A Users object (part 1's shape) as another user sees it. */
    static Map<String, Object> userBrief(String miyaid) {
        Store.User u = Store.user(miyaid);
        if (u == null) return Reply.map("miyaid", miyaid, "nickname", miyaid, "pic", "null");
        return Accounts.users(u, false);
    }

    /** The user's due date as epoch ms, or null (expected is epoch seconds, api.md 2). */
    static Long expectedMs(Store.User u) {
        String e = u == null ? null : u.expected;
        if (e == null) return null;
        try {
            return Long.parseLong(e.trim()) * 1000L;
        } catch (NumberFormatException ex) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(e.trim()).getTime();
            } catch (Exception ex2) {
                return null;
            }
        }
    }

    /** "怀孕12周" before the due date, "宝宝今天出生" on it, "宝宝3个月" / "宝宝5天" after it. */
    static String birthText(String expected) {
        if (expected == null) return null;
        long ms;
        try {
            ms = Long.parseLong(expected.trim()) * 1000L;
        } catch (NumberFormatException e) {
            return null;
        }
        long day = 86400000L;
        long days = Math.floorDiv(System.currentTimeMillis(), day) - Math.floorDiv(ms, day);
        if (days < 0) return "怀孕" + Math.max(1, 40 + (int) Math.floorDiv(days, 7)) + "周";
        if (days == 0) return "宝宝今天出生";
        if (days < 30) return "宝宝" + days + "天";
        if (days < 365) return "宝宝" + days / 30 + "个月";
        return "宝宝" + days / 365 + "岁" + (days % 365) / 30 + "个月";
    }

    /** The acting user's city: the city param, else the stored area. */
    static String city(Req req) {
        String c = req.p("city");
        if (c == null) {
            Store.User u = Store.user(req.user());
            c = u == null ? null : u.area;
        }
        return c == null ? null : c.replace("市", "");
    }

    // ---------------------------------------------------------------- the group shape (api.md 2)

    static String typeName(String gtypeid) {
        for (JsonElement e : data().getAsJsonArray("types")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("gtypeid").getAsString().equals(gtypeid)) return o.get("gtypename").getAsString();
        }
        return null;
    }

    static int maxMembers() {
        return data().get("maxMembers").getAsInt();
    }

    /** A Group / Grouphome / GroupUsers object as the acting user sees it. */
    static Map<String, Object> json(Group g, String me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groupids", g.groupids);
        m.put("groupname", g.groupname);
        m.put("pic", g.pic == null ? "null" : g.pic);
        m.put("photos", g.photos == null ? "null" : g.photos);
        m.put("signature", g.signature);
        m.put("gtype", g.gtype);
        m.put("gtypename", typeName(g.gtype));
        m.put("ctime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(g.ctime)));
        m.put("area", g.area);
        if (g.location != null) m.put("location", g.location);
        if (g.lon != null) m.put("lon", g.lon);
        if (g.lat != null) m.put("lat", g.lat);
        m.put("creater", g.creater);
        m.put("miyaid", g.creater);
        m.put("nickname", nickname(g.creater));
        m.put("members", String.valueOf(g.members.size()));
        m.put("totalmembers", String.valueOf(maxMembers()));
        Store.User c = Store.user(g.creater);
        if (c != null && c.expected != null) m.put("expected", c.expected);
        if (g.birthday != null) m.put("birthday", g.birthday);
        String diary = Diaries.latestInGroup(g.groupids);
        if (diary != null) m.put("diary", diary);
        m.put("status", 0);
        m.put("groupStat", "2");
        m.put("inGroup", me == null ? 0 : me.equals(g.creater) ? 1 : g.members.contains(me) ? 2 : 0);
        return m;
    }

    static List<Map<String, Object>> json(List<Group> groups, String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Group g : groups) out.add(json(g, me));
        return out;
    }

    /** All groups, newest first. */
    static List<Group> all() {
        List<Group> l = new ArrayList<>(GROUPS.values());
        l.sort(Comparator.comparingLong(Group::id).reversed());
        return l;
    }

    static Group group(Req req) {
        String id = req.p("groupids");
        if (id == null) id = req.p("groupid");
        if (id == null) id = req.p("id");
        return id == null ? null : GROUPS.get(id);
    }

    /** Pages by lastId (a groupids) over rows already in the wanted order. */
    static List<Map<String, Object>> page(List<Group> ordered, Req req) {
        return json(Reply.pageAfter(ordered, g -> g.groupids, req.p("lastId")), req.user());
    }

    private static boolean matches(Group g, String keyword) {
        return keyword == null || g.groupids.equals(keyword) || contains(g.groupname, keyword)
                || contains(g.signature, keyword) || contains(typeName(g.gtype), keyword);
    }

    private static boolean contains(String s, String part) {
        return s != null && s.contains(part);
    }

    private static boolean inCity(Group g, String city) {
        return city != null && g.area != null && (g.area.contains(city) || city.contains(g.area));
    }

    private static double distance(Group g, double lon, double lat) {
        if (g.lon == null || g.lat == null) return Double.MAX_VALUE;
        double dLat = Math.toRadians(g.lat - lat);
        double dLon = Math.toRadians(g.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(g.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 12742000.0 * Math.asin(Math.sqrt(a));
    }

    private static Double d(Req req, String name) {
        String v = req.p(name);
        if (v == null) return null;
        try {
            double x = Double.parseDouble(v);
            return x == 0 ? null : x;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Comparator<Group> byMembers() {
        return Comparator.comparingInt((Group g) -> g.members.size()).reversed()
                .thenComparing(Comparator.comparingLong(Group::id).reversed());
    }

    // ---------------------------------------------------------------- lists

    /** 49: orderBy 2 = hot (most members), 4 = nearby (distance, or same city); keyword filters. */
    static Object list(Req req) {
        String keyword = req.p("keyword");
        List<Group> rows = new ArrayList<>();
        for (Group g : all()) if (matches(g, keyword)) rows.add(g);
        int orderBy = req.i("orderBy", 0);
        if (orderBy == 2) {
            rows.sort(byMembers());
        } else if (orderBy == 4) {
            Double lon = d(req, "lon");
            Double lat = d(req, "lat");
            String city = city(req);
            List<Group> near = new ArrayList<>();
            for (Group g : rows) {
                if ((lon != null && lat != null && g.lon != null && g.lat != null) || inCity(g, city)) near.add(g);
            }
            if (lon != null && lat != null) near.sort(Comparator.comparingDouble(g -> distance(g, lon, lat)));
            rows = near;
        }
        return page(rows, req);
    }

    /** 50: one category. */
    static List<Map<String, Object>> byType(Req req) {
        String type = req.p("gtypeid", req.p("gtype"));
        List<Group> rows = new ArrayList<>();
        for (Group g : all()) if (type == null || type.equals(g.gtype)) rows.add(g);
        return page(rows, req);
    }

    /** 51: groups I have not joined, most members first. */
    static Object recommendMore(Req req) {
        return page(notJoined(req.user(), null), req);
    }

    private static List<Group> notJoined(String me, String city) {
        List<Group> rows = new ArrayList<>();
        for (Group g : all()) {
            if (me != null && g.members.contains(me)) continue;
            if (city != null && !inCity(g, city)) continue;
            rows.add(g);
        }
        rows.sort(byMembers());
        return rows;
    }

    /**
     * 52: pregnancy groups. searchtype 1 = babies born nummber months ago, 2 = due in nummber months;
     * otherwise all of them, newest first.
     */
    static Object babyGroups(Req req) {
        int type = req.i("searchtype", 0);
        int n = req.i("nummber", 0);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, type == 1 ? -n : n);
        String month = new SimpleDateFormat("yyyyMM").format(c.getTime());
        String preg = data().get("pregnancyType").getAsString();
        List<Group> rows = new ArrayList<>();
        for (Group g : all()) {
            if (!preg.equals(g.gtype)) continue;
            if ((type == 1 || type == 2) && !month.equals(g.birthday)) continue;
            rows.add(g);
        }
        return page(rows, req);
    }

    /** 53: {"commend": popular groups I am not in, "samecity": groups of my city I am not in}. */
    static Object recommend(Req req) {
        String me = req.user();
        List<Group> commend = notJoined(me, null);
        List<Group> same = notJoined(me, city(req));
        Double lon = d(req, "lon");
        Double lat = d(req, "lat");
        if (lon != null && lat != null) same.sort(Comparator.comparingDouble(g -> distance(g, lon, lat)));
        return Reply.map("commend", json(commend.subList(0, Math.min(5, commend.size())), me),
                "samecity", json(same.subList(0, Math.min(Reply.PAGE, same.size())), me));
    }

    /** 54: groups of my city, newest first. */
    static Object sameCityGroups(Req req) {
        String city = city(req);
        List<Group> rows = new ArrayList<>();
        for (Group g : all()) if (inCity(g, city)) rows.add(g);
        return page(rows, req);
    }

    /** 55: pregnancy groups whose baby month is within a month of my due date. */
    static Object sameExpectedGroups(Req req) {
        return page(sameExpected(Store.user(req.user())), req);
    }

    /**
     * The groups offered after registering or editing the profile (api.md 2 Users): commendgroup bit 2 =
     * samecity/gtype2, bit 1 = sameexpected/gtype1; up to 4 groups each that the user is not in.
     */
    static void offerTo(Store.User u, Map<String, Object> m) {
        int bits = 0;
        List<Group> city = u.area == null ? new ArrayList<>() : notJoined(u.miyaid, u.area.replace("市", ""));
        m.put("samecity", json(city.subList(0, Math.min(4, city.size())), u.miyaid));
        if (!city.isEmpty()) {
            bits |= 2;
            m.put("gtype2", Reply.map("id", 2, "name", typeName("2")));
        }
        List<Group> due = sameExpected(u);
        due.removeIf(g -> g.members.contains(u.miyaid));
        m.put("sameexpected", json(due.subList(0, Math.min(4, due.size())), u.miyaid));
        if (!due.isEmpty()) {
            bits |= 1;
            String preg = data().get("pregnancyType").getAsString();
            m.put("gtype1", Reply.map("id", Integer.parseInt(preg), "name", typeName(preg)));
        }
        m.put("commendgroup", bits);
    }

    private static List<Group> sameExpected(Store.User u) {
        Long due = expectedMs(u);
        List<Group> rows = new ArrayList<>();
        if (due != null) {
            String preg = data().get("pregnancyType").getAsString();
            SimpleDateFormat f = new SimpleDateFormat("yyyyMM");
            List<String> months = new ArrayList<>();
            for (int i = -1; i <= 1; i++) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(due);
                c.add(Calendar.MONTH, i);
                months.add(f.format(c.getTime()));
            }
            for (Group g : all()) if (preg.equals(g.gtype) && months.contains(g.birthday)) rows.add(g);
        }
        return rows;
    }

    /** 56: {"myadd": groups I joined (not mine), "myc": groups I created}. */
    static Object myGroups(Req req) {
        String me = req.p("miyaid", req.user());
        List<Group> add = new ArrayList<>();
        List<Group> mine = new ArrayList<>();
        for (Group g : all()) {
            if (me == null) break;
            if (me.equals(g.creater)) mine.add(g);
            else if (g.members.contains(me)) add.add(g);
        }
        return Reply.map("myadd", json(add, me), "myc", json(mine, me));
    }

    // ---------------------------------------------------------------- one group

    /** 57: {"group", "cuser", "groupusers", "isingroup"}. */
    static Object info(Req req) {
        Group g = group(req);
        if (g == null) return Reply.fail("该群不存在或已解散");
        String me = req.p("miyaid", req.user());
        List<Map<String, Object>> users = new ArrayList<>();
        for (String m : g.members) users.add(userBrief(m));
        return Reply.map("group", json(g, me), "cuser", userBrief(g.creater), "groupusers", users,
                "isingroup", String.valueOf(me != null && g.members.contains(me)));
    }

    /** 58: the union both consumers read: stat/chatgroup and the top-level Group keys. */
    static Object baseInfo(Req req) {
        Group g = group(req);
        String me = req.user();
        if (g == null) return Reply.map("stat", 0, "status", 0);
        Map<String, Object> m = new LinkedHashMap<>();
        boolean member = me == null || g.members.contains(me);
        m.put("stat", member ? 1 : 0);
        m.put("chatgroup", Reply.map("group_name", g.groupname, "group_id", g.groupids, "pic", g.pic));
        m.putAll(json(g, me));
        return m;
    }

    // ---------------------------------------------------------------- create / edit

    private static boolean guest(Store.User u) {
        return u == null || u.guest || (u.nickname != null && u.nickname.contains("游客"));
    }

    private static int created(String me) {
        int n = 0;
        for (Group g : GROUPS.values()) if (me.equals(g.creater)) n++;
        return n;
    }

    /** Why the user may not create a group, or null. */
    private static String cannotCreate(Store.User u) {
        if (guest(u)) return "游客不能创建群，请先注册";
        int max = data().get("maxCreated").getAsInt();
        if (created(u.miyaid) >= max) return "每人最多创建" + max + "个群";
        return null;
    }

    /** 59: "1" may create, "2" = the limit (dialog), "0" = not allowed (toast). */
    static Object createValidate(Req req) {
        Store.User u = Store.user(req.p("miyaid", req.user()));
        if (u == null) return Reply.fail("请先登录");
        String why = cannotCreate(u);
        if (why == null) return Reply.ok("可以创建");
        return guest(u) ? Reply.fail(why) : Reply.status("2", why);
    }

    /** 60: {"status":1,"group":Group} or {"status":0,"reason":...} (status read with getInt). */
    static Object create(Req req) {
        Store.User u = Store.user(req.p("miyaid", req.user()));
        String name = req.p("groupname");
        String signature = req.p("signature");
        String gtype = req.p("gtype");
        String why = u == null ? "请先登录" : cannotCreate(u);
        if (why == null && (gtype == null || typeName(gtype) == null)) why = "请选择群分类";
        if (why == null && (name == null || name.trim().length() < 2 || name.trim().length() > 20)) why = "群名称为2-20个字";
        if (why == null && (name.contains("米呀") || name.toLowerCase().contains("miya"))) why = "群名称不能包含米呀";
        if (why == null && (signature == null || signature.length() > 200)) why = "请填写群介绍";
        boolean identity = "true".equals(req.p("useridentity"));
        String birthday = req.p("birthday");
        String preg = data().get("pregnancyType").getAsString();
        if (why == null && preg.equals(gtype) && !identity && (birthday == null || !birthday.matches("\\d{6}"))) {
            why = "请设置宝宝出生日期";
        }
        synchronized (LOCK) {
            if (why == null) {
                for (Group g : GROUPS.values()) if (g.groupname.equals(name.trim())) why = "该群名称已存在";
            }
            if (why != null) return Reply.map("status", 0, "reason", why);
            Group g = new Group();
            g.groupids = String.valueOf(NEXT_ID.getAndIncrement());
            g.groupname = name.trim();
            g.signature = signature;
            g.gtype = gtype;
            g.area = req.p("area", u.area);
            g.location = req.p("location");
            g.lon = d(req, "lon");
            g.lat = d(req, "lat");
            g.creater = u.miyaid;
            g.ctime = System.currentTimeMillis();
            g.useridentity = identity;
            g.birthday = preg.equals(gtype) && !identity ? birthday : null;
            g.sharemom = req.i("sharemomflag", 0);
            setPictures(g, req.p("pic"));
            g.members.add(u.miyaid);
            GROUPS.put(g.groupids, g);
            if (g.sharemom == 1) Diaries.post(u.miyaid, "我创建了群「" + g.groupname + "」：" + g.signature, g.photos, false, g.groupids);
            return Reply.map("status", 1, "reason", "创建成功", "group", json(g, u.miyaid));
        }
    }

    /** "u1,u2,": the first picture is the avatar, all of them the photo wall. */
    private static void setPictures(Group g, String pics) {
        if (pics == null || "null".equals(pics)) return;
        StringBuilder sb = new StringBuilder();
        for (String p : pics.split(",")) {
            if (p.isEmpty() || "null".equals(p)) continue;
            if (g.pic == null) g.pic = p;
            sb.append(p).append(',');
        }
        if (sb.length() > 0) g.photos = sb.toString();
    }

    /** 61: the creator edits name, type, intro, avatar and photos. */
    static Object update(Req req) {
        Group g = group(req);
        String me = req.p("miyaid", req.user());
        if (g == null) return Reply.fail("该群不存在");
        if (!g.creater.equals(me)) return Reply.fail("只有群主可以修改群资料");
        synchronized (LOCK) {
            String name = req.p("groupname");
            if (name != null && name.trim().length() >= 2 && name.trim().length() <= 20) g.groupname = name.trim();
            if (req.p("signature") != null) g.signature = req.p("signature");
            if (req.p("gtype") != null && typeName(req.p("gtype")) != null) g.gtype = req.p("gtype");
            String photos = req.p("photos");
            if ("null".equals(photos)) g.photos = null;
            else if (photos != null) g.photos = photos;
            String pic = req.p("pic");
            if (pic != null && !"null".equals(pic)) g.pic = pic.endsWith(",") ? pic.substring(0, pic.indexOf(',')) : pic;
            if (req.p("area") != null) g.area = req.p("area");
        }
        return Reply.ok("修改成功");
    }

    // ---------------------------------------------------------------- membership

    /** 62: "1" joined, "0" = reason toast. */
    static Object add(Req req) {
        Group g = group(req);
        String me = req.p("miyaid", req.user());
        if (Store.user(me) == null) return Reply.fail("请先登录");
        if (g == null) return Reply.fail("该群不存在或已解散");
        synchronized (LOCK) {
            if (g.members.contains(me)) return Reply.fail("你已经在该群中");
            if (g.members.size() >= maxMembers()) return Reply.fail("该群人数已满");
            g.members.add(me);
        }
        return Reply.ok("加入成功");
    }

    /** 63: "1" left, "-1" the creator can't quit. */
    static Object quit(Req req) {
        Group g = group(req);
        String me = req.p("miyaid", req.user());
        if (g == null) return Reply.fail("该群不存在或已解散");
        if (g.creater.equals(me)) return Reply.status("-1", "群主不能退出群，可以解散或转让");
        if (!g.members.remove(me)) return Reply.fail("你不在该群中");
        return Reply.ok("已退出该群");
    }

    /** 64: the acting user (the creator) dissolves; {"status":int}. */
    static Object dissolve(Req req) {
        Group g = group(req);
        String me = req.user();
        if (g == null) return Reply.map("status", 0, "reason", "该群不存在或已解散");
        if (!g.creater.equals(me)) return Reply.map("status", 0, "reason", "只有群主可以解散群");
        GROUPS.remove(g.groupids);
        g.members.clear();
        return Reply.map("status", 1, "reason", "群已解散");
    }

    /** 65: the creator hands the group to another member. */
    static Object assignment(Req req) {
        Group g = group(req);
        String me = req.p("miyaid", req.user());
        String to = req.p("toid");
        if (g == null) return Reply.fail("该群不存在或已解散");
        if (!g.creater.equals(me)) return Reply.fail("只有群主可以转让群");
        if (to == null || !g.members.contains(to) || to.equals(me)) return Reply.fail("请选择群内的其他成员");
        synchronized (LOCK) {
            g.creater = to;
            g.members.remove(to);
            g.members.add(0, to);
        }
        return Reply.ok("已将群转让给" + nickname(to));
    }
}
