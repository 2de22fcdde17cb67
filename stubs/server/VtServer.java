// Stand-in for the app's backend server, which can't be had here: for tests and local runs only.
// It answers the few /api/ calls the app makes (decline, send, read, backup, live, live/stop),
// checks the session token, remembers what it was told for tests to inspect, and serves files
// from a folder under /files/. JDK only; binds 127.0.0.1 only; nothing time-based.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VtServer {
    private static final String OK = "{\"ok\":true}";

    private final String token;
    private final File files;
    private final List<String> declined = new ArrayList<>();
    private final Map<String, List<String>> sent = new HashMap<>();
    private final Map<String, String> readMarks = new HashMap<>();
    private final Map<Long, double[]> fixes = new HashMap<>();
    private final Set<Long> stopped = new HashSet<>();
    private int backups;
    private HttpServer server;
    private ExecutorService pool;

    /** Accepts only {@code token} as X-VT-Token; serves the files in {@code files} (may be null). */
    public VtServer(String token, File files) { this.token = token; this.files = files; }

    /** Binds 127.0.0.1 on the port (0 = any free port) and starts serving. */
    public VtServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/files/", this::file);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public String api() { return "http://127.0.0.1:" + port() + "/api/"; }

    public String files() { return "http://127.0.0.1:" + port() + "/files/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- accessors for tests ----

    public synchronized List<String> declined() { return List.copyOf(declined); }

    public synchronized List<String> sent(String chat) { return List.copyOf(sent.getOrDefault(chat, List.of())); }

    public synchronized String readMark(String chat) { return readMarks.get(chat); }

    public synchronized int backups() { return backups; }

    /** Last fix {lat, lng, acc} reported for the watcher, or null. */
    public synchronized double[] fix(long watcher) {
        double[] f = fixes.get(watcher);
        return f == null ? null : f.clone();
    }

    /** Marks the watcher as stopped, as POST /api/live/stop does. */
    public synchronized void stopWatcher(long id) { stopped.add(id); }

    // ---- endpoints ----

    private void api(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, null); return; }
            if (!token.equals(ex.getRequestHeaders().getFirst("X-VT-Token"))) { reply(ex, 401, null); return; }
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String out;
            try {
                out = switch (name) {
                    case "decline" -> decline(Json.parse(body));
                    case "send" -> send(Json.parse(body));
                    case "read" -> read(Json.parse(body));
                    case "backup" -> backup();
                    case "live" -> live(Json.parse(body));
                    case "live/stop" -> { stopWatcher(id(Json.parse(body).get("id"))); yield OK; }
                    default -> null;
                };
            } catch (IllegalArgumentException e) {
                reply(ex, 400, null);
                return;
            }
            reply(ex, out == null ? 404 : 200, out);
        }
    }

    private synchronized String decline(Map<String, Object> b) { declined.add(str(b.get("call"))); return OK; }

    private synchronized String send(Map<String, Object> b) {
        String chat = str(b.get("chat")), text = str(b.get("text"));
        if (text.isEmpty()) throw new IllegalArgumentException("empty text");
        sent.computeIfAbsent(chat, k -> new ArrayList<>()).add(text);
        return OK;
    }

    private synchronized String read(Map<String, Object> b) { readMarks.put(str(b.get("chat")), str(b.get("mid"))); return OK; }

    private synchronized String backup() { return "{\"ok\":true,\"backups\":" + ++backups + "}"; }

    private synchronized String live(Map<String, Object> b) {
        if (!(b.get("ids") instanceof List<?> ids)) throw new IllegalArgumentException("no ids");
        double lat = num(b.get("lat")), lng = num(b.get("lng"));
        double acc = b.containsKey("acc") ? num(b.get("acc")) : 0;
        StringJoiner st = new StringJoiner(",", "{\"st\":{", "}}");
        for (Object o : ids) {
            long id = id(o);
            fixes.put(id, new double[] {lat, lng, acc});
            st.add("\"" + id + "\":\"" + (stopped.contains(id) ? "stopped" : "live") + "\"");
        }
        return st.toString();
    }

    /** GET /files/NAME: the file's bytes, or 404. */
    private void file(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"GET".equals(ex.getRequestMethod())) { reply(ex, 405, null); return; }
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            boolean bad = files == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..");
            File f = bad ? null : new File(files, name);
            if (f == null || !f.isFile()) { reply(ex, 404, null); return; }
            byte[] data = Files.readAllBytes(f.toPath());
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(data); }
        }
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) { ex.sendResponseHeaders(code, -1); return; }
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    /** A string or number value as text (7 -> "7"); missing or other -> IllegalArgumentException. */
    private static String str(Object v) {
        if (v instanceof String s) return s;
        if (v instanceof BigDecimal d) return d.toPlainString();
        throw new IllegalArgumentException("expected string");
    }

    private static double num(Object v) {
        if (v instanceof BigDecimal d) return d.doubleValue();
        throw new IllegalArgumentException("expected number");
    }

    private static long id(Object v) { return Long.parseLong(str(v)); }

    /** Tiny reader for flat JSON objects: strings, numbers (as BigDecimal) and arrays. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /** Parses one object; malformed input -> IllegalArgumentException. */
        static Map<String, Object> parse(String text) {
            Json j = new Json(text);
            try {
                Map<String, Object> m = j.object();
                if (j.peek() == 0) return m;
            } catch (IndexOutOfBoundsException e) { /* fall through */ }
            throw new IllegalArgumentException("bad JSON");
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') { i++; return m; }
            while (true) {
                String k = string();
                expect(':');
                m.put(k, value());
                if (next('}')) return m;
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            expect('[');
            if (peek() == ']') { i++; return l; }
            while (true) {
                l.add(value());
                if (next(']')) return l;
            }
        }

        private Object value() {
            char c = peek();
            if (c == '"') return string();
            if (c == '[') return array();
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i)); // NumberFormatException is an IllegalArgumentException
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "nrtbf".indexOf(e);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
            }
            return b.toString();
        }

        /** After a member or element: consumes ',' (false) or the closing char (true). */
        private boolean next(char close) {
            char c = peek();
            if (c != ',' && c != close) throw new IllegalArgumentException("expected , or " + close);
            i++;
            return c == close;
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c);
            i++;
        }

        /** Skips whitespace; the next char, or 0 at the end. */
        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }
    }

    /** Args: [port] [token] [folder]; defaults 8790, dev-token, "." */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        String token = args.length > 1 ? args[1] : "dev-token";
        File folder = new File(args.length > 2 ? args[2] : ".").getAbsoluteFile();
        VtServer s = new VtServer(token, folder).start(port);
        System.out.println("VtServer on " + s.api() + " (token " + token + ", files from " + folder + ")");
    }
}
