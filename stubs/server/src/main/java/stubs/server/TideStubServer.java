/*
 * A stand-in for the tide & fishing app's HTTP server (the one behind data/remote/TideApi.kt),
 * for local runs and tests. It is not the real service: tides, sun and moon, weather, fishing
 * scores and satellite tiles are computed from each request by small models (TideModel, Astro,
 * Weather, Tiles); accounts, marks, feedback tickets and analytics live in memory only.
 *
 * Run: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args=8080
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TideStubServer {
    static final ZoneId SH = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Pattern PHONE = Pattern.compile("\\+?\\d{5,15}");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_\\p{IsHan}]{3,20}");
    private static final Pattern TILE = Pattern.compile("api/satellite-tile/([^/]+)/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})");
    private static final Pattern REPLY = Pattern.compile("api/feedback/(\\d{1,9})/reply");
    private static final long OTP_TTL_MS = 5 * 60_000;

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final String sdkSecret = hex(16);
    private final JsonArray stations, ports;

    // Accounts and tickets: guarded by `this`.
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>();
    private final Map<String, Object[]> pendingVip = new HashMap<>();
    private final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private int nextUserId = 1001, nextTicketId = 1, nextReplyId = 1;

    // Recorded fire-and-forget posts.
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> spots = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> behaviors = new CopyOnWriteArrayList<>();
    private final AtomicInteger installs = new AtomicInteger();

    private static final class User {
        final int id;
        final String createdAt = stamp();
        String phone, username, wechat, nickname, salt, passHash, vipExpiry;
        boolean vip;
        List<Map<String, Object>> marks = new ArrayList<>();
        User(int id) { this.id = id; }
    }

    private record Otp(String code, long expiresAt) {}

    private static final class Ticket {
        int id;
        Integer userId;
        String deviceId, content, contact, status = "pending", createdAt = stamp();
        final List<Map<String, Object>> replies = new ArrayList<>();
    }

    /** An error answered as {"error": message} with the given status. */
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message, null, false, false); this.status = status; }
    }

    // ───────────────────────────── lifecycle / public API ─────────────────────────────

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static TideStubServer start(int port) {
        try {
            return new TideStubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TideStubServer(int port) throws IOException {
        JsonObject data;
        try (InputStream in = TideStubServer.class.getResourceAsStream("/stations.json")) {
            if (in == null) throw new IOException("stations.json missing from the classpath");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        stations = data.getAsJsonArray("stations");
        ports = data.getAsJsonArray("ports");
        for (JsonElement e : stations) {
            String id = e.getAsJsonObject().get("id").getAsString();
            if (id.startsWith("mark_") || id.contains(",")) throw new IllegalStateException("bad station id " + id);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "tide-stub-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        TideStubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ───────────────────────────── test hooks ─────────────────────────────

    /** Sets VIP for an account named by id, phone or username; unknown phone/username applies when created. */
    public synchronized void setVip(String account, boolean vip, String expiry) {
        for (User u : users.values()) {
            if (account.equals(String.valueOf(u.id)) || account.equals(u.phone)
                    || (u.username != null && account.equalsIgnoreCase(u.username))) {
                u.vip = vip;
                u.vipExpiry = expiry;
                return;
            }
        }
        pendingVip.put(account, new Object[] {vip, expiry});
    }

    /** Adds an admin reply to a ticket and marks it "replied". */
    public synchronized void adminReply(int ticketId, String content) {
        Ticket t = tickets.get(ticketId);
        if (t == null) throw new IllegalArgumentException("no ticket " + ticketId);
        t.replies.add(reply(content, true));
        t.status = "replied";
    }

    /** The last code sent to a phone, or null. */
    public synchronized String lastOtp(String phone) { return lastOtps.get(phone == null ? null : phone.trim()); }

    public int installCount() { return installs.get(); }

    /** Names of the analytics events posted to api/v1/collect, in order. */
    public List<String> events() { return List.copyOf(events); }

    /** Spots posted to api/spots: name, lat, lon, description, device_id, user_id. */
    public List<Map<String, Object>> spots() { return List.copyOf(spots); }

    /** Bodies posted to api/user/behavior. */
    public List<Map<String, Object>> behaviors() { return List.copyOf(behaviors); }

    /** The SDK secret answered by api/config/sdk-key. */
    public String sdkSecret() { return sdkSecret; }

    // ───────────────────────────── HTTP plumbing ─────────────────────────────

    private static final class Req {
        final String method, path, device, bearer;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getRawPath();
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            path = p;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    query.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
                }
            }
            String d = ex.getRequestHeaders().getFirst("x-device-id");
            device = d == null || d.isBlank() ? null : d.trim();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            bearer = auth == null ? null : auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
            raw = ex.getRequestBody().readAllBytes();
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        void allow(String... methods) {
            if (!Arrays.asList(methods).contains(method)) throw new ApiError(405, "不支持的请求方法: " + method);
        }

        JsonObject body() {
            try {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (JsonParseException ignored) {
                // answered below
            }
            throw new ApiError(400, "请求体必须是 JSON 对象");
        }
    }

    private void handle(HttpExchange ex) {
        try {
            int status = 200;
            String type = JSON_TYPE;
            byte[] out;
            try {
                Object res = route(new Req(ex));
                if (res instanceof byte[] bytes) {
                    out = bytes;
                    type = "image/jpeg";
                } else {
                    out = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
                }
            } catch (ApiError e) {
                status = e.status;
                out = GSON.toJson(obj("error", e.getMessage())).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                status = 500;
                out = GSON.toJson(obj("error", "服务器内部错误: " + e)).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Object route(Req r) throws IOException {
        String p = r.path;
        Matcher m = TILE.matcher(p);
        if (m.matches()) {
            r.allow("GET");
            return tile(r, m);
        }
        m = REPLY.matcher(p);
        if (m.matches()) {
            r.allow("POST");
            return feedbackReply(r, Integer.parseInt(m.group(1)));
        }
        switch (p) {
            case "api/ports": r.allow("GET"); return obj("ok", true, "ports", ports);
            case "api/stations": r.allow("GET"); return obj("stations", stations);
            case "api/tides": {
                r.allow("GET");
                double[] pl = place(r);
                return new TideModel(pl[0], pl[1]).day(date(r), new Weather(pl[0], pl[1]));
            }
            case "api/tides/forecast": r.allow("GET"); return forecast(r);
            case "api/sunmoon": {
                r.allow("GET");
                double[] pl = place(r);
                return obj("data", Astro.sunmoon(date(r), pl[0], pl[1]));
            }
            case "api/fishing-score/24h": {
                r.allow("GET");
                double[] pl = place(r);
                return new TideModel(pl[0], pl[1]).fishingScore(date(r));
            }
            case "api/weather/now": r.allow("GET"); return weather(r).now(LocalDateTime.now(SH));
            case "api/weather/hourly": r.allow("GET"); return obj("hourly", weather(r).hourly(LocalDateTime.now(SH)));
            case "api/weather/daily": r.allow("GET"); return obj("daily", weather(r).daily(LocalDate.now(SH), 7));
            case "api/satellite-offline-dates": {
                r.allow("GET");
                double[] pl = place(r);
                return obj("dates", Tiles.dates(pl[0], pl[1], LocalDate.now(SH)));
            }
            case "api/spots": r.allow("POST"); return spot(r);
            case "api/auth/wechat": r.allow("POST"); return loginWechat(r);
            case "api/auth/send-otp": r.allow("POST"); return sendOtp(r);
            case "api/auth/verify-otp": r.allow("POST"); return verifyOtp(r);
            case "api/auth/aliyun-phone": r.allow("POST"); return loginAliyun(r);
            case "api/auth/account/check-username": r.allow("GET"); return checkUsername(r);
            case "api/auth/account/register": r.allow("POST"); return register(r);
            case "api/auth/account/login": r.allow("POST"); return loginAccount(r);
            case "api/user/me": r.allow("GET"); return me(r);
            case "api/user/marks": r.allow("GET"); return marks(r);
            case "api/user/marks/sync": r.allow("POST"); return syncMarks(r);
            case "api/user/account": r.allow("DELETE"); return deleteAccount(r);
            case "api/feedback":
                r.allow("GET", "POST");
                return r.method.equals("GET") ? feedbackList(r) : feedbackSubmit(r);
            case "api/config/sdk-key": r.allow("GET"); return obj("secret", sdkSecret);
            case "api/v1/collect": r.allow("POST"); return collect(r);
            case "api/track/install": r.allow("POST"); r.body(); installs.incrementAndGet(); return obj("ok", true);
            case "api/user/behavior": r.allow("POST"); behaviors.add(toMap(r.body())); return obj("ok", true);
            default: throw new ApiError(404, "未知接口: /" + p);
        }
    }

    // ───────────────────────────── parameters and JSON helpers ─────────────────────────────

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String stamp() { return LocalDateTime.now(SH).format(STAMP); }

    private static double number(String name, String text, double limit) {
        if (text == null || text.isBlank()) throw new ApiError(400, "缺少参数 " + name);
        try {
            double v = Double.parseDouble(text.trim());
            if (Double.isFinite(v) && Math.abs(v) <= limit) return v;
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new ApiError(400, "参数 " + name + " 无效: " + text);
    }

    /** An optional whole number from the query: the fallback when absent, 400 when it isn't one. */
    private static int optionalInt(Req r, String name, int fallback) {
        String text = r.query.get(name);
        if (text == null || text.isBlank()) return fallback;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "参数 " + name + " 无效: " + text);
        }
    }

    /** {lat, lon} from the query. */
    private static double[] place(Req r) {
        return new double[] {number("lat", r.query.get("lat"), 90), number("lon", r.query.get("lon"), 180)};
    }

    private static Weather weather(Req r) {
        double[] pl = place(r);
        return new Weather(pl[0], pl[1]);
    }

    /** The date query parameter (yyyy-MM-dd, Shanghai); today when absent. */
    private static LocalDate date(Req r) {
        String s = r.query.get("date");
        if (s == null || s.isBlank()) return LocalDate.now(SH);
        try {
            LocalDate d = LocalDate.parse(s.trim());
            if (d.getYear() >= 1900 && d.getYear() <= 2100) return d;
        } catch (DateTimeParseException ignored) {
            // answered below
        }
        throw new ApiError(400, "参数 date 无效（应为 yyyy-MM-dd）: " + s);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : null;
    }

    private static Double num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            double v = s == null ? Double.NaN : Double.parseDouble(s);
            return Double.isFinite(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonObject o) { return GSON.fromJson(o, Map.class); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ───────────────────────────── tides and tiles ─────────────────────────────

    private static Map<String, Object> forecast(Req r) {
        double[] pl = place(r);
        LocalDate start = date(r);
        int days = Math.max(1, Math.min(60, optionalInt(r, "days", 35)));
        TideModel model = new TideModel(pl[0], pl[1]);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < days; i++) out.add(model.forecastDay(start.plusDays(i)));
        return obj("forecast", out);
    }

    private static byte[] tile(Req r, Matcher m) throws IOException {
        LocalDate date;
        try {
            date = LocalDate.parse(m.group(1));
        } catch (DateTimeParseException e) {
            throw new ApiError(400, "日期无效: " + m.group(1));
        }
        int z = Integer.parseInt(m.group(2)), x = Integer.parseInt(m.group(3)), y = Integer.parseInt(m.group(4));
        if (z > 20 || x >= (1 << z) || y >= (1 << z)) throw new ApiError(404, "瓦片不存在");
        return Tiles.jpeg(date, z, x, y, optionalInt(r, "q", 92));
    }

    // ───────────────────────────── accounts ─────────────────────────────

    private static Map<String, Object> userJson(User u) {
        return obj("id", u.id, "phone", u.phone, "nickname", u.nickname, "is_vip", u.vip,
                "vip_expiry_at", u.vipExpiry, "created_at", u.createdAt);
    }

    private User newUser() {
        User u = new User(nextUserId++);
        users.put(u.id, u);
        return u;
    }

    /** Applies a VIP set by a test before the account existed. */
    private void applyPendingVip(User u) {
        for (String key : new String[] {u.phone, u.username}) {
            Object[] v = key == null ? null : pendingVip.remove(key);
            if (v != null) {
                u.vip = (Boolean) v[0];
                u.vipExpiry = (String) v[1];
            }
        }
    }

    private Map<String, Object> login(User u) {
        String token = hex(24);
        tokens.put(token, u.id);
        return obj("token", token, "user", userJson(u));
    }

    private static String phone(String s) {
        if (s == null || !PHONE.matcher(s).matches()) throw new ApiError(400, "手机号格式不正确");
        return s;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        User u = newUser();
        u.phone = phone;
        u.nickname = "钓友" + phone.substring(phone.length() - 4);
        applyPendingVip(u);
        return u;
    }

    /** The account of the bearer token; 401 when it is missing or unknown. */
    private User requireUser(Req r) {
        if (r.bearer == null || r.bearer.isEmpty()) throw new ApiError(401, "未登录");
        Integer id = tokens.get(r.bearer);
        User u = id == null ? null : users.get(id);
        if (u == null) throw new ApiError(401, "登录已失效，请重新登录");
        return u;
    }

    private synchronized Map<String, Object> sendOtp(Req r) {
        String phone = phone(str(r.body(), "phone"));
        // No message is sent: the code is returned in the response body and also kept for lastOtp,
        // so a client or test can finish verify-otp with it straight away.
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(phone, new Otp(code, System.currentTimeMillis() + OTP_TTL_MS));
        lastOtps.put(phone, code);
        return obj("ok", true, "code", code);
    }

    private synchronized Map<String, Object> verifyOtp(Req r) {
        JsonObject b = r.body();
        String phone = phone(str(b, "phone")), code = str(b, "code");
        Otp otp = otps.get(phone);
        if (otp == null || !otp.code().equals(code) || otp.expiresAt() < System.currentTimeMillis()) {
            throw new ApiError(400, "验证码错误或已过期");
        }
        otps.remove(phone);
        return login(userByPhone(phone));
    }

    /** Any code is accepted; the same code always stands for the same account. */
    private synchronized Map<String, Object> loginWechat(Req r) {
        String code = str(r.body(), "code");
        if (code == null || code.isEmpty()) throw new ApiError(400, "缺少微信授权码");
        for (User u : users.values()) if (code.equals(u.wechat)) return login(u);
        User u = newUser();
        u.wechat = code;
        u.nickname = "微信钓友" + sha256(code).substring(0, 4).toUpperCase(Locale.ROOT);
        return login(u);
    }

    /** One-tap login: the token stands for the phone number itself. */
    private synchronized Map<String, Object> loginAliyun(Req r) {
        String token = str(r.body(), "token");
        if (token == null || !PHONE.matcher(token).matches()) throw new ApiError(400, "号码认证失败");
        return login(userByPhone(token));
    }

    /** Why a username can't be registered, or null when it can. */
    private String usernameProblem(String name) {
        if (name == null || name.isEmpty()) return "用户名不能为空";
        if (!USERNAME.matcher(name).matches()) return "用户名需为3-20位字母、数字、下划线或汉字";
        for (User u : users.values()) if (name.equalsIgnoreCase(u.username)) return "用户名已被占用";
        return null;
    }

    private synchronized Map<String, Object> checkUsername(Req r) {
        String name = r.query.get("username");
        String reason = usernameProblem(name == null ? null : name.trim());
        return obj("available", reason == null, "reason", reason);
    }

    private synchronized Map<String, Object> register(Req r) {
        JsonObject b = r.body();
        String name = str(b, "username");
        JsonElement pe = b.get("password");
        String password = pe != null && pe.isJsonPrimitive() ? pe.getAsString() : null;
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(400, "用户名和密码不能为空");
        }
        String problem = usernameProblem(name);
        if (problem != null) throw new ApiError(problem.equals("用户名已被占用") ? 409 : 400, problem);
        if (password.length() < 6) throw new ApiError(400, "密码至少6位");
        User u = newUser();
        u.username = name;
        u.nickname = name;
        u.salt = hex(16);
        u.passHash = sha256(u.salt + ":" + password);
        applyPendingVip(u);
        return login(u);
    }

    private synchronized Map<String, Object> loginAccount(Req r) {
        JsonObject b = r.body();
        String name = str(b, "username");
        JsonElement pe = b.get("password");
        String password = pe != null && pe.isJsonPrimitive() ? pe.getAsString() : null;
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(400, "用户名和密码不能为空");
        }
        for (User u : users.values()) {
            if (name.equalsIgnoreCase(u.username) && u.passHash.equals(sha256(u.salt + ":" + password))) return login(u);
        }
        throw new ApiError(400, "用户名或密码错误");
    }

    private synchronized Map<String, Object> me(Req r) { return obj("user", userJson(requireUser(r))); }

    private synchronized Map<String, Object> marks(Req r) { return obj("marks", List.copyOf(requireUser(r).marks)); }

    /** Replaces the account's marks with the posted full list; entries without id or coordinates are dropped. */
    private synchronized Map<String, Object> syncMarks(Req r) {
        User u = requireUser(r);
        JsonElement arr = r.body().get("marks");
        if (arr == null || !arr.isJsonArray()) throw new ApiError(400, "marks 必须是数组");
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : arr.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String id = str(o, "id"), name = str(o, "name");
            Double lat = num(o, "lat"), lon = num(o, "lon");
            if (id == null || id.isEmpty() || lat == null || lon == null) continue;
            list.add(obj("id", id, "name", name == null ? "" : name, "lat", lat, "lon", lon));
        }
        u.marks = list;
        return obj("ok", true, "count", list.size());
    }

    private synchronized Map<String, Object> deleteAccount(Req r) {
        User u = requireUser(r);
        users.remove(u.id);
        tokens.values().removeIf(id -> id == u.id);
        return obj("ok", true);
    }

    // ───────────────────────────── feedback ─────────────────────────────

    /** The account of a valid bearer token, else null (feedback also works per device). */
    private Integer optionalUser(Req r) {
        Integer id = r.bearer == null ? null : tokens.get(r.bearer);
        return id != null && users.containsKey(id) ? id : null;
    }

    private static boolean visible(Ticket t, Integer uid, String device) {
        return (uid != null && uid.equals(t.userId)) || (t.userId == null && device != null && device.equals(t.deviceId));
    }

    private Map<String, Object> reply(String content, boolean admin) {
        return obj("id", nextReplyId++, "content", content, "is_admin", admin, "created_at", stamp());
    }

    private synchronized Map<String, Object> feedbackList(Req r) {
        Integer uid = optionalUser(r);
        if (uid == null && r.device == null) throw new ApiError(400, "缺少设备标识");
        List<Object> out = new ArrayList<>();
        List<Ticket> all = new ArrayList<>(tickets.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Ticket t = all.get(i);
            if (!visible(t, uid, r.device)) continue;
            out.add(obj("id", t.id, "content", t.content, "contact", t.contact, "status", t.status,
                    "created_at", t.createdAt, "replies", new ArrayList<>(t.replies)));
        }
        return obj("tickets", out);
    }

    private synchronized Map<String, Object> feedbackSubmit(Req r) {
        JsonObject b = r.body();
        String content = str(b, "content"), contact = str(b, "contact");
        if (content == null || content.isEmpty()) throw new ApiError(400, "反馈内容不能为空");
        Integer uid = optionalUser(r);
        if (uid == null && r.device == null) throw new ApiError(400, "缺少设备标识");
        Ticket t = new Ticket();
        t.id = nextTicketId++;
        t.userId = uid;
        t.deviceId = r.device;
        t.content = content;
        t.contact = contact == null || contact.isEmpty() ? null : contact;
        tickets.put(t.id, t);
        return obj("id", t.id, "status", t.status, "created_at", t.createdAt);
    }

    private synchronized Map<String, Object> feedbackReply(Req r, int ticketId) {
        String content = str(r.body(), "content");
        if (content == null || content.isEmpty()) throw new ApiError(400, "回复内容不能为空");
        Ticket t = tickets.get(ticketId);
        if (t == null || !visible(t, optionalUser(r), r.device)) throw new ApiError(404, "工单不存在");
        t.replies.add(reply(content, false));
        t.status = "pending";
        return obj("ok", true);
    }

    // ───────────────────────────── recorded posts ─────────────────────────────

    private Map<String, Object> collect(Req r) {
        String event = str(r.body(), "event");
        if (event == null || event.isEmpty()) throw new ApiError(400, "缺少 event");
        events.add(event);
        return obj("ok", true);
    }

    private Map<String, Object> spot(Req r) {
        JsonObject b = r.body();
        Double lat = num(b, "lat"), lon = num(b, "lon");
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new ApiError(400, "缺少有效的 lat/lon");
        }
        String name = str(b, "name"), desc = str(b, "description");
        Integer uid;
        synchronized (this) {
            uid = optionalUser(r);
        }
        spots.add(obj("name", name == null ? "" : name, "lat", lat, "lon", lon,
                "description", desc == null ? "" : desc, "device_id", r.device, "user_id", uid));
        return obj("ok", true);
    }
}
