// Backend replacement (stand-in for the app's server, which can't be had): the chat server on TCP 8000.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The chat socket (api.md 5): the client writes bare JSON objects back to back, the server answers JSON arrays
 * of objects. conn -> auth -> report/auth, then each ad notice once; msg/gmsg are acknowledged with report (de-duplicated on the client's
 * id) and land in each recipient's inbox with a rising lv; msg-syn hands out the inbox after the cursor with a
 * msg-ack, msg-fin moves the cursor; an online recipient gets msg-psh; a second login of the same user from
 * another device gets the older connection disconn 409.
 */
public final class ChatServer {
    /** Messages handed out per msg-syn. */
    static final int BATCH = 50;
    private static final AtomicLong MSG_IDS = new AtomicLong(1000);
    /** miyaid -> its inbox, lv = position + 1. */
    private static final Map<String, Inbox> INBOXES = new ConcurrentHashMap<>();
    /** miyaid -> its authorised connection. */
    private static final Map<String, Conn> ONLINE = new ConcurrentHashMap<>();
    /** Keys of messages already taken in: sender, client id, action, target, text -> the ack time. */
    private static final Map<String, Long> SEEN = new ConcurrentHashMap<>();
    private static final Set<String> KNOWN = Set.of("#", "action", "id", "msgid", "to", "toid", "sid", "gid", "text",
            "msg", "content", "type", "fr", "fromid", "userid", "t", "time", "lv", "lt", "sendflag", "nickName",
            "userPic", "remark", "sendTime");
    private static ServerSocket server;
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stubserver-chat-later");
        t.setDaemon(true);
        return t;
    });

    /** One user's messages; delivered up to cursor (the lv the client confirmed with msg-fin). */
    static final class Inbox {
        final List<Map<String, Object>> messages = new ArrayList<>();
        int cursor;
    }

    private ChatServer() {
    }

    static synchronized void start(int port) throws Exception {
        if (server != null) return;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port), 64);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(new Conn(s), "stubserver-chat");
                    c.setDaemon(true);
                    c.start();
                } catch (Exception e) {
                    if (server.isClosed()) return;
                }
            }
        }, "stubserver-chat-accept");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- for the other parts and tests

    /** Sends a private message from one user to another as if from's client had sent it; answers the message. */
    public static Map<String, Object> send(String from, String to, String text, int type) {
        return deliver("msg", from, to, text, type, Map.of());
    }

    /** Sends a group message to every member but the sender; null when the group has no such member. */
    public static Map<String, Object> sendGroup(String from, String groupid, String text, int type) {
        if (!Groups.members(groupid).contains(from)) return null;
        return deliver("gmsg", from, groupid, text, type, Map.of());
    }

    /** Sends [{"#":"notify","type":type}] (remind, gold, miya) to the user when online. */
    public static void notify(String miyaid, String type) {
        Conn c = ONLINE.get(String.valueOf(miyaid));
        if (c != null) c.write(frame(Reply.map("#", "notify", "type", type)));
    }

    /** True while the user has an authorised chat connection. */
    public static boolean online(String miyaid) {
        return ONLINE.containsKey(String.valueOf(miyaid));
    }

    /** A copy of the messages that reached this user (each as sent on the wire). */
    public static List<Map<String, Object>> inbox(String miyaid) {
        Inbox in = INBOXES.get(String.valueOf(miyaid));
        if (in == null) return new ArrayList<>();
        synchronized (in) {
            return new ArrayList<>(in.messages);
        }
    }

    // ---------------------------------------------------------------- delivery

    private static Map<String, Object> deliver(String action, String from, String to, String text, int type,
            Map<String, JsonElement> extra) {
        long t = System.currentTimeMillis();
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("#", action);
        base.put("id", MSG_IDS.incrementAndGet());
        base.put("fr", from);
        base.put("to", to);
        base.put("text", text == null ? "" : text);
        base.put("type", String.valueOf(type));
        base.put("t", String.valueOf(t));
        for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
            if (!base.containsKey(e.getKey())) base.put(e.getKey(), e.getValue());
        }
        List<String> to_;
        if ("gmsg".equals(action)) {
            base.put("lt", to);
            to_ = new ArrayList<>(Groups.members(to));
            to_.remove(from);
        } else {
            to_ = Relations.blacklisted(to, from) ? List.of() : List.of(to);
        }
        for (String who : to_) {
            if (Store.user(who) == null) continue;
            Inbox in = INBOXES.computeIfAbsent(who, k -> new Inbox());
            synchronized (in) {
                Map<String, Object> m = new LinkedHashMap<>(base);
                m.put("lv", in.messages.size() + 1);
                in.messages.add(m);
            }
            Conn c = ONLINE.get(who);
            if (c != null) c.write(frame(Reply.map("#", "msg-psh")));
        }
        return base;
    }

    /** A frame: a JSON array of objects; escaped backslashes as \u005c so no string ends in a backslash. */
    @SafeVarargs
    static String frame(Map<String, Object>... objs) {
        return Reply.json(List.of(objs)).replace("\\\\", "\\u005c");
    }

    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) return e.getAsString();
        }
        return null;
    }

    // ---------------------------------------------------------------- one connection

    static final class Conn implements Runnable {
        final Socket socket;
        private OutputStream out;
        String user;
        String device;
        boolean authed;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(String frame) {
            try {
                out.write(frame.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (Exception ignored) {
                // already closed
            }
            if (user != null) ONLINE.remove(user, this);
        }

        @Override
        public void run() {
            try {
                socket.setSoTimeout(120000);
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream cur = new ByteArrayOutputStream();
                int depth = 0;
                boolean inString = false;
                boolean escape = false;
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    for (int i = 0; i < n; i++) {
                        byte b = buf[i];
                        if (depth == 0) {
                            if (b != '{' && b != '[') continue;
                            cur.reset();
                        }
                        cur.write(b);
                        if (inString) {
                            if (escape) escape = false;
                            else if (b == '\\') escape = true;
                            else if (b == '"') inString = false;
                        } else if (b == '"') {
                            inString = true;
                        } else if (b == '{' || b == '[') {
                            depth++;
                        } else if (b == '}' || b == ']') {
                            depth--;
                            if (depth == 0) handleText(new String(cur.toByteArray(), StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (Exception e) {
                // the client went away or stayed silent too long
            } finally {
                close();
            }
        }

        private void handleText(String text) {
            JsonElement e;
            try {
                e = JsonParser.parseString(text);
            } catch (Exception ex) {
                write("[]");
                return;
            }
            if (e.isJsonArray()) {
                for (JsonElement x : e.getAsJsonArray()) {
                    if (x.isJsonObject()) handle(x.getAsJsonObject());
                }
            } else if (e.isJsonObject()) {
                handle(e.getAsJsonObject());
            }
        }

        private void handle(JsonObject o) {
            String action = str(o, "#", "action");
            if (action == null) {
                // a heartbeat: messages still waiting (a msg-psh the client passed over mid-sync) are pushed again
                Inbox in = authed ? INBOXES.get(user) : null;
                boolean waiting = false;
                if (in != null) {
                    synchronized (in) {
                        waiting = in.cursor < in.messages.size();
                    }
                }
                write(waiting ? frame(Reply.map("#", "msg-psh")) : "[]");
                return;
            }
            switch (action) {
                case "conn":
                    conn(o);
                    return;
                case "auth":
                    auth(o);
                    return;
                default:
                    break;
            }
            if (!authed) {
                write(frame(Reply.map("#", "set", "type", "auth")));
                return;
            }
            switch (action) {
                case "msg":
                case "gmsg":
                    message(action, o);
                    break;
                case "msg-syn":
                    sync();
                    break;
                case "msg-fin":
                    fin(o);
                    break;
                default:
                    write("[]");
                    break;
            }
        }

        private void conn(JsonObject o) {
            String u = str(o, "user", "u", "username");
            if (u == null) {
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().endsWith("@android")) {
                        u = e.getValue().getAsString();
                    }
                }
            }
            if (u != null && u.contains("@")) u = u.substring(0, u.indexOf('@'));
            if (user != null && !user.equals(u)) ONLINE.remove(user, this);
            user = u;
            authed = false;
            write(frame(Reply.map("#", "conn")));
        }

        private void auth(JsonObject o) {
            String pass = str(o, "pass", "password", "p");
            Store.User u = Store.user(user);
            if (u == null || u.disabled || pass == null
                    || !(pass.equals(u.passwordHash) || pass.equals(u.sessionToken))) {
                authed = false;
                write(frame(Reply.map("#", "auth")));
                return;
            }
            device = str(o, "d", "device");
            authed = true;
            Conn old = ONLINE.put(user, this);
            if (old != null && old != this) {
                if (device != null && old.device != null && !device.equals(old.device)) {
                    old.write(frame(Reply.map("#", "disconn", "ec", 409)));
                }
                old.close();
            }
            write(frame(Reply.map("#", "report", "type", "auth")));
            for (Map<String, Object> ad : Content.adsToSend(user)) write(frame(ad));
        }

        private void message(String action, JsonObject o) {
            String cid = str(o, "id", "msgid");
            String to = "gmsg".equals(action) ? str(o, "gid", "to", "toid", "sid") : str(o, "to", "toid", "sid", "gid");
            String text = str(o, "text", "msg", "content");
            int type = 1;
            try {
                String t = str(o, "type");
                if (t != null) type = Integer.parseInt(t);
            } catch (NumberFormatException ignored) {
                type = 1;
            }
            if (cid == null) cid = "";
            if (to == null) {
                write("[]");
                return;
            }
            if ("gmsg".equals(action) && !Groups.members(to).contains(user)) {
                write(frame(Reply.map("#", "set", "type", "gmsg", "id", cid)));
                return;
            }
            String key = user + "\u0000" + cid + "\u0000" + action + "\u0000" + to + "\u0000" + text;
            Long t = SEEN.get(key);
            if (t == null) {
                Map<String, JsonElement> extra = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (!KNOWN.contains(e.getKey()) && e.getValue().isJsonPrimitive()) extra.put(e.getKey(), e.getValue());
                }
                Map<String, Object> m = deliver(action, user, to, text, type, extra);
                t = Long.parseLong((String) m.get("t"));
                SEEN.put(key, t);
            }
            write(frame(Reply.map("#", "report", "type", action, "id", cid, "t", t)));
        }

        /** msg-syn: the inbox after the cursor (at most BATCH), then msg-ack with what remains. */
        private void sync() {
            Inbox in = INBOXES.computeIfAbsent(user, k -> new Inbox());
            List<Map<String, Object>> out = new ArrayList<>();
            int remain;
            int end;
            synchronized (in) {
                end = Math.min(in.messages.size(), in.cursor + BATCH);
                for (int i = in.cursor; i < end; i++) out.add(in.messages.get(i));
                remain = in.messages.size() - end;
            }
            String ack = frame(Reply.map("#", "msg-ack", "remain", remain, "lv", Map.of()));
            if (!out.isEmpty()) {
                write(Reply.json(out).replace("\\\\", "\\u005c"));
                pause();
                LATER.schedule(() -> {
                    synchronized (in) {
                        if (in.cursor >= end) return;
                    }
                    write(ack);
                }, 2, TimeUnit.SECONDS);
            }
            write(ack);
        }

        /**
         * The client runs each object of a frame on its own thread, so msg-ack goes a moment after the messages
         * it commits (api.md 5.2), and once more if no msg-fin came for them (the ack overtook a message).
         */
        private static void pause() {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** msg-fin: the client stored everything up to the highest lv it names; the next batch follows if any. */
        private void fin(JsonObject o) {
            Inbox in = INBOXES.computeIfAbsent(user, k -> new Inbox());
            boolean more;
            synchronized (in) {
                JsonElement lv = o.get("lv");
                if (lv != null && lv.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : lv.getAsJsonObject().entrySet()) {
                        try {
                            int v = e.getValue().getAsInt();
                            if (v > in.cursor && v <= in.messages.size()) in.cursor = v;
                        } catch (RuntimeException ignored) {
                            // not a number
                        }
                    }
                }
                more = in.cursor < in.messages.size();
            }
            if (more) sync();
            else write("[]");
        }
    }
}
