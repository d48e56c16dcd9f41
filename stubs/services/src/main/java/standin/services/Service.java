// Stand-in services: what every service family shares (request and reply, JSON writing, data files, zips, hashes,
// generated PNGs). A family extends Service and answers serve(Req); StandIns registers it for its hosts.
package standin.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

abstract class Service implements HttpHandler {

    /** One request: host without port, decoded path, decoded query parameters. */
    record Req(String method, String host, String path, Map<String, String> query, HttpExchange ex) {
        byte[] body() throws IOException { return ex.getRequestBody().readAllBytes(); }
    }

    /** A reply other than 200: thrown or returned. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    /** serve's return: null = 404, byte[] as is, Map/List = JSON, other = text; SENT = replied already through r.ex(). */
    static final Object SENT = new Object();

    abstract Object serve(Req r) throws Exception;

    @Override
    public void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        Map<String, String> q = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) q.put(dec(kv), "");
            else q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        Req r = new Req(x.getRequestMethod(), host, x.getRequestURI().getPath(), q, x);
        int status = 200;
        Object out;
        try {
            out = serve(r);
            if (out == null) { status = 404; out = Map.of("error", "not_found", "description", "no such resource: " + r.path()); }
        } catch (Fail f) {
            status = f.status; out = Map.of("error", "stand-in", "description", f.getMessage());
        } catch (Exception e) {
            status = 500; out = Map.of("error", "stand-in", "description", String.valueOf(e));
        }
        if (StandIns.verbose) System.out.println(status + " " + r.method() + (x instanceof HttpsExchange ? " https://" : " http://") + host + x.getRequestURI());
        if (out == SENT) return;
        String type = out instanceof byte[] ? type(r.path()) : out instanceof Map || out instanceof Collection ? "application/json" : "text/plain; charset=utf-8";
        byte[] b = out instanceof byte[] bb ? bb : (out instanceof Map || out instanceof Collection ? json(out) : out.toString()).getBytes(StandardCharsets.UTF_8);
        send(x, status, type, b);
    }

    static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (var o = x.getResponseBody()) { o.write(b); }
    }

    static String type(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? "application/json"
                : path.endsWith(".jar") ? "application/java-archive" : "application/octet-stream";
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // ── data files (resources under /standin/, tab-separated, # comments) ──

    static List<String[]> table(String name) {
        try (InputStream in = Service.class.getResourceAsStream("/standin/" + name)) {
            List<String[]> rows = new ArrayList<>();
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                if (!l.isBlank() && !l.startsWith("#")) rows.add(l.strip().split("\t"));
            return rows;
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Service.class.getResourceAsStream(name)) { return in.readAllBytes(); }
    }

    // ── JSON ──

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    static String json(Object o) { return GSON.toJson(o); }

    private static final Pattern STR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** The strings of a JSON array parameter such as ["fabric","forge"]. */
    static List<String> strings(String jsonArray) {
        List<String> out = new ArrayList<>();
        if (jsonArray == null) return out;
        Matcher m = STR.matcher(jsonArray);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    // ── hashes, zips, files ──

    static String hash(String alg, byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance(alg).digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String sha1(byte[] b) { return hash("SHA-1", b); }

    /** A zip of the given name → bytes pairs (String or byte[]), with a fixed time so the bytes (and sha1) never change. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry e = new ZipEntry((String) entries[i]);
                e.setTime(946684800000L);
                z.putNextEntry(e);
                z.write(entries[i + 1] instanceof byte[] b ? b : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bo.toByteArray();
    }

    private static final Map<String, Object[]> FILES = new ConcurrentHashMap<>();

    /** {bytes, sha1} of a file on disk, read again when it changes. */
    static Object[] file(Path p) throws IOException {
        if (!Files.isRegularFile(p)) return null;
        String key = p + "@" + Files.getLastModifiedTime(p) + "@" + Files.size(p);
        Object[] f = FILES.get(key);
        if (f == null) { byte[] b = Files.readAllBytes(p); FILES.put(key, f = new Object[]{b, sha1(b)}); }
        return f;
    }

    /** A file of the local Maven repository by its repository path, or null. */
    static Object[] maven(String path) throws IOException {
        Path root = StandIns.mavenRepo(), p = root.resolve(path.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? file(p) : null;
    }

    static String mavenPath(String coord) {
        String[] c = coord.split(":");
        return c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + c[1] + "-" + c[2] + (c.length > 3 ? "-" + c[3] : "") + ".jar";
    }

    /** A square PNG drawn from the seed: a mirrored 8x8 pattern in a colour taken from the seed's hash. */
    static byte[] png(String seed, int size) throws IOException {
        byte[] h;
        try { h = MessageDigest.getInstance("SHA-1").digest(seed.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
        int fg = 0xFF000000 | (0x40 + (h[0] & 0x7F)) << 16 | (0x40 + (h[1] & 0x7F)) << 8 | (0x40 + (h[2] & 0x7F));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int cx = x * 8 / size, cy = y * 8 / size, col = cx < 4 ? cx : 7 - cx;
                boolean on = (h[4 + cy / 2] >> (col + (cy % 2) * 4) & 1) == 1;
                img.setRGB(x, y, on ? fg : 0xFF1E1B2E);
            }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
