// Backend replacement (stand-in for the app's server, which can't be had): one HTTP request.
package stubserver;

import java.util.HashMap;
import java.util.Map;

/** One request: its path (repeated slashes collapsed), the merged query, form and multipart fields, the uploaded files. */
public final class Req {
    /** An uploaded multipart file part. */
    public static final class Upload {
        public final String name;
        public final String filename;
        public final byte[] data;

        public Upload(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    public final String method;
    public final String path;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, Upload> files = new HashMap<>();
    /** Header names in lower case. */
    public final Map<String, String> headers = new HashMap<>();
    /** The raw body as sent (empty for GET). */
    public byte[] body = new byte[0];
    /** The answer's Content-Type, when a handler wants another than the default (JSON / text / octets). */
    public String type;

    public Req(String method, String path) {
        this.method = method;
        this.path = path;
    }

    /** A parameter, or null when absent or empty. */
    public String p(String name) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? null : v;
    }

    public String p(String name, String def) {
        String v = p(name);
        return v == null ? def : v;
    }

    public int i(String name, int def) {
        String v = p(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The acting user's miyaid: currentUserId, else miyaid (api.md 1.4). */
    public String user() {
        String u = p("currentUserId");
        return u != null ? u : p("miyaid");
    }
}
