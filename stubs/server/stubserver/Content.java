// Backend replacement (stand-in for the app's server, which can't be had): knowledge of the day, the daily quiz, events.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * api.md 3.H and the events of 3.A 18/19: the knowledge card and the quiz of a day, reckoned from the user's
 * due date (data/knowledge.json, data/quiz.json); the daily digest, activities and ads (data/events.json),
 * dated from the day the server starts, each with a page under /front/event/.
 */
final class Content {
    private static final String BASE = "http://web.example/";
    private static final long DAY = 24L * 3600 * 1000;

    private static final class Event {
        int id;
        String type;
        String title;
        String desc;
        String content;
        long time;
        long start;
        long end;
    }

    private static JsonObject knowledge;
    private static JsonObject quiz;
    private static final List<Event> EVENTS = new ArrayList<>();
    /** miyaid (or device) -> id of the newest event notify.htm has handed out. */
    private static final Map<String, Integer> SEEN = new ConcurrentHashMap<>();
    /** "miyaid/ad id" of the ad notices the chat server has sent. */
    private static final Set<String> ADS_SENT = ConcurrentHashMap.newKeySet();

    /** miyaid -> notices for that user alone (title upgrades), handed out once by notify.htm. */
    private static final Map<String, List<Event>> PERSONAL = new ConcurrentHashMap<>();
    private static int nextPersonal = 100000;

    private Content() {
    }

    /** Queues a notice for one user and tells the online client to fetch it (socket notify/miya). */
    static void tell(String miyaid, String type, String title, String desc) {
        Event e = new Event();
        e.type = type;
        e.title = title;
        e.desc = desc;
        e.content = desc;
        e.time = System.currentTimeMillis();
        synchronized (PERSONAL) {
            e.id = nextPersonal++;
            PERSONAL.computeIfAbsent(miyaid, k -> new ArrayList<>()).add(e);
        }
        ChatServer.notify(miyaid, "miya");
    }

    static void register() {
        knowledge = Reply.data("knowledge.json").getAsJsonObject();
        quiz = Reply.data("quiz.json").getAsJsonObject();
        loadEvents(Reply.data("events.json").getAsJsonObject());
        Server.route("/front/knowledge/pregnancy2.htm", Content::pregnancy);
        Server.route("/front/knowledge/jinjie2.htm", Content::jinjie);
        Server.route("/front/user/notifies.htm", Content::notifies);
        if (Server.handler("/front/user/notify.htm") == null) Server.route("/front/user/notify.htm", Content::notifyNew);
        Server.routePrefix("/front/event/", Content::eventPage);
    }

    // ---------------------------------------------------------------- knowledge and quiz

    /**
     * The day shown: the pregnancy day (1-280; 281 on = the baby's days) of today plus step, from the due
     * date as the client reckons it (JinJieView); null when the user has no due date.
     */
    private static Integer day(Store.User u, int step) {
        if (u == null || u.expected == null) return null;
        try {
            long left = Long.parseLong(u.expected.trim()) * 1000L - System.currentTimeMillis();
            int days = (int) (left / DAY);
            return (days > 0 ? 280 - days - 1 : 280 - days) + step;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String weekText(int day) {
        if (day < 8) return "孕1周" + Math.max(day, 0) + "天";
        return day % 7 == 0 ? "孕" + day / 7 + "周7天" : "孕" + (day / 7 + 1) + "周" + day % 7 + "天";
    }

    /** The navigation keys the knowledge card and the quiz share. */
    private static Map<String, Object> nav(Integer day, int step) {
        String today = step == 0 ? "今天" : LocalDate.now().plusDays(step).getMonthValue() + "月"
                + LocalDate.now().plusDays(step).getDayOfMonth() + "日";
        return Reply.map("pretext", "前一天", "nexttext", "后一天", "today", today,
                "pre", day != null && day > 1, "next", day != null && day < 280 + 365);
    }

    /** 108: {title, pic, notify, content, today, birth, pretext, pre, nexttext, next}. */
    private static Object pregnancy(Req r) {
        int step = r.i("step", 0);
        Integer day = day(Store.user(r.p("miyaid", r.user())), step);
        JsonObject card;
        String title;
        String birth;
        String pic;
        if (day == null) {
            card = knowledge.getAsJsonObject("prepare");
            title = "备孕中";
            birth = "备孕中";
            pic = "prepare";
        } else if (day <= 280) {
            card = pick(knowledge.getAsJsonArray("pregnancy"), Math.max(day, 1));
            title = weekText(day);
            birth = "距离预产期还有" + (280 - day) + "天";
            pic = "w" + Math.max(1, (day + 6) / 7);
        } else {
            card = pick(knowledge.getAsJsonArray("baby"), day - 280);
            title = "宝宝" + (day - 280) + "天";
            birth = "宝宝出生第" + (day - 280) + "天";
            pic = "baby" + Math.min(12, (day - 280 + 29) / 30);
        }
        Map<String, Object> m = Reply.map("title", title, "pic", BASE + "images/knowledge/" + pic + ".png",
                "notify", card.get("notify").getAsString(),
                "content", card.get("head").getAsString() + "\\n" + card.get("content").getAsString(), "birth", birth);
        m.putAll(nav(day, step));
        return m;
    }

    /** The entry whose from..to holds n, else the last one. */
    private static JsonObject pick(JsonArray entries, int n) {
        JsonObject last = null;
        for (JsonElement e : entries) {
            last = e.getAsJsonObject();
            if (n >= last.get("from").getAsInt() && n <= last.get("to").getAsInt()) return last;
        }
        return last;
    }

    /** 109: {pretext, nexttext, today, pre, next, questions:[{advanced, answer, canswer, analysis}]}. */
    private static Object jinjie(Req r) {
        int step = r.i("step", 0);
        String me = r.p("miyaid", r.user());
        Integer day = day(Store.user(me), step);
        int week = day == null ? 0 : day > 280 ? 41 : Math.max(1, (day + 6) / 7);
        List<JsonObject> pool = new ArrayList<>();
        for (JsonElement e : quiz.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            if (week >= q.get("from").getAsInt() && week <= q.get("to").getAsInt()) pool.add(q);
        }
        List<Map<String, Object>> questions = new ArrayList<>();
        int n = Math.min(pool.size(), quiz.get("perDay").getAsInt());
        int first = pool.isEmpty() ? 0 : Math.floorMod(day == null ? (int) LocalDate.now().plusDays(step).toEpochDay() : day, pool.size());
        for (int i = 0; i < n; i++) {
            JsonObject q = pool.get((first + i) % pool.size());
            questions.add(Reply.map("advanced", q.get("advanced").getAsString(), "answer", q.get("answer").getAsString(),
                    "canswer", q.get("canswer").getAsString(), "analysis", q.get("analysis").getAsString()));
        }
        if (step == 0 && !questions.isEmpty() && me != null) Coins.award(me, "jinjie");
        Map<String, Object> m = nav(day, step);
        if (day == null) {
            m.put("pre", false);
            m.put("next", false);
        }
        m.put("questions", questions);
        return m;
    }

    // ---------------------------------------------------------------- events

    private static void loadEvents(JsonObject data) {
        LocalDate today = LocalDate.now();
        ZoneId zone = ZoneId.systemDefault();
        List<Event> all = new ArrayList<>();
        JsonArray daily = data.getAsJsonArray("daily");
        for (int i = 0; i < daily.size(); i++) {
            Event e = event(daily.get(i).getAsJsonObject(), "daily");
            e.time = today.minusDays(i).atStartOfDay(zone).toInstant().toEpochMilli();
            all.add(e);
        }
        for (JsonElement j : data.getAsJsonArray("active")) {
            Event e = event(j.getAsJsonObject(), "active");
            e.start = today.plusDays(j.getAsJsonObject().get("start").getAsInt()).atStartOfDay(zone).toInstant().toEpochMilli();
            e.end = today.plusDays(j.getAsJsonObject().get("end").getAsInt() + 1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
            // announced three days before it starts, and not later than today
            e.time = Math.min(e.start - 3 * DAY, today.atStartOfDay(zone).toInstant().toEpochMilli());
            all.add(e);
        }
        for (JsonElement j : data.getAsJsonArray("ad")) {
            Event e = event(j.getAsJsonObject(), "ad");
            e.time = today.atStartOfDay(zone).toInstant().toEpochMilli();
            all.add(e);
        }
        all.sort((a, b) -> Long.compare(a.time, b.time));
        for (int i = 0; i < all.size(); i++) all.get(i).id = i + 1;
        EVENTS.addAll(all);
    }

    private static Event event(JsonObject o, String type) {
        Event e = new Event();
        e.type = type;
        e.title = o.get("title").getAsString();
        e.desc = o.get("desc").getAsString();
        e.content = o.get("content").getAsString();
        return e;
    }

    /** The MiyaEvent keys. */
    private static Map<String, Object> row(Event e) {
        Map<String, Object> m = Reply.map("id", e.id, "type", e.type, "title", e.title, "desc", e.desc,
                "content", e.content, "pic", BASE + "images/event/" + e.id + ".png",
                "pic1", BASE + "images/event/" + e.id + "_1.png", "url", BASE + "front/event/" + e.id + ".html",
                "time", String.valueOf(e.time));
        if ("active".equals(e.type)) {
            long now = System.currentTimeMillis();
            m.put("state", now < e.start ? 1 : now <= e.end ? 2 : 3);
            m.put("activityTime", date(e.start) + "-" + date(e.end));
        }
        return m;
    }

    private static String date(long ms) {
        LocalDate d = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
        return d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
    }

    /** Published events of a type (all non-ad ones for null) whose texts hold key (any for null). */
    private static List<Event> published(String type, String key) {
        long now = System.currentTimeMillis();
        List<Event> out = new ArrayList<>();
        for (Event e : EVENTS) {
            if (e.time > now || (type == null ? "ad".equals(e.type) : !type.equals(e.type))) continue;
            if (key != null && !(e.title + e.desc + e.content).contains(key)) continue;
            out.add(e);
        }
        return out;
    }

    /** The socket ad frames ({"#":"ad", title, url}) not yet sent to the user; each is sent once. */
    static List<Map<String, Object>> adsToSend(String miyaid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Event e : published("ad", null)) {
            if (ADS_SENT.add(miyaid + "/" + e.id)) out.add(Reply.map("#", "ad", "title", e.title, "url", row(e).get("url")));
        }
        return out;
    }

    /** 19: daily = [{day, dataList}], active = [MiyaEvent], 10 events a page below lastId; ad or no type = {"data":[ads]}. */
    private static Object notifies(Req r) {
        String type = r.p("type");
        if (type == null || "ad".equals(type)) {
            List<Map<String, Object>> ads = new ArrayList<>();
            for (Event e : published("ad", r.p("key"))) ads.add(row(e));
            return Reply.map("data", ads);
        }
        List<Event> page = Reply.page(published(type, r.p("key")), e -> e.id, r);
        if (!"daily".equals(type)) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Event e : page) out.add(row(e));
            return out;
        }
        Map<String, List<Map<String, Object>>> days = new LinkedHashMap<>();
        for (Event e : page) {
            String day = Instant.ofEpochMilli(e.time).atZone(ZoneId.systemDefault()).toLocalDate().toString();
            days.computeIfAbsent(day, k -> new ArrayList<>()).add(row(e));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> d : days.entrySet()) {
            out.add(Reply.map("day", d.getKey(), "dataList", d.getValue()));
        }
        return out;
    }

    /** 18: the events published since this user was last told (the first time: those of the last day). */
    private static Object notifyNew(Req r) {
        String who = r.p("miyaid", r.user()) != null ? r.p("miyaid", r.user()) : r.p("deviceId", "");
        List<Event> all = published(null, null);
        all.removeIf(e -> "ad".equals(e.type));
        int seen = SEEN.computeIfAbsent(who, k -> {
            int last = 0;
            for (Event e : all) {
                if (e.time < System.currentTimeMillis() - DAY) last = Math.max(last, e.id);
            }
            return last;
        });
        List<Map<String, Object>> out = new ArrayList<>();
        int newest = seen;
        for (Event e : all) {
            if (e.id > seen) {
                out.add(row(e));
                newest = Math.max(newest, e.id);
            }
        }
        SEEN.put(who, newest);
        synchronized (PERSONAL) {
            List<Event> mine = PERSONAL.remove(who);
            if (mine != null) for (Event e : mine) out.add(row(e));
        }
        return out;
    }

    /** The page an event's url opens. */
    private static Object eventPage(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1).replace(".html", "");
        for (Event e : EVENTS) {
            if (String.valueOf(e.id).equals(name) && e.time <= System.currentTimeMillis()) {
                Map<String, Object> m = row(e);
                r.type = "text/html; charset=utf-8";
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(e.title) + "</title></head><body>"
                        + "<h3>" + html(e.title) + "</h3><p>" + html(e.desc) + "</p>"
                        + (m.containsKey("activityTime") ? "<p>" + m.get("activityTime") + "</p>" : "")
                        + "<p>" + html(e.content) + "</p></body></html>";
            }
        }
        return null;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
