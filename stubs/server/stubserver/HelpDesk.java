// Backend replacement (stand-in for the app's server, which can't be had): help questions (api.md 3.E).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Questions to other mothers; each is backed by a diary post whose comments are the answers. */
final class HelpDesk {
    /** One question. */
    static final class Help {
        int id;
        int diaryid;
        String miyaid;
        String type;
        String question;
        String pic;
        /** The baby's birthday as sent (date text), or null. */
        String birthday;
        boolean pub;
        long createTime;
        final List<String> helpers = new ArrayList<>();
    }

    static final Map<Integer, Help> HELPS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private HelpDesk() {
    }

    static void register() {
        Server.route("/front/user/helptypes.htm", req -> Groups.data().get("helptypes"));
        Server.route("/front/user/findhelp1.htm", HelpDesk::ask);
        Server.route("/front/user/findhelplist.htm", HelpDesk::list);
        Server.route("/front/user/findhelpmylist.htm", HelpDesk::myList);
        Server.route("/front/user/findhelpone.htm", HelpDesk::one);
        Server.route("/front/user/findhelpstatus.htm", HelpDesk::status);
    }

    /** The miyaids who answered (commented on the backing post), first answer first. */
    static List<String> answerers(Help h) {
        Set<String> s = new LinkedHashSet<>();
        for (Diaries.Comment c : Diaries.comments(h.diaryid)) if (!c.miyaid.equals(h.miyaid)) s.add(c.miyaid);
        return new ArrayList<>(s);
    }

    /** "宝宝3个月" from a baby birthday "yyyy-MM-dd" (or yyyyMM / yyyy年MM月dd日), else from the asker's due date. */
    static String birthText(Help h) {
        if (h.birthday != null) {
            String digits = h.birthday.replaceAll("[^0-9]", "");
            String fmt = digits.length() >= 8 ? "yyyyMMdd" : digits.length() == 6 ? "yyyyMM" : null;
            if (fmt != null) {
                try {
                    long ms = new SimpleDateFormat(fmt).parse(digits.substring(0, fmt.length())).getTime();
                    return Groups.birthText(String.valueOf(ms / 1000L));
                } catch (Exception e) {
                    // fall back to the due date
                }
            }
        }
        Store.User u = Store.user(h.miyaid);
        return u == null ? null : Groups.birthText(u.expected);
    }

    /** A Helps object. */
    static Map<String, Object> json(Help h) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", h.id);
        m.put("diaryid", h.diaryid);
        m.put("miyaid", h.miyaid);
        m.put("nickname", Groups.nickname(h.miyaid));
        m.put("userpic", Groups.pic(h.miyaid));
        String birth = birthText(h);
        if (birth != null) m.put("birth", birth);
        if (h.birthday != null) m.put("birthday", h.birthday);
        m.put("type", h.type);
        m.put("question", h.question);
        m.put("pic", h.pic == null ? "" : h.pic);
        m.put("publicFlag", h.pub ? "QP_PUBLIC" : "QP_PRIVATE");
        List<String> answered = answerers(h);
        m.put("flag", answered.isEmpty() ? 0 : 1);
        m.put("createTime", Diaries.time(h.createTime));
        List<Map<String, Object>> users = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (String a : answered) {
            users.add(Groups.userBrief(a));
            if (names.length() > 0) names.append(", ");
            names.append(Groups.nickname(a));
        }
        m.put("helpusers", users);
        m.put("helpUsersStr", names.toString());
        m.put("helpUsersStrEnd", answered.isEmpty() ? "" : " 等" + answered.size() + "位妈妈帮助了她");
        return m;
    }

    private static List<Map<String, Object>> json(List<Help> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Help h : rows) out.add(json(h));
        return out;
    }

    /** Up to N helpers: registered users other than the asker, those who answered most first, then the newest. */
    private static List<String> chooseHelpers(String asker) {
        Map<String, Integer> answers = new LinkedHashMap<>();
        for (Help h : HELPS.values()) for (String a : answerers(h)) answers.merge(a, 1, Integer::sum);
        List<Store.User> users = new ArrayList<>();
        for (Store.User u : Store.USERS.values()) {
            if (u.miyaid.equals(asker) || u.disabled || Diaries.guest(u) || u.miyaid.equals("0002")) continue;
            users.add(u);
        }
        users.sort(Comparator.comparingInt((Store.User u) -> answers.getOrDefault(u.miyaid, 0)).reversed()
                .thenComparing(Comparator.comparingLong((Store.User u) -> u.registrationtime).reversed()));
        int n = Groups.data().get("helpersPerQuestion").getAsInt();
        List<String> out = new ArrayList<>();
        for (Store.User u : users.subList(0, Math.min(n, users.size()))) out.add(u.miyaid);
        return out;
    }

    /** 84: asks; answers StatusBean with the chosen helpers in "users" and sends them the question by chat. */
    static Object ask(Req req) {
        String me = req.p("miyaid", req.user());
        Store.User u = Store.user(me);
        String question = req.p("question", "").trim();
        String type = req.p("type");
        JsonObject types = Groups.data().getAsJsonObject("helptypes");
        if (Diaries.guest(u)) return Reply.fail("游客不能求助，请先注册");
        if (question.isEmpty()) return Reply.fail("请输入问题");
        if (question.length() > 500) return Reply.fail("问题不能超过500字");
        if (type == null || !types.has(type)) return Reply.fail("请选择问题分类");
        Help h = new Help();
        h.miyaid = me;
        h.type = type;
        h.question = question;
        h.pic = Diaries.cleanPhotos(req.p("pic"));
        h.birthday = req.p("birth");
        h.pub = req.i("publicflag", 0) == 0;
        h.createTime = System.currentTimeMillis();
        Diaries.Diary d = new Diaries.Diary();
        d.miyaid = me;
        d.content = question;
        d.photos = h.pic;
        d.createTime = h.createTime;
        synchronized (Diaries.LOCK) {
            h.id = NEXT_ID.getAndIncrement();
            d.id = Diaries.newDiaryId();
            d.helpId = h.id;
            h.diaryid = d.id;
            Diaries.DIARIES.put(d.id, d);
        }
        h.helpers.addAll(chooseHelpers(me));
        HELPS.put(h.id, h);
        for (String to : h.helpers) {
            ChatServer.send(me, to, question, 1);
            if (h.pic != null) for (String p : h.pic.split(",")) ChatServer.send(me, to, p, 3);
        }
        Map<String, Object> r = Reply.ok(h.helpers.isEmpty() ? "已发布，暂时没有可以帮助的妈妈" : "求助已发送");
        r.put("users", h.helpers);
        return r;
    }

    /** 85: public questions, newest first; keyword searches the question text and type name. */
    static Object list(Req req) {
        String keyword = req.p("keyword");
        JsonObject types = Groups.data().getAsJsonObject("helptypes");
        List<Help> rows = new ArrayList<>();
        for (Help h : HELPS.values()) {
            if (!h.pub) continue;
            JsonElement tn = types.get(h.type);
            if (keyword == null || h.question.contains(keyword) || (tn != null && tn.getAsString().contains(keyword))) {
                rows.add(h);
            }
        }
        return json(Reply.page(rows, h -> h.id, req));
    }

    /** 86: my questions. */
    static Object myList(Req req) {
        String me = req.p("miyaid", req.user());
        List<Help> rows = new ArrayList<>();
        for (Help h : HELPS.values()) if (h.miyaid.equals(me)) rows.add(h);
        return json(Reply.page(rows, h -> h.id, req));
    }

    /** 87: one question plus "questionObj"; {"questionObj":null} when it is gone or hidden from me. */
    static Object one(Req req) {
        Integer id = Diaries.intParam(req, "questid");
        if (id == null) id = Diaries.intParam(req, "id");
        Help h = id == null ? null : HELPS.get(id);
        String me = req.user();
        if (h == null || !Diaries.DIARIES.containsKey(h.diaryid)
                || (!h.pub && !h.miyaid.equals(me) && !h.helpers.contains(me))) {
            return "{\"questionObj\":null}";
        }
        Map<String, Object> m = json(h);
        m.put("questionObj", 1);
        return m;
    }

    /** 88: the asker makes a question private (status 0) or public (status 1). */
    static Object status(Req req) {
        String me = req.p("miyaid", req.user());
        Integer id = Diaries.intParam(req, "questionid");
        Help h = id == null ? null : HELPS.get(id);
        if (h == null) return Reply.fail("该求助已删除");
        if (!h.miyaid.equals(me)) return Reply.fail("只能修改自己的求助");
        String s = req.p("status");
        if (!"0".equals(s) && !"1".equals(s)) return Reply.fail("参数错误");
        h.pub = "1".equals(s);
        return Reply.ok(h.pub ? "已公开到问题推荐" : "已在问题推荐中隐藏");
    }
}
