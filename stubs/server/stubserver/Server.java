// Backend replacement (stand-in for the app's server, which can't be had): the server core.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP on port 80 for every placeholder host (route by path, host ignored), HTTPS on 443 for
 * web.app.example, the chat server on 8000. State lives in memory.
 * The ports can be moved with -Dstubserver.http.port, -Dstubserver.https.port, -Dstubserver.chat.port.
 */
public final class Server {
    /** Password of the key store stubs/server/web.app.example.p12 and of the trust store stubs/server/truststore.p12. */
    public static final String STORE_PASSWORD = "miyastub";

    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, Handler> PREFIXES = new ConcurrentHashMap<>();
    private static boolean started;
    private static HttpServer http;
    private static HttpsServer https;

    private Server() {
    }

    /** Registers the handler of a path such as "/front/user/login.htm". */
    public static void route(String path, Handler handler) {
        ROUTES.put(collapse(path), handler);
    }

    /**
     * Registers the handler of every path under a prefix such as "/files/" or "/front/commbook/samedate/"
     * (the longest matching prefix wins; exact routes win over prefixes).
     */
    public static void routePrefix(String prefix, Handler handler) {
        PREFIXES.put(collapse(prefix), handler);
    }

    static Handler handler(String path) {
        Handler h = ROUTES.get(path);
        if (h != null) return h;
        String best = null;
        for (String p : PREFIXES.keySet()) {
            if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        }
        return best == null ? null : PREFIXES.get(best);
    }

    /** Starts the servers once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) return;
        // part 1: accounts, users, relations, config, uploads; part 2: groups, diary, help, reports;
        // part 3: coins, tasks, store, orders, addresses, knowledge, quiz, events, the rest
        Accounts.register();
        Groups.register();
        Diaries.register();
        HelpDesk.register();
        Coins.register();
        Mall.register();
        Content.register();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(Integer.getInteger("stubserver.http.port", 80)), 64);
        http.createContext("/", Server::serve);
        http.setExecutor(pool);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("stubserver.https.port", 443)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", Server::serve);
        https.setExecutor(pool);
        https.start();
        ChatServer.start(Integer.getInteger("stubserver.chat.port", 8000));
        started = true;
    }

    /** The TLS context of web.app.example from stubs/server/web.app.example.p12. */
    private static SSLContext sslContext() throws Exception {
        File f = sourceFile("web.app.example.p12");
        if (f == null) throw new IllegalStateException("stubs/server/web.app.example.p12 not found");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // sets up the JDK's TLS classes now: once Robolectric puts Conscrypt first among the providers,
        // their first use fails (Conscrypt's EC parameters reject the binary curves the JDK lists)
        ctx.createSSLEngine();
        return ctx;
    }

    /**
     * A file below stubs/server (e.g. "stubserver/data/x.json"): under -Dstubserver.dir, else under
     * stubs/server of the working directory or of one of its parents; null when absent.
     */
    public static File sourceFile(String rel) {
        String dir = System.getProperty("stubserver.dir");
        if (dir != null) {
            File f = new File(dir, rel);
            return f.exists() ? f : null;
        }
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/" + rel);
            if (f.exists()) return f;
        }
        return null;
    }

    static String collapse(String path) {
        String p = path.replaceAll("/{2,}", "/");
        return p.startsWith("/") ? p : "/" + p;
    }

    private static void serve(HttpExchange ex) {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String path = collapse(URLDecoder.decode(rawPath == null ? "/" : rawPath, StandardCharsets.UTF_8));
            Req req = new Req(ex.getRequestMethod(), path);
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) req.headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
            req.body = readAll(ex.getRequestBody());
            parseForm(req, ex.getRequestURI().getRawQuery());
            String ctype = req.headers.getOrDefault("content-type", "").toLowerCase();
            if (ctype.startsWith("application/x-www-form-urlencoded")) {
                parseForm(req, new String(req.body, StandardCharsets.UTF_8));
            } else if (ctype.startsWith("multipart/")) {
                parseMultipart(req, req.headers.get("content-type"));
            }
            Handler h = handler(path);
            Object out;
            if (h == null) {
                out = null;
            } else if (Accounts.timedOut(req)) {
                out = Reply.status("-1", "app_session_time_out_statusCode");
            } else {
                out = h.handle(req);
            }
            if (out == null) {
                send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                send(ex, 200, req.type != null ? req.type : "application/octet-stream", (byte[]) out);
            } else if (out instanceof String) {
                send(ex, 200, req.type != null ? req.type : "text/plain; charset=utf-8",
                        ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, req.type != null ? req.type : "application/json; charset=utf-8",
                        Reply.json(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Adds the pairs of a query string or urlencoded body (keys and values URL-decoded). */
    private static void parseForm(Req req, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                req.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                req.params.put(k, v);
            }
        }
    }

    /** Splits a multipart body: parts with a filename go to files, the others to params. */
    private static void parseMultipart(Req req, String ctype) {
        String boundary = null;
        for (String piece : ctype.split(";")) {
            String s = piece.trim();
            if (s.toLowerCase().startsWith("boundary=")) boundary = unquote(s.substring(9));
        }
        if (boundary == null) return;
        byte[] body = req.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) next = body.length;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headEnd < 0 || headEnd > next) {
                headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sep = 2;
            }
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + sep;
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
            else if (dataEnd >= 1 && body[dataEnd - 1] == '\n') dataEnd -= 1;
            if (dataEnd < dataStart) dataEnd = dataStart;
            String name = null;
            String filename = null;
            for (String line : head.split("\r?\n")) {
                if (!line.toLowerCase().startsWith("content-disposition")) continue;
                for (String attr : line.split(";")) {
                    String a = attr.trim();
                    if (a.toLowerCase().startsWith("name=")) name = unquote(a.substring(5));
                    else if (a.toLowerCase().startsWith("filename=")) filename = unquote(a.substring(9));
                }
            }
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            if (name != null) {
                if (filename != null) req.files.put(name, new Req.Upload(name, filename, data));
                else req.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next < body.length ? next : -1;
        }
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server up: http :80, https :443 (web.app.example), chat :8000");
        Thread.currentThread().join();
    }
}
