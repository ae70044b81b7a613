// Backend replacement (stand-in for the app's server, which can't be had): accounts, sessions, profile, settings.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Register, login, guest and third-party login, sessions, profile, settings, red points and the misc account pages (api.md 3.A). */
public final class Accounts {
    /** Phone -> the last SMS code sent to it. */
    private static final Map<String, String> SMS_CODES = new ConcurrentHashMap<>();
    /** Phones whose code was checked (findcode.htm) and may now register. */
    private static final Set<String> VERIFIED = ConcurrentHashMap.newKeySet();
    /** miyaid -> real-name verification {realname, idcard, idcardpic, checkstateVal}. */
    private static final Map<String, Map<String, Object>> AUTH = new ConcurrentHashMap<>();
    /** Feedback as sent: {miyaid, suggestion, time}. */
    public static final List<Map<String, Object>> SUGGESTIONS = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final Random RANDOM = new Random();
    /** Paths a stale session token may still reach: the ways in. */
    private static final Set<String> OPEN = Set.of("/front/user/login.htm", "/front/user/guestlogin.htm",
            "/front/user/find1.htm", "/front/user/regcode.htm", "/front/user/findcode.htm", "/front/user/save1.htm",
            "/front/user/findpwd.htm",
            "/front/version.htm", "/front/user/loginout.htm", "/front/user/keywords.htm");
    private static JsonObject data;

    private Accounts() {
    }

    static void register() {
        data = Reply.data("accounts.json").getAsJsonObject();
        Server.route("/front/version.htm", Accounts::version);
        Server.route("/front/user/login.htm", Accounts::login);
        Server.route("/front/user/guestlogin.htm", Accounts::guestLogin);
        Server.route("/front/user/find1.htm", Accounts::find1);
        Server.route("/front/user/regcode.htm", Accounts::regcode);
        Server.route("/front/user/findcode.htm", Accounts::findcode);
        Server.route("/front/user/save1.htm", Accounts::save1);
        Server.route("/front/user/findpwd.htm", Accounts::findpwd);
        Server.route("/front/user/loginout.htm", Accounts::logout);
        Server.route("/front/user/up/reflashlgtm.htm", Accounts::refreshLogin);
        Server.route("/front/user/info.htm", r -> info(r, true));
        Server.route("/front/user/baseinfo.htm", r -> info(r, false));
        Server.route("/front/user/update1.htm", Accounts::update);
        Server.route("/front/user/keywords.htm", r -> Reply.map("keywords", String.join(",", strings(data.get("keywords")))));
        Server.route("/front/user/config.htm", Accounts::config);
        Server.route("/front/user/config/save.htm", Accounts::configSave);
        Server.route("/front/user/remind.htm", Accounts::remind);
        Server.route("/front/user/remindread.htm", Accounts::remindRead);
        Server.route("/front/user/operationtip.htm", Accounts::operationTip);
        Server.route("/front/qrcode/find.htm", r -> Reply.map("apkUrl",
                data.get("apkUrl").getAsString() + (r.user() == null ? "" : "?miyaid=" + r.user())));
        Server.route("/front/qrcode/invitevalidate.htm", Accounts::inviteValidate);
        Server.route("/front/qrcode/invite.htm", Accounts::invite);
        Server.route("/front/user/findauth.htm", Accounts::findAuth);
        Server.route("/front/user/submitauth.htm", Accounts::submitAuth);
        Server.route("/front/suggestion/save.htm", Accounts::suggestion);
        Server.route("/front/res.htm", Accounts::res);
        Server.route("/front/sms/yaoqing.htm", r -> Reply.map("msg",
                data.get("smsInvite").getAsString() + (r.user() == null ? "" : r.user())));
        Relations.register();
        Uploads.register();
    }

    // ---------------------------------------------------------------- for tests

    /** The SMS code last sent to this phone by regcode.htm, or null. */
    public static String smsCode(String phone) {
        return SMS_CODES.get(phone);
    }

    /** The user registered with this phone, or null. */
    public static Store.User byPhone(String phone) {
        return Store.byPhone(phone);
    }

    /** Adds to one of a user's red-point counters (remind.htm), e.g. "diary" for an @-me, and tells the online client. */
    public static void bump(String miyaid, String type, int by) {
        Store.User u = Store.user(miyaid);
        if (u == null) return;
        u.remind.merge(type, by, Integer::sum);
        ChatServer.notify(miyaid, "remind");
    }

    // ---------------------------------------------------------------- sessions

    /** True when the request carries a session token that is not the acting user's current session (api.md 1.4). */
    static boolean timedOut(Req req) {
        String token = req.p("sessiontoken");
        if (token == null || OPEN.contains(req.path)) return false;
        String owner = Store.SESSIONS.get(token);
        if (owner == null) return true;
        String cur = req.p("currentUserId");
        return cur != null && !cur.equals(owner);
    }

    /** The Users object as the client reads it; own = the viewer is this user (password hash, token, phone). */
    public static Map<String, Object> users(Store.User u, boolean own) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("miyaid", u.miyaid);
        if (own) {
            m.put("password", u.passwordHash);
            m.put("sessionToken", u.sessionToken);
            m.put("phone", u.phone);
        }
        m.put("nickname", Store.orNull(u.nickname));
        m.put("pic", Store.orNull(u.pic));
        m.put("photos", Store.orNull(u.photos));
        m.put("signature", u.signature);
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        m.put("birth", Store.birth(u));
        m.put("expected", u.expected == null ? "" : u.expected);
        m.put("area", Store.orNull(u.area));
        m.put("location", u.location);
        m.put("registrationtime", String.valueOf(u.registrationtime));
        m.put("status", u.disabled ? "0" : "1");
        m.put("disabled", u.disabled);
        m.put("fans", String.valueOf(Relations.fans(u.miyaid).size()));
        m.put("friends", String.valueOf(Relations.friends(u.miyaid).size()));
        m.put("titles", Store.titles(u));
        m.put("useridentityId", u.guest ? 0 : 1);
        m.put("commendgroup", 0);
        return m;
    }

    /** The own Users object with the groups offered after register / profile edit. */
    private static Map<String, Object> offer(Store.User u) {
        Map<String, Object> m = users(u, true);
        Groups.offerTo(u, m);
        return m;
    }

    // ---------------------------------------------------------------- 3.A

    private static Object version(Req r) {
        JsonObject v = data.getAsJsonObject("version");
        String mine = r.p("version", r.p("appversion", "0")).replace("beta", "").trim();
        boolean isNew = compareVersions(mine, v.get("latest").getAsString()) >= 0;
        Map<String, Object> m = Reply.map("isNew", isNew);
        if (!isNew) {
            m.put("url", v.get("url").getAsString());
            m.put("change", v.get("change").getAsString());
        }
        return m;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static Object login(Req r) {
        Store.User u = null;
        String username = r.p("username");
        if (username != null) {
            u = Store.user(username);
            if (u == null) u = Store.byPhone(username);
        }
        if (u == null && r.p("phone") != null) u = Store.byPhone(r.p("phone"));
        if (u == null || u.guest) return Reply.map("reason", "账号不存在");
        String enc = r.p("encypasswd");
        String plain = r.p("password");
        boolean ok = u.passwordHash != null
                && ((enc != null && enc.equals(u.passwordHash)) || (plain != null && Store.hash(plain).equals(u.passwordHash)));
        if (!ok) return Reply.map("reason", "用户名或密码错误");
        String loginId = r.p("loginId");
        if (loginId != null && !(loginId.equals(u.loginId) && String.valueOf(r.p("loginType")).equals(u.loginType))) {
            return Reply.map("reason", "该第三方账号不存在");
        }
        if (u.disabled) return Reply.map("reason", "账号已被封禁");
        if (r.p("device") != null) u.device = r.p("device");
        Store.newSession(u);
        return users(u, true);
    }

    private static Object guestLogin(Req r) {
        Store.User u = Store.newUser();
        u.guest = true;
        u.nickname = "游客" + u.miyaid.substring(Math.max(0, u.miyaid.length() - 4));
        String password = Long.toHexString(RANDOM.nextLong());
        u.passwordHash = Store.hash(password);
        u.device = r.p("device");
        setInviter(u, r.p("fromid"));
        Store.newSession(u);
        return users(u, true);
    }

    /** Third-party login: an account bound to (loginId, loginType), else status 2 = register a phone. */
    private static Object find1(Req r) {
        String id = r.p("loginId");
        String type = r.p("loginType");
        if (id != null && type != null) {
            for (Store.User u : Store.USERS.values()) {
                if (id.equals(u.loginId) && type.equals(u.loginType)) {
                    if (!u.disabled) Store.newSession(u);
                    return Reply.map("status", 1, "user", users(u, true));
                }
            }
        }
        return Reply.map("status", 2, "user", null);
    }

    /** An SMS code to a new phone, or with type=find (forgotten password) to a registered one. */
    private static Object regcode(Req r) {
        String phone = r.p("phone");
        if (phone == null || !phone.matches("1\\d{10}")) return Reply.fail("请输入正确的手机号");
        boolean find = "find".equals(r.p("type"));
        if (find && Store.byPhone(phone) == null) return Reply.fail("该手机号未注册");
        if (!find && Store.byPhone(phone) != null) return Reply.fail("该手机号已注册");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        SMS_CODES.put(phone, code);
        VERIFIED.remove(phone);
        // This stub sends no SMS: it only prints the code to the server console and keeps it in
        // SMS_CODES, where smsCode can read it. The app's server instead texts the code to the
        // phone, as the reply "验证码已发送" (code sent) implies.
        System.out.println("stubserver: SMS code for " + phone + ": " + code);
        return Reply.ok("验证码已发送");
    }

    private static Object findcode(Req r) {
        String phone = r.p("phone");
        String code = r.p("code");
        if (phone == null || code == null || !code.equals(SMS_CODES.get(phone))) return Reply.fail("验证码错误");
        VERIFIED.add(phone);
        return Reply.ok("验证成功");
    }

    private static Object save1(Req r) {
        String phone = r.p("phone");
        String loginId = r.p("loginId");
        String loginType = r.p("loginType");
        if (phone != null) {
            if (Store.byPhone(phone) != null) return Reply.fail("该手机号已注册");
            if (!VERIFIED.contains(phone)) return Reply.fail("请先验证手机号");
        } else if (loginId == null || loginType == null) {
            return Reply.fail("请先验证手机号");
        }
        String nickname = r.p("nickname");
        if (nickname == null || nickname.length() < 2 || nickname.length() > 20) return Reply.fail("昵称需要2到20个字");
        String bad = banned(nickname);
        if (bad != null) return Reply.fail("昵称不能包含" + bad);
        if (nickTaken(nickname, null)) return Reply.fail("昵称已被使用");
        String password = r.p("password");
        if (password == null && loginId == null) return Reply.fail("请设置密码");
        Store.User u = Store.newUser();
        u.phone = phone;
        u.nickname = nickname;
        u.passwordHash = Store.hash(password != null ? password : Long.toHexString(RANDOM.nextLong()));
        u.loginId = loginId;
        u.loginType = loginType;
        u.expected = expected(r.p("expected"));
        u.area = area(r.p("area", "北京"));
        u.device = r.p("device");
        setInviter(u, r.p("fromid"));
        if (phone != null) VERIFIED.remove(phone);
        Store.newSession(u);
        return Reply.map("user", offer(u));
    }

    /** Forgotten password: the code sent by regcode.htm?type=find sets a new password. */
    private static Object findpwd(Req r) {
        String phone = r.p("phone");
        String code = r.p("code");
        String password = r.p("password");
        Store.User u = Store.byPhone(phone);
        if (u == null) return Reply.fail("该手机号未注册");
        if (code == null || !code.equals(SMS_CODES.get(phone))) return Reply.fail("验证码错误");
        if (password == null || password.length() < 6) return Reply.fail("密码至少6位");
        u.passwordHash = Store.hash(password);
        SMS_CODES.remove(phone);
        return Reply.ok("密码已重置");
    }

    private static Object logout(Req r) {
        Store.User u = Store.user(r.user());
        // the app forgets its token as it sends this: a stale token alone keeps the current session
        String token = r.p("sessiontoken");
        if (u != null && (token == null || token.equals(u.sessionToken))) Store.endSession(u);
        return Reply.ok(null);
    }

    private static Object refreshLogin(Req r) {
        Store.User u = Store.user(r.user());
        if (u == null) return Reply.fail("用户不存在");
        u.lastLogin = System.currentTimeMillis();
        return Reply.ok(null);
    }

    /** info.htm / baseinfo.htm: whose = miyaid (else the acting user). */
    private static Object info(Req r, boolean full) {
        String who = r.p("miyaid", r.p("currentUserId"));
        Store.User u = Store.user(who);
        if (u == null) return Reply.fail("用户不存在");
        boolean own = who.equals(r.p("currentUserId"));
        Map<String, Object> m = users(u, own);
        if (!full) {
            Map<String, Object> b = new LinkedHashMap<>();
            for (String k : new String[] {"miyaid", "nickname", "pic", "signature", "birth", "area", "status",
                    "disabled", "titles"}) {
                b.put(k, m.get(k));
            }
            return b;
        }
        return m;
    }

    private static Object update(Req r) {
        Store.User u = Store.user(r.p("miyaid", r.p("currentUserId")));
        if (u == null) return Reply.fail("用户不存在");
        String nickname = r.p("nickname");
        if (nickname != null && !nickname.equals(u.nickname)) {
            if (nickname.length() < 2 || nickname.length() > 20) return Reply.fail("昵称需要2到20个字");
            String bad = banned(nickname);
            if (bad != null) return Reply.fail("昵称不能包含" + bad);
            if (nickTaken(nickname, u.miyaid)) return Reply.fail("昵称已被使用");
            u.nickname = nickname;
        }
        String signature = r.p("signature");
        if (signature != null) {
            String bad = banned(signature);
            if (bad != null) return Reply.fail("签名不能包含" + bad);
            u.signature = "null".equals(signature) ? null : signature;
        }
        if (r.p("birthday") != null) u.birthday = expected(r.p("birthday"));
        if (r.p("expected") != null) u.expected = expected(r.p("expected"));
        if (r.p("password") != null) u.passwordHash = Store.hash(r.p("password"));
        String phone = r.p("phone");
        if (phone != null && !phone.equals(u.phone)) {
            if (Store.byPhone(phone) != null) return Reply.fail("该手机号已注册");
            if (!VERIFIED.remove(phone)) return Reply.fail("请先验证手机号");
            u.phone = phone;
        }
        if (r.p("area") != null) u.area = area(r.p("area"));
        if (r.p("location") != null) u.location = r.p("location");
        if (r.p("lon") != null) u.lon = r.p("lon");
        if (r.p("lat") != null) u.lat = r.p("lat");
        if (r.p("sex") != null) u.sex = r.p("sex");
        if (r.p("pic") != null) u.pic = "null".equals(r.p("pic")) ? null : r.p("pic");
        if (r.p("photos") != null) u.photos = "null".equals(r.p("photos")) ? null : r.p("photos");
        return Reply.map("user", offer(u));
    }

    private static Object config(Req r) {
        Store.User u = Store.user(r.user());
        Map<String, String> m = new LinkedHashMap<>();
        // a new user's settings: message notices on
        m.put("msg_notify", "true");
        if (u != null) m.putAll(u.config);
        return m;
    }

    private static Object configSave(Req r) {
        Store.User u = Store.user(r.user());
        if (u == null || r.p("name") == null) return Reply.fail("参数错误");
        u.config.put(r.p("name"), r.p("value", ""));
        return Reply.ok(null);
    }

    /** Remind: sign while not signed in today, the other counters while above 0. */
    private static Object remind(Req r) {
        Store.User u = Store.user(r.user());
        Map<String, Object> m = new LinkedHashMap<>();
        if (u == null) return m;
        if (!today().equals(u.signDay)) m.put("sign", 0);
        for (Map.Entry<String, Integer> e : u.remind.entrySet()) {
            if (e.getValue() != null && e.getValue() > 0) m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    private static Object remindRead(Req r) {
        Store.User u = Store.user(r.user());
        if (u != null && r.p("type") != null) u.remind.remove(r.p("type"));
        return Reply.ok(null);
    }

    private static Object operationTip(Req r) {
        JsonElement tip = data.getAsJsonObject("operationtip").get(r.p("type", "0"));
        return tip == null ? Reply.map() : tip;
    }

    private static Object inviteValidate(Req r) {
        Store.User u = Store.user(r.user());
        if (u != null && u.fromid != null && Store.user(u.fromid) != null) {
            return Reply.map("status", "0", "inviteUser", users(Store.user(u.fromid), false));
        }
        return Reply.ok(null);
    }

    /** qrcode/invite.htm: "0" = accepted (inverted codes, api.md 3.A.24). */
    private static Object invite(Req r) {
        Store.User u = Store.user(r.user());
        String from = r.p("fromid");
        if (u == null) return Reply.status("1", "用户不存在");
        if (u.fromid != null) return Reply.status("1", "你已经填写过邀请人了");
        if (from == null || Store.user(from) == null) return Reply.status("1", "邀请人不存在");
        if (from.equals(u.miyaid)) return Reply.status("1", "不能填写自己");
        setInviter(u, from);
        return Reply.status("0", "填写成功");
    }

    private static Object findAuth(Req r) {
        Map<String, Object> a = AUTH.get(String.valueOf(r.user()));
        return a != null ? a : Reply.map("realname", "", "idcard", "", "idcardpic", "", "checkstateVal", 0);
    }

    private static Object submitAuth(Req r) {
        Store.User u = Store.user(r.user());
        String name = r.p("realname");
        String idcard = r.p("idcard");
        String pics = r.p("idcardpic");
        if (u == null) return Reply.fail("用户不存在");
        if (name == null || idcard == null || !idcard.matches("\\d{15}|\\d{17}[0-9Xx]")) return Reply.fail("请填写正确的姓名和身份证号");
        if (pics == null || pics.split(",").length != 2) return Reply.fail("请上传身份证正反面照片");
        Map<String, Object> old = AUTH.get(u.miyaid);
        if (old != null && ((Integer) old.get("checkstateVal") == 1 || (Integer) old.get("checkstateVal") == 3)) {
            return Reply.fail("资料审核中，请勿重复提交");
        }
        AUTH.put(u.miyaid, Reply.map("realname", name, "idcard", idcard, "idcardpic", pics, "checkstateVal", 1));
        return Reply.ok("提交成功，请等待审核");
    }

    private static Object suggestion(Req r) {
        String text = r.p("suggestion");
        if (text == null) return Reply.fail("请填写意见");
        SUGGESTIONS.add(Reply.map("miyaid", r.user(), "suggestion", text, "time", System.currentTimeMillis()));
        return Reply.ok("感谢您的反馈");
    }

    private static Object res(Req r) {
        String key = r.p("key");
        if (key == null) return Reply.fail("缺少key");
        JsonElement url = data.getAsJsonObject("res").get(key);
        return Reply.map("url", url != null ? url.getAsString() : data.get("resDefault").getAsString() + key + ".png");
    }

    // ---------------------------------------------------------------- helpers

    private static void setInviter(Store.User u, String from) {
        if (from != null && !from.equals(u.miyaid) && Store.user(from) != null && u.fromid == null) u.fromid = from;
    }

    /** The first banned word (keywords) the text holds, or null. */
    static String banned(String text) {
        String low = text.toLowerCase();
        for (String k : strings(data.get("keywords"))) {
            if (low.contains(k.toLowerCase())) return k;
        }
        return null;
    }

    private static boolean nickTaken(String nickname, String except) {
        for (Store.User o : Store.USERS.values()) {
            if (nickname.equals(o.nickname) && !o.miyaid.equals(except)) return true;
        }
        return false;
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String area(String area) {
        return area.endsWith("市") ? area.substring(0, area.length() - 1) : area;
    }

    /** A due date as epoch seconds text: accepts epoch seconds/ms or a date such as 2027-03-01 / 2027年3月1日; null when empty. */
    static String expected(String text) {
        if (text == null || text.isEmpty() || "null".equals(text)) return null;
        String t = text.trim();
        if (t.matches("\\d{12,}")) return String.valueOf(Long.parseLong(t) / 1000);
        if (t.matches("\\d{1,11}")) return t;
        String[] f = t.split("[^0-9]+");
        if (f.length >= 3) {
            try {
                Date d = new SimpleDateFormat("yyyy-M-d").parse(f[0] + "-" + f[1] + "-" + f[2]);
                return String.valueOf(d.getTime() / 1000);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
