// Stand-in for the app's backend server: a small in-memory HTTP server (JDK
// com.sun.net.httpserver only, JSON via org.json) with user accounts, access and
// refresh tokens, owned tracks, restore codes, the track list and the
// encrypted track files. Nothing is persisted; state lives while it runs.
package stub.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class BackendServer {
    private static final long ACCESS_TOKEN_LIFETIME = 30L * 60L * 1000L;
    private static final int HEADER_SIZE = 100;
    private static final int ENCRYPTED_PART = 104;
    private static final int TRAILER_SIZE = 8;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final File keyFile;
    private final Map<String, Track> tracks = new LinkedHashMap<String, Track>();

    // All mutable state below is guarded by "lock".
    private final Object lock = new Object();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Session> accessTokens = new HashMap<String, Session>();
    private final Map<String, Session> refreshTokens = new HashMap<String, Session>();
    private final Map<String, List<String>> restoreCodes = new HashMap<String, List<String>>();
    private final Map<String, byte[]> fileCache = new HashMap<String, byte[]>();

    private static class Track {
        String id;
        String name;
        String description;
        boolean free;
        String file;
    }

    private static class User {
        String password;
        String nickname;
        final Set<String> owned = new LinkedHashSet<String>();
    }

    private static class Session {
        String username;
        String accessToken;
        String refreshToken;
        long expiresAt;
    }

    private BackendServer(int port, File dataDir, File keyFile) throws IOException {
        this.dataDir = dataDir;
        this.keyFile = keyFile;
        loadTracks();
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "BackendServer-worker");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                handleExchange(exchange);
            }
        });
    }

    public static BackendServer start(int port, File dataDir, File keyFile) throws IOException {
        BackendServer backend = new BackendServer(port, dataDir, keyFile);
        backend.server.start();
        return backend;
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addRestoreCode(String code, String... trackIds) {
        synchronized (lock) {
            restoreCodes.put(code, new ArrayList<String>(Arrays.asList(trackIds)));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: BackendServer port [dataDir] [keyFile]");
            return;
        }
        int port = Integer.parseInt(args[0]);
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/backend");
        File keyFile = new File(args.length > 2 ? args[2] : "src/main/assets/icon.apk");
        BackendServer backend = start(port, dataDir, keyFile);
        System.out.println(backend.rootUrl());
        new CountDownLatch(1).await();
    }

    // ---- request handling ----

    private void handleExchange(HttpExchange ex) {
        int status = 500;
        try {
            status = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = sendJson(ex, 500, error(500, "服务器内部错误"));
            } catch (Exception ignored) {
                // headers may already have been sent
            }
        } finally {
            ex.close();
            System.out.println("BackendServer: " + ex.getRequestMethod() + " "
                    + ex.getRequestURI() + " -> " + status);
        }
    }

    private int dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        Map<String, String> params = readParams(ex);

        if (post && path.equals("user/register")) {
            return register(ex, params);
        } else if (post && path.equals("user/login")) {
            return login(ex, params);
        } else if (get && path.equals("user/info")) {
            return userInfo(ex);
        } else if (post && path.equals("user/refresh")) {
            return refresh(ex, params);
        } else if (post && path.equals("user/password")) {
            return changePassword(ex, params);
        } else if (post && path.equals("user/logout")) {
            return logout(ex);
        } else if (get && path.equals("orders")) {
            return orders(ex);
        } else if (post && path.equals("orders/restore")) {
            return restore(ex, params);
        } else if (get && path.equals("tracks")) {
            return trackList(ex);
        } else if (get && path.startsWith("tracks/")) {
            return trackFile(ex, path.substring("tracks/".length()));
        }
        return sendJson(ex, 404, error(404, "接口不存在"));
    }

    private int register(HttpExchange ex, Map<String, String> params) throws Exception {
        String username = params.get("username");
        String password = params.get("password");
        if (isEmpty(username) || isEmpty(password)) {
            return sendJson(ex, 400, error(1000, "用户名和密码不能为空"));
        }
        synchronized (lock) {
            if (users.containsKey(username)) {
                return sendJson(ex, 400, error(1001, "用户已存在"));
            }
            User user = new User();
            user.password = password;
            String nickname = params.get("nickname");
            user.nickname = isEmpty(nickname) ? username : nickname;
            users.put(username, user);
        }
        return sendJson(ex, 200, new JSONObject().put("username", username).toString());
    }

    private int login(HttpExchange ex, Map<String, String> params) throws Exception {
        String username = params.get("username");
        String password = params.get("password");
        Session session;
        synchronized (lock) {
            User user = username == null ? null : users.get(username);
            if (user == null || password == null || !user.password.equals(password)) {
                return sendJson(ex, 400, error(1002, "用户名或密码错误"));
            }
            session = newSession(username);
        }
        return sendJson(ex, 200, tokenJson(session));
    }

    private int userInfo(HttpExchange ex) throws Exception {
        JSONObject info;
        synchronized (lock) {
            Session session = validSession(ex);
            if (session == null) {
                return unauthorized(ex);
            }
            User user = users.get(session.username);
            info = new JSONObject().put("username", session.username).put("nickname", user.nickname);
        }
        return sendJson(ex, 200, info.toString());
    }

    private int refresh(HttpExchange ex, Map<String, String> params) throws Exception {
        String refreshToken = params.get("refresh_token");
        Session session;
        synchronized (lock) {
            Session old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
            if (old == null) {
                return sendJson(ex, 400, error(1113, "登录超时,请重新登录"));
            }
            session = newSession(old.username);
        }
        return sendJson(ex, 200, tokenJson(session));
    }

    private int changePassword(HttpExchange ex, Map<String, String> params) throws Exception {
        String username = params.get("username");
        String password = params.get("password");
        synchronized (lock) {
            User user = username == null ? null : users.get(username);
            if (user == null) {
                return sendJson(ex, 400, error(1003, "用户不存在"));
            }
            if (isEmpty(password)) {
                return sendJson(ex, 400, error(1000, "密码不能为空"));
            }
            user.password = password;
        }
        return sendJson(ex, 200, "{}");
    }

    private int logout(HttpExchange ex) throws Exception {
        synchronized (lock) {
            Session session = validSession(ex);
            if (session == null) {
                return unauthorized(ex);
            }
            accessTokens.remove(session.accessToken);
            refreshTokens.remove(session.refreshToken);
        }
        return sendJson(ex, 200, "{}");
    }

    private int orders(HttpExchange ex) throws Exception {
        List<String> owned;
        synchronized (lock) {
            Session session = validSession(ex);
            if (session == null) {
                return unauthorized(ex);
            }
            owned = new ArrayList<String>(users.get(session.username).owned);
        }
        return sendJson(ex, 200, orderArray(owned));
    }

    private int restore(HttpExchange ex, Map<String, String> params) throws Exception {
        String code = params.get("code");
        List<String> unlocked;
        synchronized (lock) {
            List<String> ids = isEmpty(code) ? null : restoreCodes.get(code);
            if (ids == null) {
                return sendJson(ex, 400, error(1201, "激活码无效"));
            }
            unlocked = new ArrayList<String>(ids);
            Session session = validSession(ex);
            if (session != null) {
                users.get(session.username).owned.addAll(unlocked);
            }
        }
        return sendJson(ex, 200, orderArray(unlocked));
    }

    private int trackList(HttpExchange ex) throws Exception {
        JSONArray array = new JSONArray();
        for (Track t : tracks.values()) {
            array.put(new JSONObject()
                    .put("id", t.id)
                    .put("name", t.name)
                    .put("description", t.description)
                    .put("free", t.free));
        }
        return sendJson(ex, 200, array.toString());
    }

    private int trackFile(HttpExchange ex, String id) throws Exception {
        Track track = tracks.get(id);
        if (track == null) {
            return sendJson(ex, 404, error(404, "曲目不存在"));
        }
        byte[] data = encryptedFile(track);
        int len = data.length;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/octet-stream");
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            if (dash > 0) {
                try {
                    long start = Long.parseLong(spec.substring(0, dash).trim());
                    String endText = spec.substring(dash + 1).trim();
                    long end = endText.isEmpty() ? len - 1 : Math.min(Long.parseLong(endText), len - 1);
                    if (start >= len) {
                        h.set("Content-Range", "bytes */" + len);
                        ex.sendResponseHeaders(416, -1);
                        return 416;
                    }
                    if (end >= start) {
                        h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
                        int count = (int) (end - start + 1);
                        ex.sendResponseHeaders(206, count);
                        OutputStream out = ex.getResponseBody();
                        out.write(data, (int) start, count);
                        out.close();
                        return 206;
                    }
                } catch (NumberFormatException ignored) {
                    // malformed range: fall through and send the whole file
                }
            }
        }
        ex.sendResponseHeaders(200, len);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
        return 200;
    }

    // ---- helpers ----

    private Session newSession(String username) {
        Session s = new Session();
        s.username = username;
        s.accessToken = randomToken();
        s.refreshToken = randomToken();
        s.expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME;
        accessTokens.put(s.accessToken, s);
        refreshTokens.put(s.refreshToken, s);
        return s;
    }

    private String tokenJson(Session s) throws JSONException {
        long seconds = Math.max(0, (s.expiresAt - System.currentTimeMillis()) / 1000);
        return new JSONObject()
                .put("access_token", s.accessToken)
                .put("refresh_token", s.refreshToken)
                .put("expires_in", seconds)
                .toString();
    }

    /** Must be called holding lock. Returns null for a missing, unknown, expired or revoked token. */
    private Session validSession(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Session s = accessTokens.get(header.substring(7).trim());
        if (s == null || System.currentTimeMillis() >= s.expiresAt) {
            return null;
        }
        return s;
    }

    private String orderArray(List<String> trackIds) throws JSONException {
        JSONArray array = new JSONArray();
        for (String id : trackIds) {
            Track t = tracks.get(id);
            array.put(new JSONObject().put("pid", id).put("name", t == null ? "" : t.name));
        }
        return array.toString();
    }

    private int unauthorized(HttpExchange ex) throws Exception {
        return sendJson(ex, 401, error(401, "请先登录"));
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("message", message).toString();
    }

    private static int sendJson(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
        return status;
    }

    private static Map<String, String> readParams(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        InputStream in = ex.getRequestBody();
        byte[] body = in.readAllBytes();
        in.close();
        parseForm(new String(body, StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void loadTracks() throws IOException {
        File file = new File(dataDir, "tracks.json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Track t = new Track();
                t.id = o.getString("id");
                t.name = o.optString("name");
                t.description = o.optString("description");
                t.free = o.optBoolean("free");
                t.file = o.optString("file");
                tracks.put(t.id, t);
            }
        } catch (JSONException e) {
            throw new IOException("bad " + file + ": " + e.getMessage(), e);
        }
    }

    /** The track's audio in the app's downloaded-file format, built once and cached. */
    private byte[] encryptedFile(Track track) throws Exception {
        synchronized (lock) {
            byte[] cached = fileCache.get(track.id);
            if (cached != null) {
                return cached;
            }
        }
        byte[] audio = Files.readAllBytes(new File(dataDir, track.file).toPath());
        if (audio.length < ENCRYPTED_PART) {
            throw new IOException("audio file too short: " + track.file);
        }
        byte[] raw = Files.readAllBytes(keyFile.toPath());
        if (raw.length != 8) {
            throw new IOException("key file must hold 8 bytes: " + keyFile);
        }
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i += 2) {
            key[i] = raw[i + 1];
            key[i + 1] = raw[i];
        }
        SecretKey secret = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] encrypted = cipher.doFinal(audio, 0, ENCRYPTED_PART);

        byte[] out = new byte[HEADER_SIZE + audio.length + TRAILER_SIZE];
        System.arraycopy(audio, 0, out, HEADER_SIZE, audio.length);
        System.arraycopy(encrypted, 0, out, HEADER_SIZE, ENCRYPTED_PART);
        System.arraycopy(encrypted, ENCRYPTED_PART, out, out.length - TRAILER_SIZE, TRAILER_SIZE);
        synchronized (lock) {
            fileCache.put(track.id, out);
        }
        return out;
    }
}
