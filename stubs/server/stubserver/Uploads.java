// Backend replacement (stand-in for the app's server, which can't be had): uploads and the files served back.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.BitSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;

/**
 * upload.htm (multipart voice), upload0.htm (multipart picture), upload1.htm (chunked raw upload), each answering
 * {"path":"http://web.example/files/<id>.<ext>"}; the files are served back at that path (api.md 3.I, 4).
 * The fixed image and page URLs of api.md 4.2 get placeholders.
 */
public final class Uploads {
    /** Host of the URLs the uploads answer. */
    public static final String BASE = "http://web.example/files/";
    /** Stored files: name (id.ext) -> bytes. */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Chunked uploads in progress: "Id/Miyaid" -> partial file. */
    private static final Map<String, Partial> PARTIALS = new ConcurrentHashMap<>();
    private static byte[] placeholderPng;

    private static final class Partial {
        final byte[] data;
        final BitSet got;

        Partial(int length) {
            data = new byte[length];
            got = new BitSet(length);
        }
    }

    private Uploads() {
    }

    static void register() {
        Server.route("/front/upload.htm", Uploads::multipart);
        Server.route("/front/upload0.htm", Uploads::multipart);
        Server.route("/front/upload1.htm", Uploads::chunk);
        Server.routePrefix("/files/", Uploads::serve);
        Server.routePrefix("/images/", Uploads::placeholder);
        Server.routePrefix("/res/", Uploads::placeholder);
        Server.routePrefix("/Tpl/", Uploads::placeholder);
        for (String page : new String[] {"/front/download.html", "/front/js_test.html", "/front/license.html",
                "/game/gsxs/index.html"}) {
            Server.route(page, Uploads::page);
        }
    }

    /** The bytes of an uploaded file, by the URL an upload answered (or its last segment); null when unknown. */
    public static byte[] file(String url) {
        return url == null ? null : FILES.get(url.substring(url.lastIndexOf('/') + 1));
    }

    /** Stores a file and answers its absolute URL, ending in .ext. */
    public static String store(byte[] data, String ext) {
        String e = ext == null || ext.isEmpty() ? "bin" : ext.toLowerCase().replaceAll("[^a-z0-9]", "");
        String name = UUID.randomUUID().toString().replace("-", "") + "." + e;
        FILES.put(name, data);
        return BASE + name;
    }

    /** upload.htm and upload0.htm: the multipart file part (any name; "file" first), else the raw body. */
    private static Object multipart(Req r) {
        Req.Upload up = r.files.get("file");
        if (up == null && !r.files.isEmpty()) up = r.files.values().iterator().next();
        byte[] data;
        String name;
        if (up != null) {
            data = up.data;
            name = up.filename;
        } else if (r.body.length > 0 && !r.headers.getOrDefault("content-type", "").startsWith("multipart/")) {
            data = r.body;
            name = r.headers.get("type") != null ? "x." + r.headers.get("type") : null;
        } else {
            return Reply.fail("没有文件");
        }
        if (data.length == 0) return Reply.fail("文件为空");
        return Reply.map("path", finish(data, name));
    }

    /** upload1.htm: one chunk per POST (Snipt: start-end, Type, Length, Id, Miyaid); a plain multipart POST is one file. */
    private static Object chunk(Req r) {
        String snipt = r.headers.get("snipt");
        if (snipt == null) return multipart(r);
        String type = r.headers.getOrDefault("type", "bin");
        int length;
        int start;
        try {
            length = Integer.parseInt(r.headers.getOrDefault("length", "").trim());
            start = Integer.parseInt(snipt.substring(0, snipt.indexOf('-')).trim());
        } catch (RuntimeException e) {
            return Reply.fail("分片头错误");
        }
        if (length <= 0 || start < 0 || start + r.body.length > length) return Reply.fail("分片越界");
        String key = r.headers.getOrDefault("id", "") + "/" + r.headers.getOrDefault("miyaid", "");
        Partial p = PARTIALS.computeIfAbsent(key, k -> new Partial(length));
        String path = "";
        synchronized (p) {
            if (p.data.length != length) return Reply.fail("长度不一致");
            System.arraycopy(r.body, 0, p.data, start, r.body.length);
            p.got.set(start, start + r.body.length);
            if (p.got.cardinality() >= length && PARTIALS.remove(key, p)) {
                path = finish(p.data, "x." + type);
            }
        }
        return Reply.map("path", path);
    }

    /** Unzips a ".zip" upload and stores it; the extension comes from the name (before .zip) or the content. */
    private static String finish(byte[] data, String name) {
        String ext = null;
        if (name != null && name.toLowerCase().endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
            data = unzip(data);
        }
        if (name != null && name.lastIndexOf('.') >= 0) ext = name.substring(name.lastIndexOf('.') + 1);
        if (ext == null || ext.isEmpty() || ext.length() > 5) ext = sniff(data);
        return store(data, ext);
    }

    private static byte[] unzip(byte[] data) {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (!e.isDirectory()) return Server.readAll(zin);
            }
        } catch (Exception ignored) {
            // not a zip archive: try gzip
        }
        try (GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return Server.readAll(gin);
        } catch (Exception ignored) {
            return data;
        }
    }

    private static String sniff(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        if (d.length > 5 && d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M' && d[4] == 'R') return "amr";
        return "jpg";
    }

    private static Object serve(Req r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        byte[] data = FILES.get(name);
        if (data == null) return null;
        r.type = contentType(name);
        return data;
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "amr":
                return "audio/amr";
            case "mp3":
                return "audio/mpeg";
            case "apk":
                return "application/vnd.android.package-archive";
            case "html":
                return "text/html; charset=utf-8";
            default:
                return "application/octet-stream";
        }
    }

    /** A small picture for the fixed image URLs (icons, titles, level pictures, ...). */
    private static synchronized Object placeholder(Req r) throws Exception {
        if (placeholderPng == null) {
            BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) img.setRGB(x, y, 0xF06292);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bos);
            placeholderPng = bos.toByteArray();
        }
        r.type = "image/png";
        return placeholderPng;
    }

    private static Object page(Req r) {
        r.type = "text/html; charset=utf-8";
        String who = r.p("miyaid");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>米呀</title></head><body><p>" + r.path
                + (who == null ? "" : " · " + who) + "</p></body></html>";
    }
}
