// Backend replacement (stand-in for the app's server, which can't be had): shared reply helpers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/** Status answers, paging and the catalogue data files, shared by all parts. */
public final class Reply {
    /** Rows in one page (api.md 1.3). */
    public static final int PAGE = 10;
    /** The JSON writer: no HTML escaping, null fields left out. */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Reply() {
    }

    /** {"status":"1","reason":reason}; a null reason is left out. */
    public static Map<String, Object> ok(String reason) {
        return status("1", reason);
    }

    /** {"status":"0","reason":reason}. */
    public static Map<String, Object> fail(String reason) {
        return status("0", reason);
    }

    /** {"status":status,"reason":reason}; add more keys with put(). */
    public static Map<String, Object> status(String status, String reason) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        if (reason != null) m.put("reason", reason);
        return m;
    }

    /** An ordered map from key/value pairs: map("a", 1, "b", "x"). */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    public static String json(Object o) {
        return GSON.toJson(o);
    }

    /**
     * One page of rows, newest first: sorts by id descending, keeps the rows whose id is below lastId
     * (the request's "lastId"; absent, empty or "0" = first page), at most PAGE of them.
     */
    public static <T> List<T> page(List<T> rows, ToLongFunction<T> id, Req req) {
        return page(rows, id, req == null ? null : req.p("lastId"), PAGE);
    }

    public static <T> List<T> page(List<T> rows, ToLongFunction<T> id, String lastId, int size) {
        long last = Long.MAX_VALUE;
        if (lastId != null && !lastId.isEmpty() && !"0".equals(lastId)) {
            try {
                last = Long.parseLong(lastId.trim());
            } catch (NumberFormatException e) {
                last = Long.MAX_VALUE;
            }
        }
        List<T> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> Long.compare(id.applyAsLong(b), id.applyAsLong(a)));
        List<T> out = new ArrayList<>();
        for (T t : sorted) {
            if (id.applyAsLong(t) < last) out.add(t);
            if (out.size() >= size) break;
        }
        return out;
    }

    /**
     * One page of rows kept in the given order (already newest first) with string keys (e.g. groupids):
     * the rows after the one whose key is lastId, at most PAGE of them. An unknown lastId gives an empty page.
     */
    public static <T> List<T> pageAfter(List<T> rows, Function<T, String> key, String lastId) {
        int from = 0;
        if (lastId != null && !lastId.isEmpty() && !"0".equals(lastId)) {
            from = rows.size();
            for (int i = 0; i < rows.size(); i++) {
                if (lastId.equals(key.apply(rows.get(i)))) {
                    from = i + 1;
                    break;
                }
            }
        }
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE)));
    }

    /**
     * A catalogue data file stubserver/data/NAME (JSON; a leading "//" comment line is allowed),
     * read from the class path, else from the source folder stubs/server/stubserver/data.
     */
    public static JsonElement data(String name) {
        try {
            String text = null;
            InputStream in = Reply.class.getResourceAsStream("/stubserver/data/" + name);
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[8192];
                    int n;
                    while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
                    text = sb.toString();
                }
            } else {
                File f = Server.sourceFile("stubserver/data/" + name);
                if (f == null) throw new IllegalStateException("data file not found: " + name);
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
            return JsonParser.parseString(stripComments(text));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read data file " + name, e);
        }
    }

    /** Drops whole lines that start with "//" (the data files' first-line comment). */
    private static String stripComments(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (line.trim().startsWith("//")) continue;
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
