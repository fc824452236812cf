// Stand-in for the app's backend (YDY_SERVER_URL), for the app's tests and start: serves the
// app/... endpoints the app calls from the files of a data folder, and records each request.
// Start: java stubs/backend/src/backend/Backend.java <dataDir> [port, default 8480] [appSecret]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data folder: config.properties (appSecret), users.json ([{account, password, name, encKey,
 * extras}]), nav/&lt;appId&gt;.json, splash/&lt;app&gt;.json with splash/&lt;fileId&gt;.&lt;ext&gt;,
 * update/&lt;appId&gt;/&lt;os&gt;/update.json with &lt;version&gt;.&lt;ext&gt; beside it,
 * applets/&lt;appId&gt;/ (manifest.json and pages), files/ (served at /files/); crash reports are
 * written to crash-reports/.
 */
public class Backend {

    public record Request(String method, String uri, Map<String, List<String>> headers, byte[] body) {
        public String path() {
            return URI.create(uri).getPath();
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        Reply(int status, String contentType, byte[] body) {
            this(status, contentType, body, Map.of());
        }
    }

    private final Path data;
    private final byte[] appKey;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final AtomicInteger reportCount = new AtomicInteger();

    public Backend(Path dataDir, int port, String appSecret) throws IOException {
        data = dataDir.toAbsolutePath().normalize();
        if (appSecret == null) {
            Properties config = new Properties();
            try (Reader reader = Files.newBufferedReader(data.resolve("config.properties"))) {
                config.load(reader);
            }
            appSecret = config.getProperty("appSecret");
        }
        appKey = Base64.getDecoder().decode(appSecret.trim());
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static Backend start(Path dataDir, int port, String appSecret) throws IOException {
        Backend backend = new Backend(dataDir, port, appSecret);
        backend.server.start();
        return backend;
    }

    public static Backend start(Path dataDir, int port) throws IOException {
        return start(dataDir, port, null);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the app as YDY_SERVER_URL. */
    public String url() {
        return "http://localhost:" + port() + "/";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests received for one path, e.g. "/app/auth/login". */
    public List<Request> requests(String path) {
        return requests().stream().filter(r -> r.path().equals(path)).toList();
    }

    /** The account a ticket from app/auth/getTicket was issued for, or null. */
    public String ticketAccount(String ticket) {
        return tickets.get(ticket);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8480,
                args.length > 2 ? args[2] : null);
        System.out.println("backend stand-in serving " + backend.data + " at " + backend.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(ex.getRequestHeaders());
        Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), headers, body);
        synchronized (requests) {
            requests.add(req);
        }
        Reply reply;
        try {
            reply = route(req, query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            reply = text(500, e.toString());
        }
        System.out.println(req.method() + " " + req.uri() + " -> " + reply.status());
        reply.headers().forEach(ex.getResponseHeaders()::add);
        if (reply.contentType() != null) ex.getResponseHeaders().add("Content-Type", reply.contentType());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        ex.getResponseBody().write(reply.body());
        ex.close();
    }

    private Reply route(Request req, Map<String, String> q) throws Exception {
        String path = req.path();
        if (path.startsWith("/files/")) {
            Path f = data.resolve("files").resolve(path.substring(7)).normalize();
            return file(f.startsWith(data.resolve("files")) ? f : null, null);
        }
        switch (path) {
            case "/app/common/getNavSetting":
                return json(data.resolve("nav").resolve(q.get("appId") + ".json"));
            case "/app/splash/query": {
                Path f = data.resolve("splash").resolve(q.get("app") + ".json");
                if (!Files.isRegularFile(f)) return empty();
                String sent = q.get("version");
                long version = ((Number) readJson(f).get("version")).longValue();
                return sent == null || version > Long.parseLong(sent) ? json(f) : empty();
            }
            case "/app/splash/download":
                return file(named(data.resolve("splash"), q.get("fileId")), null);
            case "/app/update/query": {
                Path f = data.resolve("update").resolve(q.get("appId")).resolve(q.get("os")).resolve("update.json");
                if (!Files.isRegularFile(f)) return empty();
                return String.valueOf(readJson(f).get("version")).equals(q.get("version")) ? empty() : json(f);
            }
            case "/app/update/download": {
                Path dir = data.resolve("update").resolve(q.get("appId")).resolve(q.get("os"));
                return file(named(dir, q.get("version")), null);
            }
            case "/app/applet/query": {
                Path manifest = data.resolve("applets").resolve(q.get("appId")).resolve("manifest.json");
                if (!Files.isRegularFile(manifest)) return text(404, "applet not found");
                String version = (String) readJson(manifest).get("version");
                if (version.equals(q.get("version"))) return text(404, "no newer version");
                return new Reply(200, "application/json; charset=utf-8", Json.write(version).getBytes(StandardCharsets.UTF_8));
            }
            case "/app/applet/download":
                return appletZip(q.get("appId"), q.get("version"));
            case "/app/auth/login":
                return login(req);
            case "/app/auth/getTicket":
                return ticket(req);
            case "/app/common/uploadCrashReport": {
                Path dir = Files.createDirectories(data.resolve("crash-reports"));
                Files.write(dir.resolve(System.currentTimeMillis() + "-" + reportCount.incrementAndGet() + ".json"), req.body());
                return empty();
            }
            case "/app/pdf/convert": {
                Reply r = fetch(q.get("url"));
                if (r.status() != 200 || r.contentType().startsWith("application/pdf")) return r;
                return text(415, "only a PDF can be passed through: " + r.contentType());
            }
            case "/app/file/forward": {
                String url = q.get("url");
                if (q.containsKey("encUrl")) url = new String(aes(Cipher.DECRYPT_MODE,
                        Base64.getMimeDecoder().decode(q.get("encUrl"))), StandardCharsets.UTF_8);
                return fetch(url);
            }
            default:
                return text(404, "not found: " + path);
        }
    }

    private Reply login(Request req) throws Exception {
        Map<String, Object> info = Json.parseObject(req.bodyText());
        Map<String, Object> cred;
        try {
            cred = Json.parseObject(new String(aes(Cipher.DECRYPT_MODE,
                    Base64.getMimeDecoder().decode((String) info.get("credential"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return text(400, "invalid credential");
        }
        for (Object o : Json.parseList(Files.readString(data.resolve("users.json")))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> user = (Map<String, Object>) o;
            if (user.get("account").equals(cred.get("account")) && user.get("password").equals(cred.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                Map<String, Object> session = new LinkedHashMap<>();
                for (String key : new String[]{"account", "name", "encKey", "extras"}) session.put(key, user.get(key));
                return new Reply(200, "application/json; charset=utf-8", Json.write(session).getBytes(StandardCharsets.UTF_8),
                        Map.of("Set-Cookie", "app_token=" + token + "; Path=/; Max-Age=86400; HttpOnly"));
            }
        }
        return text(401, "invalid account or password");
    }

    private Reply ticket(Request req) {
        Map<String, Object> user = null;
        String cookies = req.header("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("app_token") && kv.length == 2 && sessions.containsKey(kv[1])) user = sessions.get(kv[1]);
            }
        }
        if (user == null) return text(401, "not logged in");
        Map<String, Object> query = Json.parseObject(req.bodyText());
        String ticket = query.get("type") + "-" + UUID.randomUUID();
        tickets.put(ticket, (String) user.get("account"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("account", user.get("account"));
        result.put("name", user.get("name"));
        result.put("ticket", ticket);
        return new Reply(200, "application/json; charset=utf-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
    }

    private Reply appletZip(String appId, String version) throws IOException {
        Path dir = data.resolve("applets").resolve(appId);
        Path manifest = dir.resolve("manifest.json");
        if (!Files.isRegularFile(manifest) || !readJson(manifest).get("version").equals(version)) {
            return text(404, "applet version not found");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        byte[] body = bytes.toByteArray();
        return new Reply(200, "application/zip", body, Map.of("X-File-Size", String.valueOf(body.length)));
    }

    /** Fetches an address, relative ones from this server, and passes the file through. */
    private Reply fetch(String url) throws IOException {
        URL target = new URL(new URL(url()), url);
        URLConnection conn = target.openConnection();
        try {
            if (conn instanceof HttpURLConnection http && http.getResponseCode() != 200) {
                return text(http.getResponseCode(), "fetch failed: " + http.getResponseCode() + " " + http.getResponseMessage());
            }
            byte[] body;
            try (InputStream in = conn.getInputStream()) {
                body = in.readAllBytes();
            }
            String name = Paths.get(target.getPath()).getFileName().toString();
            String disposition = conn.getHeaderField("Content-Disposition");
            if (disposition == null) disposition = "inline; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            String type = conn.getContentType();
            return new Reply(200, type == null || type.startsWith("content/unknown") ? mime(name) : type, body,
                    Map.of("Content-Disposition", disposition, "X-File-Size", String.valueOf(body.length)));
        } catch (IOException e) {
            return text(502, "fetch failed: " + e);
        }
    }

    private byte[] aes(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(appKey, "AES"));
        return cipher.doFinal(input);
    }

    /** The file in dir named base or base.ext. */
    private static Path named(Path dir, String base) throws IOException {
        if (base == null || !Files.isDirectory(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> {
                String n = f.getFileName().toString();
                return n.equals(base) || n.startsWith(base + ".") && n.indexOf('.', base.length() + 1) < 0;
            }).findFirst().orElse(null);
        }
    }

    private Reply file(Path f, String type) throws IOException {
        if (f == null || !Files.isRegularFile(f)) return text(404, "file not found");
        byte[] body = Files.readAllBytes(f);
        return new Reply(200, type != null ? type : mime(f.getFileName().toString()), body,
                Map.of("X-File-Size", String.valueOf(body.length)));
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "apk" -> "application/vnd.android.package-archive";
            case "pdf" -> "application/pdf";
            case "json" -> "application/json; charset=utf-8";
            case "m3u8" -> "application/vnd.apple.mpegurl";
            case "mp3" -> "audio/mpeg";
            case "mp4" -> "video/mp4";
            case "webp" -> "image/webp";
            default -> {
                String guessed = URLConnection.guessContentTypeFromName(name);
                yield guessed != null ? guessed : "application/octet-stream";
            }
        };
    }

    private Reply json(Path f) throws IOException {
        return file(f, "application/json; charset=utf-8");
    }

    private static Reply empty() {
        return new Reply(200, null, new byte[0]);
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> readJson(Path f) throws IOException {
        return Json.parseObject(Files.readString(f));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int p;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parseObject(String text) {
            return (Map<String, Object>) new Json(text).value();
        }

        static List<Object> parseList(String text) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) new Json(text).value();
            return list;
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(p))) p++;
            return s.charAt(p);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                p++;
                while (next() != '}') {
                    String key = (String) value();
                    next();
                    p++;
                    map.put(key, value());
                    if (next() == ',') p++;
                }
                p++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                p++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') p++;
                }
                p++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (p++; s.charAt(p) != '"'; p++) {
                    char ch = s.charAt(p);
                    if (ch == '\\') {
                        ch = s.charAt(++p);
                        switch (ch) {
                            case 'n' -> ch = '\n';
                            case 't' -> ch = '\t';
                            case 'r' -> ch = '\r';
                            case 'b' -> ch = '\b';
                            case 'f' -> ch = '\f';
                            case 'u' -> {
                                ch = (char) Integer.parseInt(s.substring(p + 1, p + 5), 16);
                                p += 4;
                            }
                            default -> { }
                        }
                    }
                    sb.append(ch);
                }
                p++;
                return sb.toString();
            }
            int start = p;
            while (p < s.length() && ",}] \t\r\n".indexOf(s.charAt(p)) < 0) p++;
            String word = s.substring(start, p);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            };
        }

        static String write(Object v) {
            if (v instanceof Map<?, ?> map) {
                StringBuilder sb = new StringBuilder("{");
                map.forEach((k, val) -> sb.append(sb.length() > 1 ? "," : "").append(write(k)).append(':').append(write(val)));
                return sb.append('}').toString();
            }
            if (v instanceof List<?> list) {
                StringBuilder sb = new StringBuilder("[");
                list.forEach(val -> sb.append(sb.length() > 1 ? "," : "").append(write(val)));
                return sb.append(']').toString();
            }
            if (v instanceof String str) {
                StringBuilder sb = new StringBuilder("\"");
                for (char ch : str.toCharArray()) {
                    if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                    else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
                return sb.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
