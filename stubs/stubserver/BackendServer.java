/*
 * A stand-in for the app's backend, for local runs and tests only. It is NOT the real server.
 * Everything lives in memory. SMS codes are printed on System.out and kept in an outbox (smsCode()).
 * Payments are never completed here: orders stay unpaid and nobody becomes VIP unless code outside
 * this server (a test) changes the public state itself.
 * It also takes the Qiniu SDK's form upload (POST /) and serves stored files at img/{key}, video/{key}.
 * Binds 127.0.0.1 only. Run: java -cp gson.jar:. stubserver.BackendServer [port]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    // ---------------------------------------------------------------- state (public for tests)
    // Requests are served one at a time under this object's monitor; change state inside synchronized (server) { … }.
    public static class User {
        public String id, phone, pwdHash, jPushId = "", nickname = "", weight = "", height = "", skillIds = "",
                datingProgramIds = "", expectedTypeIds = "", datingCity = "", professionIds = "", presentation = "",
                avatar = "", voice, cityName, cityCode, aliAccount, realName, videoCode, certVideo,
                closedReason = "";
        public int uid, status = 1, sex = -1, certStatus, intimityType = 1, dynamicType = 1; // certStatus 0 none,1 review,2 ok,3 failed
        public long birthday, vipUntil, closedTime;
        public double lat = Double.NaN, lng = Double.NaN, money; // money: base balance besides income and withdrawals
        public boolean banned;
        public List<Account> thirdParty = new ArrayList<>();
    }
    public static class Account { public int type; public String account = ""; }   // 1 QQ, 2 WeChat
    public static class Post { public int id; public String author, content, picture; public long addTime; public Set<String> likes = new HashSet<>(); }
    public static class Follow { public int id; public String from, to; public long addTime; }
    public static class Item { public int id, type; public String owner, url; public double price; }   // album entry, type 1 image 2 video
    /** kind: vip, chat, social, imgOrVideo, dynamic. Only a test may set paid; used marks a spent post credit. */
    public static class Order { public String orderNo, kind, buyer, seller; public int itemId; public double amount; public long addTime; public boolean paid, used; }
    public static class Transfer { public int id; public String user; public double beforeMoney, realMoney; public long addTime; }
    public static class Plan { public int id, days; public String name; public double price, discount; }
    public static class Type { public int id; public String name, url = "", color = ""; }
    public static class Prof { public int id; public String name; public List<Prof> childList = new ArrayList<>(); }
    /** Same JSON names as the app's PriceConfig. userWatchNumber = free profile views a day, memberSocialNumber = free unlocks a day for members. */
    public static class Config {
        public int id = 1, memberSocialNumber = 3, userWatchNumber = 3;
        public String malePermission = "1", famalePermission = "2";   // who may post for free: 1 members, 2 everyone
        public double personalActivityPrice = 5, userSociaPrice = 20, memberSociaPrice = 10;
    }
    public static class Blob { public String bucket; public byte[] data; }
    static class Sms { String code; long expires; int tries; }

    public final Map<String, User> users = new LinkedHashMap<>();      // by user id
    public final Map<String, String> tokens = new HashMap<>();         // session token -> user id
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final List<Follow> follows = new ArrayList<>();
    public final Map<Integer, Item> album = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Transfer> transfers = new ArrayList<>();
    public final Map<String, Blob> blobs = new HashMap<>();
    public final Set<String> unlocks = new HashSet<>();                // kind|buyer|seller granted free
    public final Map<String, Set<String>> daily = new HashMap<>();     // kind|user|date -> target ids
    public final Config config = new Config();
    public String withdrawRate = "0.95";
    public final List<Plan> plans = new ArrayList<>();
    public final List<Type> skills = new ArrayList<>(), expectedTypes = new ArrayList<>(), datingPrograms = new ArrayList<>();
    public final List<Prof> professions = new ArrayList<>();
    private final Map<String, Sms> sms = new HashMap<>();

    static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final List<String> BUCKETS = Arrays.asList("bmlg_img", "bmlg_video");
    static final String STARS = "摩羯水瓶双鱼白羊金牛双子巨蟹狮子处女天秤天蝎射手摩羯";
    static final int[] CUT = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    private final SecureRandom rnd = new SecureRandom();
    private final String qnAk = hex(8), qnSk = hex(16);
    private int seq;
    private long last;
    private HttpServer http;
    private ExecutorService pool;

    // ---------------------------------------------------------------- life cycle
    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + s.url());
    }

    /** The SMS gateway's outbox: the last code sent to this phone for this code type, or null. */
    public synchronized String smsCode(String phone, String type) {
        Sms s = sms.get(phone + "#" + type);
        return s == null ? null : s.code;
    }

    /** Stores a file as the upload route does and returns its key. */
    public synchronized String upload(String bucket, byte[] data) {
        String key = sha1(data);
        Blob b = new Blob();
        b.bucket = bucket;
        b.data = data;
        blobs.put(key, b);
        return key;
    }

    public synchronized User byPhone(String phone) {
        return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- plumbing
    interface H { Object run(Req r) throws Exception; }
    static class Route { String method; Pattern p; boolean auth; H h; }
    static class Raw { int status; String type; byte[] data; Raw(int s, String t, byte[] d) { status = s; type = t; data = d; } }
    static class Fail extends RuntimeException {
        final int code; final Object data;
        Fail(int code, String msg, Object data) { super(msg); this.code = code; this.data = data; }
    }
    static Fail fail(int code, String msg) { return new Fail(code, msg, null); }

    static class Req {
        Map<String, String> q = new HashMap<>();
        JsonObject json; byte[] body; String ctype, token; Matcher m; User u;
        String o(String k) { String v = q.get(k); return v == null || v.isEmpty() ? null : v; }
        String s(String k) { String v = o(k); if (v == null) throw fail(403, "缺少参数" + k); return v; }
        int i(String k) { return Integer.parseInt(s(k)); }
        double d(String k) { return Double.parseDouble(s(k)); }
        Integer oi(String k) { String v = o(k); return v == null ? null : Integer.valueOf(v); }
        String g(int n) { return URLDecoder.decode(m.group(n), UTF_8); }
        JsonObject json() { if (json == null) throw fail(403, "缺少请求体"); return json; }
    }

    private final List<Route> routes = new ArrayList<>();
    private void route(String method, String path, boolean auth, H h) {
        Route r = new Route();
        r.method = method; r.p = Pattern.compile(path); r.auth = auth; r.h = h;
        routes.add(r);
    }
    private void on(String method, String path, H h) { route(method, path, true, h); }

    private void handle(HttpExchange x) throws IOException {
        Req r = new Req();
        String method = x.getRequestMethod(), path = x.getRequestURI().getRawPath().substring(1);
        r.body = x.getRequestBody().readAllBytes();
        r.ctype = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Object res = null;
        int http = 200, code = 200;
        String msg = "成功";
        synchronized (this) {
            try {
                form(x.getRequestURI().getRawQuery(), r.q);
                if (r.ctype.startsWith("application/x-www-form-urlencoded")) form(new String(r.body, UTF_8), r.q);
                if (r.ctype.contains("json") && r.body.length > 0) r.json = gson.fromJson(new String(r.body, UTF_8), JsonObject.class);
                Route rt = null;
                for (Route t : routes) if (t.method.equals(method) && (r.m = t.p.matcher(path)).matches()) { rt = t; break; }
                if (rt == null) { http = 404; throw fail(404, "接口不存在"); }
                if (rt.auth) {
                    r.token = x.getRequestHeaders().getFirst("token");
                    String id = r.token == null ? null : tokens.get(r.token);
                    r.u = id == null ? null : users.get(id);
                    if (r.u == null || r.u.banned) { http = 401; throw fail(401, "登录信息已失效，请重新登录"); }
                }
                res = rt.h.run(r);
            } catch (Fail f) {
                code = f.code; msg = f.getMessage(); res = f.data;
            } catch (IllegalArgumentException | NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                code = 403; msg = "参数错误";
            } catch (Exception e) {
                e.printStackTrace();
                code = 500; msg = "服务器内部错误";
            }
        }
        Raw raw = res instanceof Raw ? (Raw) res : new Raw(http, "application/json; charset=utf-8",
                gson.toJson(m("code", code, "msg", msg, "data", res)).getBytes(UTF_8));
        x.getResponseHeaders().set("Content-Type", raw.type);
        x.getResponseHeaders().set("X-Reqid", hex(8));
        x.sendResponseHeaders(raw.status, raw.data.length == 0 ? -1 : raw.data.length);
        try (OutputStream os = x.getResponseBody()) { os.write(raw.data); }
    }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String js(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return toHex(b);
    }
    static String toHex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }
    static String sha1(byte[] d) { return digest("SHA-1", d); }
    static String digest(String alg, byte[] d) {
        try { return toHex(MessageDigest.getInstance(alg).digest(d)); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }
    long now() { return last = Math.max(last + 1, System.currentTimeMillis()); }   // unique, rising times
    static double round2(double v) { return Math.round(v * 100) / 100.0; }
    static double trunc2(double v) { return (int) (v * 100) / 100.0; }

    // ---------------------------------------------------------------- domain helpers
    boolean vip(User u) { return u.vipUntil > System.currentTimeMillis(); }
    int cert(User u) { return u.certStatus == 2 ? 1 : 0; }
    boolean member(User u) { return vip(u) || cert(u) == 1; }
    int online(User u) { return tokens.containsValue(u.id) ? 1 : 0; }
    String permission(User u) { return u.sex == 1 ? "1" : "2"; }   // men upgrade by VIP, women by video certification
    static LocalDate date(long ms) { return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate(); }
    static int age(User u) { return u.birthday == 0 ? 0 : Period.between(date(u.birthday), LocalDate.now()).getYears(); }
    static String star(User u) {
        if (u.birthday == 0) return "";
        LocalDate d = date(u.birthday);
        int i = d.getDayOfMonth() < CUT[d.getMonthValue() - 1] ? d.getMonthValue() - 1 : d.getMonthValue();
        return STARS.substring(i * 2, i * 2 + 2) + "座";
    }
    static double dist(User a, User b) {   // km, 0 when a location is unknown
        if (Double.isNaN(a.lat) || Double.isNaN(b.lat)) return 0;
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat), dl = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
    long fans(User u) { return follows.stream().filter(f -> f.to.equals(u.id)).count(); }
    Follow follow(String from, String to) { return follows.stream().filter(f -> f.from.equals(from) && f.to.equals(to)).findFirst().orElse(null); }
    Set<String> today(String kind, User u) { return daily.computeIfAbsent(kind + "|" + u.id + "|" + LocalDate.now(), k -> new HashSet<>()); }
    boolean canView(User me, User t) { return me == t || member(me) || today("view", me).contains(t.id); }

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null || u.status != 3 || u.banned) throw fail(404, "用户不存在");
        return u;
    }
    String file(String key, String bucket) {
        Blob b = blobs.get(key);
        if (b == null || !b.bucket.equals(bucket)) throw fail(400, "文件不存在，请重新上传");
        return key;
    }
    String phone(String p) { if (!p.matches("1\\d{10}")) throw fail(400, "手机号格式不正确"); return p; }
    String pwd(User u, String p) {
        if (p.length() < 8 || p.length() > 16) throw fail(400, "密码长度为8到16位");
        return digest("SHA-256", (u.id + ":" + p).getBytes(UTF_8));
    }
    void spend(String phone, String type, String code) {
        Sms s = sms.get(phone + "#" + type);
        if (s == null || s.expires < System.currentTimeMillis()) throw fail(400, "验证码已失效，请重新获取");
        if (!s.code.equals(code)) {
            if (++s.tries >= 5) sms.remove(phone + "#" + type);
            throw fail(400, "验证码错误");
        }
        sms.remove(phone + "#" + type);
    }
    Object login(User u, String jPushId) {
        if (u.banned) throw new Fail(405, "账户已封禁", m("closedTime", u.closedTime, "closedReason", u.closedReason));
        if (jPushId != null) u.jPushId = jPushId;
        String t = hex(16);
        tokens.put(t, u.id);
        return m("userId", u.id, "status", u.status, "token", t);
    }
    double balance(User u) {
        return round2(u.money + income(u).mapToDouble(o -> o.amount).sum()
                - transfers.stream().filter(t -> t.user.equals(u.id)).mapToDouble(t -> t.beforeMoney).sum());
    }
    Stream<Order> income(User u) { return orders.values().stream().filter(o -> o.paid && u.id.equals(o.seller)); }
    boolean paid(String kind, User me, String seller, int item) {
        return orders.values().stream().anyMatch(o -> o.paid && o.kind.equals(kind) && o.buyer.equals(me.id)
                && Objects.equals(o.seller, seller) && o.itemId == item);
    }
    boolean unlocked(String kind, User me, User t) { return me == t || unlocks.contains(kind + "|" + me.id + "|" + t.id) || paid(kind, me, t.id, 0); }
    double unlockPrice(User me) { return member(me) ? config.memberSociaPrice : config.userSociaPrice; }

    /** null = allowed now (already unlocked, or a member's free daily unlock); otherwise the price to pay. */
    Object unlock(String kind, Req r) {
        User me = r.u, t = user(r.s("targetId"));
        if (unlocked(kind, me, t)) return null;
        Set<String> free = today(kind, me);
        if (member(me) && free.size() < config.memberSocialNumber) {
            free.add(t.id);
            unlocks.add(kind + "|" + me.id + "|" + t.id);
            return null;
        }
        return m("price", unlockPrice(me));
    }

    Object order(User me, String kind, String seller, int item, double amount, double expected) {
        if (Math.abs(amount - expected) > 0.005) throw fail(400, "订单金额不正确");
        Order o = new Order();
        o.orderNo = now() + String.format("%04d", ++seq % 10000);
        o.kind = kind; o.buyer = me.id; o.seller = seller; o.itemId = item; o.amount = expected; o.addTime = now();
        orders.put(o.orderNo, o);
        return m("orderNo", o.orderNo);
    }

    // catalog lookups: validate an id list ("3,7") against a catalog
    String ids(List<Type> cat, String s, String what) {
        if (s.isEmpty()) throw fail(400, what + "不能为空");
        List<String> l = Arrays.stream(s.split(",")).map(String::trim).collect(Collectors.toList());
        if (l.size() > 3) throw fail(400, what + "最多添加三个");
        for (String id : l) if (cat.stream().noneMatch(t -> String.valueOf(t.id).equals(id))) throw fail(400, what + "不存在");
        return String.join(",", l);
    }
    static List<Type> pick(List<Type> cat, String ids) {
        List<String> l = Arrays.asList(ids.split(","));
        return cat.stream().filter(t -> l.contains(String.valueOf(t.id))).collect(Collectors.toList());
    }
    static String names(List<Type> cat, String ids) { return pick(cat, ids).stream().map(t -> t.name).collect(Collectors.joining("、")); }
    Prof prof(String id) {
        return professions.stream().flatMap(p -> p.childList.stream()).filter(p -> String.valueOf(p.id).equals(id)).findFirst().orElse(null);
    }

    /** The complete-profile / edit body (the app's UpInfo). Checks everything first, then stores it. */
    void applyInfo(User u, JsonObject j) {
        String nick = js(j, "nickname"), city = js(j, "datingCity"), h = js(j, "height"), w = js(j, "weight"), pro = js(j, "professionIds");
        if (nick.isEmpty() || nick.length() > 16) throw fail(400, "昵称不能为空且不超过16个字");
        if (city.isEmpty()) throw fail(400, "约会城市不能为空");
        long birthday = j.has("birthday") ? j.get("birthday").getAsLong() : 0;
        if (birthday <= 0 || birthday > System.currentTimeMillis()) throw fail(400, "生日必须小于当前时间");
        if (!h.matches("\\d{2,3}") || !w.matches("\\d{2,3}")) throw fail(400, "身高体重请填写数字");
        if (prof(pro) == null) throw fail(400, "职业不能为空");
        String sk = ids(skills, js(j, "skillIds"), "技能"), dp = ids(datingPrograms, js(j, "datingProgramIds"), "约会节目"),
                et = ids(expectedTypes, js(j, "expectedTypeIds"), "期望对象");
        String avatar = u.avatar, voice = u.voice;
        if (j.has("reviews") && j.get("reviews").isJsonArray()) for (JsonElement e : j.getAsJsonArray("reviews")) {
            JsonObject rv = e.getAsJsonObject();
            if (js(rv, "type").equals("1")) avatar = file(js(rv, "url"), "bmlg_img");
            if (js(rv, "type").equals("2")) voice = file(js(rv, "url"), "bmlg_video");
        }
        if (avatar.isEmpty()) throw fail(400, "请选择头像");
        List<Account> acc = u.thirdParty;
        if (j.has("thirdPartyAccounts") && j.get("thirdPartyAccounts").isJsonArray()) {
            acc = Arrays.asList(gson.fromJson(j.get("thirdPartyAccounts"), Account[].class));
            for (Account a : acc) if ((a.type != 1 && a.type != 2) || a.account == null || a.account.trim().isEmpty()) throw fail(400, "QQ或微信不能为空");
        }
        u.nickname = nick; u.datingCity = city; u.birthday = birthday; u.height = h; u.weight = w; u.professionIds = pro;
        u.skillIds = sk; u.datingProgramIds = dp; u.expectedTypeIds = et; u.avatar = avatar; u.voice = voice;
        u.thirdParty = new ArrayList<>(acc);
        if (j.has("presentation") && !j.get("presentation").isJsonNull()) u.presentation = js(j, "presentation");
    }

    // ---------------------------------------------------------------- response shapes (app model names)
    Map<String, Object> simple(User u) {
        return m("id", u.id, "url", u.avatar, "nickname", u.nickname, "cityName", u.cityName, "age", age(u), "sex", u.sex,
                "constellation", star(u), "isVip", vip(u) ? 1 : 0, "isVideoCert", cert(u), "birthday", u.birthday);
    }
    Map<String, Object> postRow(Post p, User me) {
        User a = users.get(p.author);
        return m("id", p.id, "uuid", a.id, "url", a.avatar, "content", p.content, "picture", p.picture, "nickname", a.nickname,
                "cityName", a.cityName, "age", age(a), "distance", round2(dist(me, a)), "sex", a.sex, "count", String.valueOf(p.likes.size()),
                "isLike", p.likes.contains(me.id) ? 1 : 0, "isVideoCert", cert(a), "isVip", vip(a) ? 1 : 0, "addTime", p.addTime);
    }
    Map<String, Object> albumRow(Item i, boolean open) { return m("id", i.id, "url", open ? i.url : null, "type", i.type, "price", i.price); }

    // ---------------------------------------------------------------- routes
    BackendServer() {
        String[][] sk = {{"唱歌", "#FF7A9A"}, {"跳舞", "#7661D5"}, {"健身", "#34C38F"}, {"旅行", "#3FA9F5"}, {"美食", "#F5A623"}};
        for (int i = 0; i < sk.length; i++) { Type t = new Type(); t.id = i + 1; t.name = sk[i][0]; t.color = sk[i][1]; skills.add(t); }
        String[] et = {"温柔体贴", "成熟稳重", "阳光开朗", "幽默风趣", "知性优雅"}, dp = {"看电影", "吃饭", "逛街", "唱K", "运动"};
        for (int i = 0; i < 5; i++) {
            Type a = new Type(); a.id = i + 1; a.name = et[i]; expectedTypes.add(a);
            Type b = new Type(); b.id = i + 1; b.name = dp[i]; datingPrograms.add(b);
        }
        String[][] pr = {{"互联网", "程序员", "产品经理"}, {"金融", "银行职员", "投资顾问"}, {"教育", "教师", "培训师"}, {"其他", "自由职业", "学生"}};
        for (int i = 0; i < pr.length; i++) {
            Prof p = new Prof(); p.id = i + 1; p.name = pr[i][0];
            for (int c = 1; c < pr[i].length; c++) { Prof k = new Prof(); k.id = (i + 1) * 10 + c; k.name = pr[i][c]; p.childList.add(k); }
            professions.add(p);
        }
        Object[][] pl = {{"月度会员", 30, 68.0, 1.0}, {"季度会员", 90, 168.0, 0.9}, {"年度会员", 365, 498.0, 0.8}};
        for (int i = 0; i < pl.length; i++) {
            Plan p = new Plan(); p.id = i + 1; p.name = (String) pl[i][0]; p.days = (Integer) pl[i][1]; p.price = (Double) pl[i][2]; p.discount = (Double) pl[i][3];
            plans.add(p);
        }

        // --- account / session (no token)
        route("GET", "sms/smsCode", false, r -> {
            String type = r.s("codeType"), phone = phone(r.s("userTel"));
            User u = byPhone(phone);
            if (type.equals("1") || type.equals("3")) { if (u == null) throw fail(404, "该手机号未注册"); }
            else if (type.equals("2") || type.equals("5")) { if (u != null) throw fail(409, "该手机号已注册"); }
            else throw fail(403, "参数错误");
            Sms s = new Sms();
            s.code = String.format("%06d", rnd.nextInt(1000000));
            s.expires = System.currentTimeMillis() + 5 * 60_000;
            sms.put(phone + "#" + type, s);
            System.out.println("[SMS to " + phone + ", type " + type + "] 验证码 " + s.code);
            return null;
        });
        route("POST", "user/register", false, r -> {
            String phone = phone(r.s("userTel"));
            User old = byPhone(phone);
            if (old != null && old.banned) return login(old, null);
            if (old != null) throw fail(409, "该手机号已注册");
            User u = new User();
            u.id = hex(16); u.uid = ++seq; u.phone = phone;
            u.pwdHash = pwd(u, r.s("userPwd"));
            spend(phone, "2", r.s("identifyCode"));
            users.put(u.id, u);
            return login(u, r.o("jPushId"));
        });
        route("POST", "user/pwdLogin", false, r -> {
            User u = byPhone(r.s("userTel"));
            if (u == null || !u.pwdHash.equals(digest("SHA-256", (u.id + ":" + r.s("userPwd")).getBytes(UTF_8))))
                throw fail(400, "手机号或密码错误");
            return login(u, r.o("jPushId"));
        });
        route("PUT", "user/pwd", false, r -> {
            User u = byPhone(phone(r.s("userTel")));
            if (u == null) throw fail(404, "该手机号未注册");
            String hash = pwd(u, r.s("userPwd"));
            spend(u.phone, "3", r.s("identifyCode"));
            if (!u.banned) { u.pwdHash = hash; tokens.values().removeIf(u.id::equals); }
            return login(u, r.o("jPushId"));
        });
        on("POST", "setting/exit", r -> { tokens.remove(r.token); return null; });
        on("GET", "token", r -> m("rcToken", r.u.id)); // the chat stand-in takes its token as the user id

        // --- own profile
        on("PUT", "user/sex", r -> {
            int sex = r.i("sex");
            if (sex < 0 || sex > 2) throw fail(403, "参数错误");
            if (r.u.status != 1) throw fail(409, "性别已选择，无法更改");
            r.u.sex = sex; r.u.status = 2;
            return null;
        });
        on("PUT", "user/initInfo", r -> {
            if (r.u.status == 1) throw fail(400, "请先选择性别");
            applyInfo(r.u, r.json());
            r.u.status = 3;
            return null;
        });
        on("PUT", "my/userInfo", r -> {
            if (r.u.status != 3) throw fail(400, "请先完善资料");
            applyInfo(r.u, r.json());
            return null;
        });
        on("GET", "my/userInfo", r -> {
            User u = r.u;
            Prof p = prof(u.professionIds);
            List<Map<String, Object>> rv = new ArrayList<>();
            if (!u.avatar.isEmpty()) rv.add(m("type", 1, "url", u.avatar));
            if (u.voice != null) rv.add(m("type", 2, "url", u.voice));
            return m("nickname", u.nickname, "birthday", u.birthday, "expectedTypes", pick(expectedTypes, u.expectedTypeIds),
                    "skills", pick(skills, u.skillIds), "datingPrograms", pick(datingPrograms, u.datingProgramIds), "datingCity", u.datingCity,
                    "professionIds", u.professionIds, "professionName", p == null ? "" : p.name, "height", u.height, "weight", u.weight,
                    "thirdPartyAccounts", u.thirdParty, "reviews", rv, "presentation", u.presentation);
        });
        on("GET", "my/simpleInfo", r -> simple(r.u));
        on("GET", "my/commonInfo", r -> m("isVideoCert", cert(r.u), "isVip", vip(r.u) ? 1 : 0, "permission", permission(r.u),
                "homeTimes", member(r.u) ? -2 : Math.max(0, config.userWatchNumber - today("view", r.u).size()), "money", balance(r.u)));
        on("PUT", "user/location", r -> {
            JsonObject j = r.json();
            double lat = j.get("lat").getAsDouble(), lng = j.get("lng").getAsDouble();
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw fail(403, "参数错误");
            r.u.lat = lat; r.u.lng = lng; r.u.cityCode = js(j, "cityCode");
            r.u.cityName = js(j, "cityName").isEmpty() ? r.u.cityName : js(j, "cityName");
            return null;
        });
        on("GET", "setting/phone", r -> m("userTel", r.u.phone));
        on("PUT", "setting/phone", r -> {
            String phone = phone(r.s("userTel"));
            if (byPhone(phone) != null) throw fail(409, "该手机号已被使用");
            spend(phone, "5", r.s("identifyCode"));
            r.u.phone = phone;
            return null;
        });
        on("PUT", "setting/password", r -> {
            r.u.pwdHash = pwd(r.u, r.s("userPwd"));
            tokens.entrySet().removeIf(e -> e.getValue().equals(r.u.id) && !e.getKey().equals(r.token));
            return null;
        });
        on("GET", "intimity/getIntimity", r -> m("uuid", r.u.id, "id", r.u.uid, "intimityType", r.u.intimityType, "dynamicType", r.u.dynamicType));
        on("POST", "intimity/updateIntimity", r -> {
            int v = r.i("intimityType");
            if (v != 1 && v != 2) throw fail(403, "参数错误");
            r.u.intimityType = v;
            return null;
        });
        on("POST", "intimity/updateDynamicType", r -> {
            int v = r.i("dynamicType");
            if (v != 1 && v != 2) throw fail(403, "参数错误");
            r.u.dynamicType = v;
            return null;
        });
        on("PUT", "my/headPortrait", r -> { r.u.avatar = file(r.s("url"), "bmlg_img"); return null; });
        on("PUT", "my/voice", r -> { r.u.voice = file(r.s("url"), "bmlg_video"); return null; });
        on("DELETE", "my/voice", r -> { r.u.voice = null; return null; });

        // --- catalogs and uploads
        on("GET", "profession/listMulti", r -> professions);
        on("GET", "qnToken/([^/]+)", r -> {
            String bucket = r.g(1);
            if (!BUCKETS.contains(bucket)) throw fail(404, "存储空间不存在");
            String policy = Base64.getUrlEncoder().encodeToString(gson.toJson(
                    m("scope", bucket, "deadline", System.currentTimeMillis() / 1000 + 3600)).getBytes(UTF_8));
            return m("qnToken", qnAk + ":" + sign(policy) + ":" + policy);
        });
        route("POST", "", false, this::qiniuUpload);
        route("GET", "(img|video)/(.+)", false, r -> {
            Blob b = blobs.get(r.g(2));
            return b == null ? new Raw(404, "text/plain", new byte[0]) : new Raw(200, "application/octet-stream", b.data);
        });

        // --- discovery and other people's profiles
        on("GET", "home/list", r -> {
            User me = r.u;
            Integer skill = r.oi("skillId"), lu = r.oi("lastUid");
            double ld = r.o("lastDistance") == null ? -1 : r.d("lastDistance");
            int cu = lu == null ? -1 : lu, size = Math.min(r.i("pageSize"), 50);
            return users.values().stream()
                    .filter(u -> u != me && u.status == 3 && !u.banned && (skill == null || Arrays.asList(u.skillIds.split(",")).contains(skill.toString())))
                    .filter(u -> dist(me, u) > ld || dist(me, u) == ld && u.uid > cu)
                    .sorted(Comparator.comparingDouble((User u) -> dist(me, u)).thenComparingInt(u -> u.uid))
                    .limit(size)
                    .map(u -> m("id", u.id, "uid", u.uid, "sqlDistance", dist(me, u), "distance", round2(dist(me, u)), "nickname", u.nickname,
                            "age", age(u), "attentionNum", String.valueOf(fans(u)), "url", u.avatar, "sex", u.sex, "skills", pick(skills, u.skillIds)))
                    .collect(Collectors.toList());
        });
        on("GET", "canWatchUserTimes", r -> {
            User t = user(r.s("targetId"));
            Set<String> seen = today("view", r.u);
            int times = -2;
            if (!canView(r.u, t)) {
                times = seen.size() < config.userWatchNumber ? config.userWatchNumber - seen.size() - 1 : -1;
                if (times >= 0) seen.add(t.id);
            }
            return m("permission", permission(r.u), "times", times);
        });
        on("GET", "home/oneUserInfo", r -> {
            User t = user(r.s("id"));
            if (!canView(r.u, t)) throw fail(402, "今天的免费查看次数已用完");
            return m("id", t.id, "sex", t.sex, "isVideoCert", cert(t), "isVip", vip(t) ? 1 : 0, "attentionNum", fans(t),
                    "backgroundType", "1", "backgroundUrl", t.avatar, "presentationStatus", 1, "presentation", t.presentation,
                    "nickNameStatus", 1, "nickname", t.nickname, "age", age(t), "constellation", star(t), "url", t.avatar,
                    "isLogin", online(t), "cityName", t.cityName, "voiceUrl", t.voice, "height", t.height, "weight", t.weight,
                    "datingCity", t.datingCity, "datingProgramIds", names(datingPrograms, t.datingProgramIds),
                    "expectedTypeIds", names(expectedTypes, t.expectedTypeIds), "birthday", t.birthday);
        });
        on("GET", "home/isAttention", r -> m("isAttention", follow(r.u.id, user(r.s("targetId")).id) == null ? 0 : 1));
        on("GET", "home/getSkillList", r -> pick(skills, user(r.s("uuid")).skillIds));
        on("GET", "user/thirdParty", r -> {
            User t = user(r.s("targetId"));
            boolean open = unlocked("social", r.u, t);
            return t.thirdParty.stream().map(a -> m("type", a.type, "account", open ? a.account : "")).collect(Collectors.toList());
        });
        on("GET", "user/([^/]+)", r -> simple(user(r.g(1))));
        on("POST", "home/unlockSocial", r -> unlock("social", r));
        on("POST", "home/unlockChat", r -> unlock("chat", r));

        // --- follows
        on("POST", "attention", r -> {
            User t = user(r.s("targetId"));
            if (t == r.u) throw fail(400, "不能关注自己");
            if (follow(r.u.id, t.id) != null) throw fail(409, "已经关注过了");
            Follow f = new Follow();
            f.id = ++seq; f.from = r.u.id; f.to = t.id; f.addTime = now();
            follows.add(f);
            return null;
        });
        on("DELETE", "attention/targetId/([^/]+)", r -> {
            if (!follows.remove(follow(r.u.id, r.g(1)))) throw fail(404, "还没有关注该用户");
            return null;
        });
        on("DELETE", "attention/(\\d+)", r -> {
            int id = Integer.parseInt(r.g(1));
            if (!follows.removeIf(f -> f.id == id && f.from.equals(r.u.id))) throw fail(404, "关注记录不存在");
            return null;
        });
        on("GET", "attention/pageList", r -> {
            Integer lastId = r.oi("lastAttentionId");
            return follows.stream().filter(f -> f.from.equals(r.u.id) && (lastId == null || f.id < lastId) && !users.get(f.to).banned)
                    .sorted(Comparator.comparingInt((Follow f) -> -f.id)).limit(r.i("pageSize")).map(f -> {
                        User u = users.get(f.to);
                        return m("id", u.id, "attentionId", f.id, "nickName", u.nickname, "age", age(u), "constellation", star(u),
                                "distance", round2(dist(r.u, u)), "cityName", u.cityName, "url", u.avatar, "sex", u.sex,
                                "isVideoCert", cert(u), "isVip", vip(u) ? 1 : 0, "isLogin", online(u));
                    }).collect(Collectors.toList());
        });

        // --- posts
        on("GET", "dynamic/serviceAllList", r -> {
            Integer lastId = r.oi("lastId");
            String uuid = r.o("uuid");
            return posts.values().stream().filter(p -> (lastId == null || p.id < lastId) && (uuid == null || p.author.equals(uuid))
                    && !users.get(p.author).banned).sorted(Comparator.comparingInt((Post p) -> -p.id))
                    .limit(Math.min(r.i("size"), 50)).map(p -> postRow(p, r.u)).collect(Collectors.toList());
        });
        on("POST", "dynamic/addDynamic", r -> {
            String content = r.o("content"), picture = r.o("picture");
            if (content == null && picture == null) throw fail(400, "内容不能为空");
            if (content != null && content.length() > 500) throw fail(400, "内容不能超过500字");
            if (picture != null) {
                String[] keys = picture.split(",");
                if (keys.length > 9) throw fail(400, "最多9张图片");
                for (String k : keys) file(k, "bmlg_img");
            }
            String perm = r.u.sex == 1 ? config.malePermission : config.famalePermission;
            if (!"2".equals(perm) && !vip(r.u)) {   // members only: a non-member needs a paid post credit
                Order credit = orders.values().stream().filter(o -> o.paid && !o.used && o.kind.equals("dynamic") && o.buyer.equals(r.u.id))
                        .findFirst().orElse(null);
                if (credit == null) return m("personalActivityPrice", config.personalActivityPrice);
                credit.used = true;
            }
            Post p = new Post();
            p.id = ++seq; p.author = r.u.id; p.content = content; p.picture = picture; p.addTime = now();
            posts.put(p.id, p);
            return null;
        });
        on("DELETE", "dynamic/deleteDynamic", r -> {
            Post p = posts.get(r.i("id"));
            if (p == null) throw fail(404, "动态不存在");
            if (!p.author.equals(r.u.id)) throw fail(400, "只能删除自己的动态");
            posts.remove(p.id);
            return null;
        });
        on("POST", "dynamicPraise", r -> {
            Post p = posts.get(r.i("dynamicId"));
            if (p == null) throw fail(404, "动态不存在");
            if (!p.likes.add(r.u.id)) throw fail(409, "已经点过赞了");
            return null;
        });
        on("DELETE", "dynamicPraise", r -> {
            Post p = posts.get(r.i("dynamicId"));
            if (p == null) throw fail(404, "动态不存在");
            if (!p.likes.remove(r.u.id)) throw fail(409, "还没有点赞");
            return null;
        });

        // --- album
        on("GET", "album/myList", r -> album.values().stream().filter(i -> i.owner.equals(r.u.id))
                .map(i -> albumRow(i, true)).collect(Collectors.toList()));
        on("GET", "album/targetList", r -> {
            User t = user(r.s("targetId"));
            return album.values().stream().filter(i -> i.owner.equals(t.id))
                    .map(i -> albumRow(i, t == r.u || i.price == 0 || paid("imgOrVideo", r.u, t.id, i.id))).collect(Collectors.toList());
        });
        on("POST", "album", r -> {
            JsonObject j = r.json();
            int type = j.get("type").getAsInt();
            double price = j.get("price").getAsDouble();
            if (type != 1 && type != 2) throw fail(403, "参数错误");
            if (price < 0 || price > 10) throw fail(400, "价格为0到10元");
            if (album.values().stream().filter(i -> i.owner.equals(r.u.id)).count() >= 9) throw fail(400, "相册最多9个");
            Item i = new Item();
            i.url = file(js(j, "url"), type == 1 ? "bmlg_img" : "bmlg_video");
            i.id = ++seq; i.owner = r.u.id; i.type = type; i.price = price;
            album.put(i.id, i);
            return null;
        });
        on("PUT", "album/price", r -> {
            Item i = album.get(r.i("id"));
            double price = r.d("price");
            if (i == null || !i.owner.equals(r.u.id)) throw fail(404, "相册不存在");
            if (price < 0 || price > 10) throw fail(400, "价格为0到10元");
            i.price = price;
            return null;
        });
        on("DELETE", "album/(\\d+)", r -> {
            Item i = album.get(Integer.parseInt(r.g(1)));
            if (i == null || !i.owner.equals(r.u.id)) throw fail(404, "相册不存在");
            album.remove(i.id);
            return null;
        });

        // --- wallet
        on("GET", "wallet/indexInfo", r -> m("aliAccount", r.u.aliAccount, "discount", withdrawRate, "money", balance(r.u)));
        on("POST", "wallet/bindAli", r -> { r.u.aliAccount = r.s("account").trim(); r.u.realName = r.s("realName").trim(); return null; });
        on("POST", "wallet/transfer", r -> {
            double before = round2(r.d("beforeMoney")), after = r.d("afterMoney"), real = trunc2(before * Double.parseDouble(withdrawRate));
            if (r.u.aliAccount == null) throw fail(400, "请先绑定支付宝账号");
            if (before < 1) throw fail(400, "最少提现1元");
            if (before > balance(r.u)) throw fail(400, "余额不足");
            if (Math.abs(after - real) > 0.011) throw fail(400, "提现金额不正确");
            Transfer t = new Transfer();
            t.id = ++seq; t.user = r.u.id; t.beforeMoney = before; t.realMoney = real; t.addTime = now();
            transfers.add(t);
            return null;
        });
        on("GET", "wallet/listIncome", r -> {
            long lastTime = r.o("lastAddTime") == null ? Long.MAX_VALUE : Long.parseLong(r.s("lastAddTime"));
            return income(r.u).filter(o -> o.addTime < lastTime).sorted(Comparator.comparingLong((Order o) -> -o.addTime)).limit(r.i("pageSize"))
                    .map(o -> m("realMoney", o.amount, "addTime", o.addTime, "type", o.kind.equals("chat") ? 1 : o.kind.equals("social") ? 2 : 3))
                    .collect(Collectors.toList());
        });
        on("GET", "wallet/listTransfer", r -> {
            long lastTime = r.o("lastAddTime") == null ? Long.MAX_VALUE : Long.parseLong(r.s("lastAddTime"));
            return transfers.stream().filter(t -> t.user.equals(r.u.id) && t.addTime < lastTime)
                    .sorted(Comparator.comparingLong((Transfer t) -> -t.addTime)).limit(r.i("pageSize"))
                    .map(t -> m("id", String.valueOf(t.id), "addTime", t.addTime, "realMoney", t.realMoney)).collect(Collectors.toList());
        });

        // --- VIP, orders, payment (the server never marks an order paid)
        on("GET", "membertype/serviceList", r -> plans);
        on("GET", "priceConfig/serviceList", r -> Collections.singletonList(config));
        on("GET", "order/buyVipPreInfo", r -> m("discount", plans.stream().mapToDouble(p -> p.discount).min().orElse(1), "lastVipTime", r.u.vipUntil));
        on("POST", "order/vip", r -> {
            int id = r.i("id");
            Plan p = plans.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> fail(404, "套餐不存在"));
            return order(r.u, "vip", null, p.id, r.d("totalAmount"), trunc2(p.price * p.discount));
        });
        on("POST", "order/chat", r -> orderUnlock("chat", r));
        on("POST", "order/social", r -> orderUnlock("social", r));
        on("POST", "order/imgOrVideo", r -> {
            Item i = album.get(r.i("imgOrVideoId"));
            if (i == null || users.get(i.owner).banned) throw fail(404, "相册不存在");
            if (i.owner.equals(r.u.id) || i.price == 0 || paid("imgOrVideo", r.u, i.owner, i.id)) throw fail(409, "无需购买");
            return order(r.u, "imgOrVideo", i.owner, i.id, r.d("totalAmount"), i.price);
        });
        on("POST", "order/dynamic", r -> order(r.u, "dynamic", null, 0, r.d("totalAmount"), config.personalActivityPrice));
        on("POST", "pay", r -> {
            Order o = orders.get(r.s("orderNo"));
            if (o == null || !o.buyer.equals(r.u.id)) throw fail(404, "订单不存在");
            if (o.paid) throw fail(409, "订单已支付");
            if (!r.s("payType").equals("1") && !r.s("payType").equals("2")) throw fail(400, "请选择支付方式");
            String biz = gson.toJson(m("out_trade_no", o.orderNo, "total_amount", String.format("%.2f", o.amount),
                    "subject", o.kind, "product_code", "QUICK_MSECURITY_PAY"));
            // Alipay order strings for alipay.trade.app.pay also carry app_id, sign_type and a
            // sign. This one has none of them, so it has only the shape of a real order string.
            return m("payOrder", "method=alipay.trade.app.pay&charset=utf-8&version=1.0&timestamp=" + o.addTime
                    + "&biz_content=" + URLEncoder.encode(biz, UTF_8));
        });

        // --- video certification (review is done by people: status stays 1 until someone sets it)
        on("GET", "my/videoCode", r -> {
            if (r.u.videoCode == null) r.u.videoCode = String.format("%04d", rnd.nextInt(10000));
            return m("videoCode", r.u.videoCode, "status", r.u.certStatus);
        });
        on("PUT", "my/video", r -> {
            if (r.u.certStatus == 1) throw fail(409, "认证审核中，请耐心等待");
            if (r.u.certStatus == 2) throw fail(409, "已经通过认证");
            r.u.certVideo = file(r.s("url"), "bmlg_video");
            r.u.certStatus = 1;
            return null;
        });
        // last, so that fixed paths such as home/list win over this wildcard
        on("GET", "([^/]+)/list", r -> {
            switch (r.g(1)) {
                case "skill": return skills;
                case "expectedType": return expectedTypes;
                case "datingProgram": return datingPrograms;
                case "profession": return professions;
                default: throw fail(404, "类型不存在");
            }
        });
    }

    Object orderUnlock(String kind, Req r) {
        User t = user(r.s("sellerId"));
        if (unlocked(kind, r.u, t)) throw fail(409, "已经解锁，无需支付");
        return order(r.u, kind, t.id, 0, r.d("totalAmount"), unlockPrice(r.u));
    }

    // ---------------------------------------------------------------- Qiniu form upload stand-in
    String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(qnSk.getBytes(UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(policy.getBytes(UTF_8)));
        } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    /** POST / multipart (token, file, optional key): answers {"hash","key"} with X-Reqid, as the SDK expects. */
    Object qiniuUpload(Req r) {
        Map<String, byte[]> parts = multipart(r.body, r.ctype);
        String token = parts.containsKey("token") ? new String(parts.get("token"), UTF_8) : "", bucket = null;
        String[] p = token.split(":");
        if (p.length == 3 && p[0].equals(qnAk) && p[1].equals(sign(p[2]))) {
            JsonObject pol = gson.fromJson(new String(Base64.getUrlDecoder().decode(p[2]), UTF_8), JsonObject.class);
            if (pol.get("deadline").getAsLong() >= System.currentTimeMillis() / 1000) bucket = js(pol, "scope");
        }
        if (bucket == null || !BUCKETS.contains(bucket)) return new Raw(401, "application/json", "{\"error\":\"bad token\"}".getBytes(UTF_8));
        if (!parts.containsKey("file")) return new Raw(400, "application/json", "{\"error\":\"file is empty\"}".getBytes(UTF_8));
        CRC32 crc = new CRC32();
        crc.update(parts.get("file"));
        if (parts.containsKey("crc32") && !new String(parts.get("crc32"), UTF_8).equals(String.valueOf(crc.getValue())))
            return new Raw(406, "application/json", "{\"error\":\"crc32 not match\"}".getBytes(UTF_8));
        // Qiniu reports hash as its etag, a URL-safe Base64 value built from a prefix byte and
        // SHA-1 (over the whole file, or over block digests for large files). Here hash is the
        // lowercase hex SHA-1 of the whole file, and the file is also stored under that value.
        String hash = upload(bucket, parts.get("file")), key = hash;
        // A given key replaces whatever is already stored under it. Qiniu, given a token whose
        // scope names only the bucket, as these tokens do, answers 614 when the key already exists
        // with other content.
        if (parts.containsKey("key")) { key = new String(parts.get("key"), UTF_8); blobs.put(key, blobs.get(hash)); }
        return new Raw(200, "application/json", gson.toJson(m("hash", hash, "key", key)).getBytes(UTF_8));
    }

    static Map<String, byte[]> multipart(byte[] body, String ctype) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
        if (!bm.find()) return parts;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1), b = new byte[body.length + 2];
        b[0] = '\r'; b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
            int start = pos + delim.length, next = indexOf(b, delim, start), head = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(new String(b, start, head - start, UTF_8));
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(b, head + 4, next));
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = from; i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
