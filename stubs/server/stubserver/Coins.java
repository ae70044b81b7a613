// Backend replacement (stand-in for the app's server, which can't be had): coins, tasks, sign-in, levels, titles.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * api.md 3.F: the coin balance (Store.User.gold), the task list with today's progress, the daily sign-in
 * and its calendar, the coins in and out (golddetail.htm), the level (from all coins ever earned) and the
 * titles. Tasks done elsewhere (posts, comments, profile, invites, the game page) are credited by wrapping
 * those routes after they are registered.
 */
final class Coins {
    private static JsonObject data;
    /** miyaid -> signed days. */
    private static final Map<String, Set<LocalDate>> SIGNS = new ConcurrentHashMap<>();
    /** miyaid -> coins earned in all (sumGold). */
    private static final Map<String, Integer> EARNED = new ConcurrentHashMap<>();
    /** miyaid -> the coins in and out, oldest first: {id, name, time, value}. */
    private static final Map<String, List<Map<String, Object>>> LEDGER = new ConcurrentHashMap<>();
    private static int nextEntry = 1;
    /** miyaid -> "task key" or "task key|yyyy-MM-dd" -> times done. */
    private static final Map<String, Map<String, Integer>> DONE = new ConcurrentHashMap<>();

    private Coins() {
    }

    static void register() {
        data = Reply.data("coins.json").getAsJsonObject();
        Server.route("/front/user/gold.htm", Coins::gold);
        Server.route("/front/user/getgold.htm", Coins::tasks);
        Server.route("/front/user/sign.htm", Coins::sign);
        Server.route("/front/user/signdate.htm", Coins::signDates);
        Server.route("/front/user/titles.htm", Coins::titles);
        Server.route("/front/user/level/info.htm", Coins::levelInfo);
        Server.route("/front/user/golddetail.htm", Coins::ledger);
        Server.route("/front/user/share.htm", Coins::share);
        // tasks done through the other parts' routes
        creditOn("/front/diary/save.htm", "post", false);
        creditOn("/front/diary/comment.htm", "comment", false);
        creditOn("/front/user/update1.htm", "info", false);
        creditOn("/front/qrcode/invite.htm", "yaoqing", true);
        creditOn("/front/user/save1.htm", "yaoqing", true);
        creditOn("/game/gsxs/index.html", "game.gsxs", false);
    }

    // ---------------------------------------------------------------- for the other parts

    /** Credits one doing of a task (coins.json) to the user, within its limit; answers the coins given. */
    static synchronized int award(String miyaid, String key) {
        Store.User u = Store.user(miyaid);
        JsonObject t = task(key);
        if (u == null || t == null) return 0;
        boolean once = t.has("once") && t.get("once").getAsBoolean();
        String slot = once ? key : key + "|" + LocalDate.now();
        Map<String, Integer> done = DONE.computeIfAbsent(miyaid, k -> new ConcurrentHashMap<>());
        int n = done.getOrDefault(slot, 0);
        if (n >= t.get("max").getAsInt()) return 0;
        done.put(slot, n + 1);
        int value = t.get("value").getAsInt();
        earn(u, value, t.get("desc").getAsString());
        return value;
    }

    /** Adds earned coins to the balance and to the sum the level is reckoned from. */
    static synchronized void earn(Store.User u, int coins, String why) {
        if (coins <= 0) return;
        u.gold += coins;
        int before = u.level;
        u.level = level(EARNED.merge(u.miyaid, coins, Integer::sum));
        if (u.level > before) {
            Content.tell(u.miyaid, "title", "头衔升级", "恭喜你获得热心达人" + u.level + "级称号：" + levelRow(u.level).get("name").getAsString());
        }
        record(u, why, coins);
        ChatServer.notify(u.miyaid, "gold");
    }

    /** Takes coins from the balance; false (nothing taken) when it is short. */
    static synchronized boolean spend(Store.User u, int coins, String why) {
        if (u.gold < coins) return false;
        u.gold -= coins;
        record(u, why, -coins);
        return true;
    }

    private static void record(Store.User u, String why, int value) {
        LEDGER.computeIfAbsent(u.miyaid, k -> new ArrayList<>()).add(Reply.map("id", nextEntry++, "name", why,
                "time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "value", value));
    }

    // ---------------------------------------------------------------- routes

    /** 89: {"gold":balance}. */
    private static Object gold(Req r) {
        Store.User u = Store.user(r.p("miyaid", r.user()));
        return u == null ? Reply.fail("用户不存在") : Reply.map("gold", u.gold);
    }

    /** 90: [MiTask] with today's progress (value = coins each time, done/max). */
    private static Object tasks(Req r) {
        String me = r.p("miyaid", r.user());
        Map<String, Integer> done = me == null ? null : DONE.get(me);
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            String key = t.get("key").getAsString();
            boolean once = t.has("once") && t.get("once").getAsBoolean();
            int n = done == null ? 0 : done.getOrDefault(once ? key : key + "|" + LocalDate.now(), 0);
            out.add(Reply.map("key", key, "desc", t.get("desc").getAsString(), "value", t.get("value").getAsInt(),
                    "max", t.get("max").getAsInt(), "done", n));
        }
        return out;
    }

    /** 91: signs today in ("1", coins credited) or "2" when today is already signed. */
    private static synchronized Object sign(Req r) {
        Store.User u = Store.user(r.user());
        if (u == null) return Reply.fail("用户不存在");
        LocalDate today = LocalDate.now();
        Set<LocalDate> days = SIGNS.computeIfAbsent(u.miyaid, k -> new TreeSet<>());
        if (!days.add(today)) return Reply.status("2", "今天已经签到过了");
        u.signDay = today.toString();
        int coins = award(u.miyaid, "user.sign");
        JsonElement bonus = data.getAsJsonObject("streakBonus").get(String.valueOf(streak(days)));
        if (bonus != null) {
            earn(u, bonus.getAsInt(), "连续签到" + streak(days) + "天奖励");
            coins += bonus.getAsInt();
        }
        Map<String, Object> m = Reply.ok("签到成功，获得" + coins + "米");
        m.put("gold", coins);
        return m;
    }

    /** A share made through the share sheet: credits the "share" task (within its daily limit). */
    private static Object share(Req r) {
        Store.User u = Store.user(r.user());
        if (u == null) return Reply.fail("用户不存在");
        int coins = award(u.miyaid, "share");
        return Reply.ok(coins > 0 ? "分享成功，获得" + coins + "米" : "分享成功");
    }

    /** The coins in and out (MiDetailView): [{id, name, time, value}] newest first, 10 a page below lastId. */
    private static synchronized Object ledger(Req r) {
        List<Map<String, Object>> rows = LEDGER.get(r.p("miyaid", r.user()));
        return rows == null ? new ArrayList<>() : Reply.page(rows, m -> (Integer) m.get("id"), r);
    }

    /** 92: {"days":[epoch ms at noon of each signed day], "total": the streak}. */
    private static Object signDates(Req r) {
        String me = r.user();
        Set<LocalDate> days = me == null ? null : SIGNS.get(me);
        List<Long> ms = new ArrayList<>();
        int total = 0;
        if (days != null) {
            synchronized (Coins.class) {
                for (LocalDate d : days) {
                    ms.add(d.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                }
                total = streak(days);
            }
        }
        return Reply.map("days", ms, "total", total);
    }

    /** 93: [{"level","type","name"}], the level title first (type names images/title/<type>_b.png). */
    private static Object titles(Req r) {
        Store.User u = Store.user(r.p("miyaid", r.user()));
        int level = u == null ? 1 : level(EARNED.getOrDefault(u.miyaid, 0));
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(Reply.map("level", level, "type", String.valueOf(level), "name", levelRow(level).get("name").getAsString()));
        return out;
    }

    /** 30: {"level","sumGold","nextGold","nextGoldPoor"}. */
    private static Object levelInfo(Req r) {
        Store.User u = Store.user(r.p("miyaid", r.user()));
        if (u == null) return Reply.fail("用户不存在");
        int sum = EARNED.getOrDefault(u.miyaid, 0);
        int level = level(sum);
        JsonObject next = levelRow(level + 1);
        int nextGold = next == null ? sum : next.get("gold").getAsInt();
        return Reply.map("level", level, "sumGold", sum, "nextGold", nextGold, "nextGoldPoor", Math.max(0, nextGold - sum));
    }

    // ---------------------------------------------------------------- helpers

    /** Credits a task to the acting user (or, for invites, to the inviter) when the wrapped route succeeds. */
    private static void creditOn(String path, String key, boolean toInviter) {
        Handler h = Server.handler(path);
        if (h == null) return;
        Server.route(path, r -> {
            Object out = h.handle(r);
            if (out == null || !succeeded(path, out)) return out;
            Store.User u = Store.user(r.user());
            JsonElement e = Reply.GSON.toJsonTree(out);
            if (u == null && e.isJsonObject() && e.getAsJsonObject().get("user") instanceof JsonObject) {
                JsonElement id = e.getAsJsonObject().getAsJsonObject("user").get("miyaid");
                if (id != null && !id.isJsonNull()) u = Store.user(id.getAsString());
            }
            if (u == null) return out;
            if (toInviter) {
                if (u.fromid != null && inviteCredited.add(u.miyaid)) award(u.fromid, key);
            } else if (!"info".equals(key) || complete(u)) {
                award(u.miyaid, key);
            }
            return out;
        });
    }

    /** Invitees whose inviter has had the invite credited. */
    private static final Set<String> inviteCredited = ConcurrentHashMap.newKeySet();

    private static boolean succeeded(String path, Object out) {
        if (out instanceof String || out instanceof byte[]) return true;
        JsonElement e = Reply.GSON.toJsonTree(out);
        if (!e.isJsonObject()) return true;
        JsonObject o = e.getAsJsonObject();
        if (o.has("user")) return true;
        JsonElement s = o.get("status");
        if (s == null || s.isJsonNull()) return false;
        String st = s.getAsString();
        // qrcode/invite.htm answers "0" on success (api.md 3.A 24)
        if (path.endsWith("/qrcode/invite.htm")) return "0".equals(st);
        return !"0".equals(st) && !"2".equals(st) && !st.startsWith("-");
    }

    /** The profile counts as complete with a nickname, an avatar, an area and a due date or birthday. */
    private static boolean complete(Store.User u) {
        return u.nickname != null && u.pic != null && !"null".equals(u.pic) && u.area != null
                && (u.expected != null || u.birthday != null);
    }

    private static JsonObject task(String key) {
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            if (key.equals(e.getAsJsonObject().get("key").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The level of a sum of earned coins. */
    static int level(int sum) {
        int level = 1;
        for (JsonElement e : data.getAsJsonArray("levels")) {
            JsonObject l = e.getAsJsonObject();
            if (sum >= l.get("gold").getAsInt()) level = Math.max(level, l.get("level").getAsInt());
        }
        return level;
    }

    private static JsonObject levelRow(int level) {
        for (JsonElement e : data.getAsJsonArray("levels")) {
            if (e.getAsJsonObject().get("level").getAsInt() == level) return e.getAsJsonObject();
        }
        return null;
    }

    /** Consecutive signed days up to today (or up to yesterday while today is not signed yet). */
    private static int streak(Set<LocalDate> days) {
        LocalDate d = LocalDate.now();
        if (!days.contains(d)) d = d.minusDays(1);
        int n = 0;
        while (days.contains(d)) {
            n++;
            d = d.minusDays(1);
        }
        return n;
    }
}
