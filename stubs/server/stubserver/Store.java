// Backend replacement (stand-in for the app's server, which can't be had): the state, in memory.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Users and sessions; the other parts keep their own state beside it and look users up here. */
public final class Store {
    private Store() {
    }

    /** A user as the server keeps it. */
    public static final class User {
        public String miyaid;
        public String phone;
        public String passwordHash;
        public String nickname;
        public String pic;
        public String sessionToken;
        /** "mi" coins. */
        public int gold;
        /** Level shown as titles.chat (the coins part may raise it). */
        public int level = 1;
        /** Day (yyyy-MM-dd) of the last daily sign-in, kept by the coins part; remind.htm shows "sign" until it is today. */
        public String signDay;
        /** Photo wall "u1,u2," or null. */
        public String photos;
        public String signature;
        public String sex;
        public String birthday;
        /** Due date, epoch seconds as text; null = trying to conceive. */
        public String expected;
        public String area;
        public String location;
        public String lon;
        public String lat;
        public long registrationtime = System.currentTimeMillis();
        public long lastLogin;
        public boolean guest;
        public boolean disabled;
        public String device;
        /** The inviter's miyaid, once set. */
        public String fromid;
        public String loginId;
        public String loginType;
        /** Saved settings (config.htm): name -> value. */
        public final Map<String, String> config = new ConcurrentHashMap<>();
        /** Red-point counters (remind.htm): diary, treasure, chat, ... -> count. */
        public final Map<String, Integer> remind = new ConcurrentHashMap<>();
    }

    public static final Map<String, User> USERS = new ConcurrentHashMap<>();
    /** Session token -> miyaid. */
    public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100001);

    /** The user with this miyaid, or null. */
    public static User user(String miyaid) {
        return miyaid == null ? null : USERS.get(miyaid);
    }

    /** The user registered with this phone number, or null. */
    public static User byPhone(String phone) {
        if (phone == null) return null;
        for (User u : USERS.values()) {
            if (phone.equals(u.phone)) return u;
        }
        return null;
    }

    /** Creates and keeps a user with a fresh miyaid. */
    public static User newUser() {
        User u = new User();
        String id;
        do {
            id = String.valueOf(NEXT_ID.getAndIncrement());
        } while (USERS.containsKey(id));
        u.miyaid = id;
        USERS.put(id, u);
        return u;
    }

    /** The stored hash of a plaintext password (hex SHA-256); the client keeps it and sends it back as encypasswd. */
    public static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a new session for the user (one per user: the earlier token stops working). */
    public static String newSession(User u) {
        if (u.sessionToken != null) SESSIONS.remove(u.sessionToken);
        u.sessionToken = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(u.sessionToken, u.miyaid);
        u.lastLogin = System.currentTimeMillis();
        return u.sessionToken;
    }

    /** Ends the user's session. */
    public static void endSession(User u) {
        if (u != null && u.sessionToken != null) {
            SESSIONS.remove(u.sessionToken);
            u.sessionToken = null;
        }
    }

    /** Text or the literal "null" the client checks for. */
    static String orNull(String s) {
        return s == null || s.isEmpty() ? "null" : s;
    }

    /** {"chat":"<level>"}: titles.chat is read as a decimal integer in text. */
    public static Map<String, Object> titles(User u) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("chat", String.valueOf(u.level));
        return t;
    }

    /** The short form of a user other parts embed in rows: miyaid, nickname, pic, titles. */
    public static Map<String, Object> brief(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("miyaid", u.miyaid);
        m.put("nickname", orNull(u.nickname));
        m.put("pic", orNull(u.pic));
        m.put("titles", titles(u));
        return m;
    }

    /** Pregnancy week from the due date (40 weeks before it), or 0 when unknown. */
    public static int week(User u) {
        if (u.expected == null) return 0;
        try {
            long due = Long.parseLong(u.expected) * 1000L;
            long start = due - 280L * 24 * 3600 * 1000;
            long w = (System.currentTimeMillis() - start) / (7L * 24 * 3600 * 1000);
            return (int) Math.max(0, Math.min(42, w));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Display text of the pregnancy state ("孕N周", "宝宝N天", "备孕中"). */
    public static String birth(User u) {
        if (u.expected == null) return "备孕中";
        try {
            long due = Long.parseLong(u.expected) * 1000L;
            long now = System.currentTimeMillis();
            if (now >= due) return "宝宝" + ((now - due) / (24L * 3600 * 1000) + 1) + "天";
            return "孕" + week(u) + "周";
        } catch (NumberFormatException e) {
            return "备孕中";
        }
    }
}
