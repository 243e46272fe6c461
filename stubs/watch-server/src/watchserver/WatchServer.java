/*
 * A stand-in of the BabyWatch watch cloud service, written for this project (JDK only). It answers
 * every request the app's models make, from its state and the request. State lives in memory, seeded from
 * stubs/watch-server/data.txt (folder overridable by -Dwatchserver.dir); what an SMS gateway or the
 * watch would do (send a code, call a phone back) is printed on standard output.
 * Run from the repo root: java stubs/watch-server/src/watchserver/WatchServer.java 18080
 */
package watchserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WatchServer {

    // KEY_A serves login, register, phone and password changes and SMS types 1 and 2; KEY_B serves
    // SMS login (type 4) and the password reset.
    static final String KEY_A = "DES3_KEY_PLACEHOLDER_24B";
    static final String KEY_B = "DES3_KEY_PLACEHOLDER_000";
    static final List<String> USER_PATHS = Arrays.asList("/user/logout", "/user/modifyname",
            "/user/modifyheadimage", "/user/modifyphone", "/user/modifypwd", "/watch/getwatchlist",
            "/watch/editwatchinfo", "/watch/getcontacts", "/watch/savecontacts", "/watch/delcontacts",
            "/watch/callmonitor", "/chat/modifygroupname", "/watch/gettrack", "/study/getstudybybook",
            "/study/getgraspingstate");

    private final File dir = new File(System.getProperty("watchserver.dir", "stubs/watch-server"));
    private final SecureRandom random = new SecureRandom();
    // Seed records by kind ("user", "watch", …); each row is the data.txt line split at '|', so
    // row[0] is the kind and the columns are those commented in data.txt.
    private final Map<String, List<String[]>> db = new HashMap<>();
    // Tokens map to user ids, and phones to their last SMS code.
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private int seq;
    private HttpServer server;

    public static WatchServer start(int port) throws IOException {
        final WatchServer s = new WatchServer();
        s.reset();
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "watch-server");
            t.setDaemon(true);
            return t;
        });
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s::handle);
        s.server.setExecutor(executor);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        WatchServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Watch service on http://127.0.0.1:" + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void reset() {
        db.clear();
        tokens.clear();
        smsCodes.clear();
        seq = 100;
        try {
            for (String line : Files.readAllLines(new File(dir, "data.txt").toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    String[] row = line.split("\\|", -1);
                    rows(row[0]).add(row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized String getSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized void setAppVersion(int versionCode, String versionName) {
        String[] v = rows("version").get(0);
        v[1] = String.valueOf(versionCode);
        v[2] = versionName;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (lower.startsWith("/headimage/") || lower.startsWith("/app/download/")) {
                File f = new File(dir, (lower.startsWith("/headimage/") ? "headimage/" : "download/") + name);
                if (f.isFile()) {
                    send(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String json = answer(lower, p, host != null ? host : "127.0.0.1:" + getPort());
            if (json == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            send(ex, 200, "application/json; charset=utf-8", fail(10001, "bad number").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The JSON reply of a protocol request, or null for an unknown path. */
    private synchronized String answer(String path, Map<String, String> p, String host) {
        String[] u;
        String pwd;
        switch (path) {
            case "/user/getsmscode": {
                String type = v(p, "type");
                String phone = des(v(p, "phone"), type.equals("4") ? KEY_B : KEY_A);
                if (phone == null || !Arrays.asList("1", "2", "4").contains(type)) {
                    return fail(10001, "bad phone or type");
                }
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return ok();
            }
            case "/user/regist":
                pwd = des(v(p, "password"), KEY_A);
                if (v(p, "phone").isEmpty() || pwd == null) {
                    return fail(10001, "bad phone or password");
                }
                if (!codeOk(v(p, "phone"), v(p, "smscode"))) {
                    return fail(10002, "wrong sms code");
                }
                if (find("user", 2, v(p, "phone")) != null) {
                    return fail(10005, "phone already registered");
                }
                smsCodes.remove(v(p, "phone"));
                rows("user").add(new String[]{"user", "U" + (++seq), v(p, "phone"), pwd, v(p, "name"), v(p, "headimage")});
                return ok();
            case "/user/login":
                pwd = des(v(p, "password"), KEY_A);
                if (pwd == null) {
                    return fail(10001, "bad password");
                }
                u = find("user", 2, v(p, "phone"));
                if (u == null || !u[3].equals(pwd)) {
                    return fail(10002, "wrong phone or password");
                }
                return login(u);
            case "/user/smslogin":
                u = find("user", 2, v(p, "phone"));
                if (u == null) {
                    return fail(10001, "phone not registered");
                }
                if (!codeOk(u[2], v(p, "smscode"))) {
                    return fail(10002, "wrong sms code");
                }
                // The code stays valid for resetpwd.
                return login(u);
            case "/user/resetpwd":
                u = find("user", 2, v(p, "phone"));
                pwd = des(v(p, "password"), KEY_B);
                if (u == null || pwd == null) {
                    return fail(10001, "bad phone or password");
                }
                if (!codeOk(u[2], v(p, "smscode"))) {
                    return fail(10002, "wrong sms code");
                }
                smsCodes.remove(u[2]);
                u[3] = pwd;
                return ok();
            case "/app/getversion": {
                String[] ver = rows("version").get(0);
                return ok("versioncode", Integer.valueOf(ver[1]), "versionname", ver[2], "packagename", ver[3],
                        "url", "http://" + host + "/app/download/" + ver[4]);
            }
            case "/app/feedback":
                System.out.println("Feedback: " + v(p, "content"));
                return ok();
            case "/watch/getwatchconfig":
                for (String[] c : rows("config")) {
                    if (c[1].equals(v(p, "factory")) && c[2].equals(v(p, "product"))) {
                        return ok("content", c[3]);
                    }
                }
                return fail(10001, "unknown factory or product");
            default:
                if (!USER_PATHS.contains(path)) {
                    return null;
                }
        }

        String[] me = find("user", 1, tokens.containsKey(v(p, "token")) ? tokens.get(v(p, "token")) : "");
        if (me == null) {
            return fail(10003, "not logged in");
        }
        String watchId = v(p, "watchid");
        String[] bind = null;
        for (String[] b : rows("bind")) {
            if (b[1].equals(me[1]) && b[2].equals(watchId)) {
                bind = b;
            }
        }
        List<String> list = new ArrayList<>();
        switch (path) {
            case "/user/logout":
                tokens.remove(v(p, "token"));
                return ok();
            case "/user/modifyname":
                if (v(p, "name").isEmpty()) {
                    return fail(10001, "empty name");
                }
                me[4] = v(p, "name");
                return ok();
            case "/user/modifyheadimage":
                if (v(p, "headimage").isEmpty()) {
                    return fail(10001, "empty head image");
                }
                me[5] = v(p, "headimage");
                return ok();
            case "/user/modifyphone":
                if (v(p, "phone").isEmpty()) {
                    return fail(10001, "empty phone");
                }
                if (!codeOk(v(p, "phone"), v(p, "smscode"))) {
                    return fail(10002, "wrong sms code");
                }
                u = find("user", 2, v(p, "phone"));
                if (u != null && u != me) {
                    return fail(10005, "phone already registered");
                }
                smsCodes.remove(v(p, "phone"));
                me[2] = v(p, "phone");
                return ok();
            case "/user/modifypwd": {
                String oldPwd = des(v(p, "oldpassword"), KEY_A);
                pwd = des(v(p, "newpassword"), KEY_A);
                if (oldPwd == null || pwd == null) {
                    return fail(10001, "bad password");
                }
                if (!me[3].equals(oldPwd)) {
                    return fail(10002, "wrong password");
                }
                me[3] = pwd;
                return ok();
            }
            case "/watch/getwatchlist":
                for (String[] b : rows("bind")) {
                    if (b[1].equals(me[1])) {
                        String[] w = find("watch", 1, b[2]);
                        list.add(obj("watchid", w[1], "name", w[3], "product", w[2], "isadmin", Integer.valueOf(b[3]), "relation", b[4]));
                    }
                }
                return ok("list", array(list));
            case "/chat/modifygroupname": {
                String[] g = find("group", 1, v(p, "groupid"));
                if (g == null || v(p, "groupname").isEmpty()) {
                    return fail(10001, "unknown group or empty name");
                }
                g[3] = v(p, "groupname");
                return ok();
            }
        }

        // The rest concern one of the user's watches.
        if (bind == null) {
            return fail(10004, "not your watch");
        }
        switch (path) {
            case "/watch/editwatchinfo":
                if (v(p, "relation").isEmpty()) {
                    return fail(10001, "empty relation");
                }
                bind[4] = v(p, "relation");
                return ok();
            case "/watch/getcontacts":
                for (String[] c : rows("contact")) {
                    if (c[1].equals(watchId)) {
                        list.add(obj("id", c[2], "phone", c[4], "name", c[3], "short_num", c[5], "type", c[6]));
                    }
                }
                return ok("list", array(list));
            case "/watch/savecontacts":
            case "/watch/delcontacts": {
                if (!bind[3].equals("1")) {
                    return fail(10004, "only the admin may change contacts");
                }
                boolean save = path.equals("/watch/savecontacts");
                String id = save ? v(p, "id") : v(p, "contactid");
                String[] c = null;
                for (String[] r : rows("contact")) {
                    if (r[1].equals(watchId) && r[2].equals(id)) {
                        c = r;
                    }
                }
                if (save && id.equals("-1")) {
                    id = String.valueOf(++seq);
                    c = new String[]{"contact", watchId, id, "", "", "", ""};
                    rows("contact").add(c);
                } else if (c == null) {
                    return fail(10001, "unknown contact");
                }
                if (!save) {
                    rows("contact").remove(c);
                    return ok();
                }
                c[3] = v(p, "name");
                c[4] = v(p, "phone");
                c[5] = v(p, "short_num");
                c[6] = v(p, "type");
                return ok("contactid", id);
            }
            case "/watch/callmonitor":
                if (v(p, "phone").isEmpty()) {
                    return fail(10001, "empty phone");
                }
                System.out.println("Watch " + watchId + " calls back " + v(p, "phone"));
                return ok();
            case "/watch/gettrack": {
                long begin = Long.parseLong(v(p, "begintime")), end = Long.parseLong(v(p, "endtime"));
                List<String[]> points = new ArrayList<>();
                for (String[] t : rows("track")) {
                    long time = at(t[2], t[3]);
                    if (t[1].equals(watchId) && begin <= time && time <= end) {
                        points.add(t);
                    }
                }
                points.sort((x, y) -> Long.compare(at(y[2], y[3]), at(x[2], x[3])));
                for (String[] t : points) {
                    list.add(obj("lat", raw(t[4]), "lon", raw(t[5]), "type", Integer.valueOf(t[6]), "time", at(t[2], t[3])));
                }
                return ok("list", array(list));
            }
            case "/study/getstudybybook": {
                long begin = Long.parseLong(v(p, "begintime")), end = Long.parseLong(v(p, "endtime"));
                boolean more = false;
                List<String[]> records = new ArrayList<>();
                for (String[] s : rows("study")) {
                    long time = at(s[3], s[4]);
                    if (s[1].equals(watchId) && s[2].equals(v(p, "book"))) {
                        more |= time < begin;
                        if (begin <= time && time <= end) {
                            records.add(s);
                        }
                    }
                }
                records.sort((x, y) -> Long.compare(at(y[3], y[4]), at(x[3], x[4])));
                for (String[] s : records) {
                    String date = LocalDate.now().minusDays(Long.parseLong(s[3])).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                    list.add(obj("date", date, "complete", s[9], "words", Integer.valueOf(s[5]),
                            "answers", Integer.valueOf(s[6]), "accuracy", s[7], "timeout", Integer.valueOf(s[8])));
                }
                return ok("list", array(list), "more", more);
            }
            default:
                // This is "/study/getgraspingstate".
                for (String[] g : rows("grasp")) {
                    if (g[1].equals(watchId)) {
                        list.add(obj("book", Integer.valueOf(g[2]), "wordcount", Integer.valueOf(g[3]),
                                "recitecount", Integer.valueOf(g[4]), "recitedetail", g[5],
                                "graspingcount", Integer.valueOf(g[6]), "graspingdetail", g[7]));
                    }
                }
                return ok("list", array(list));
        }
    }

    private String login(String[] u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u[1]);
        return ok("token", token, "user", raw(obj("id", u[1], "name", u[4], "phone", u[2], "headimage", u[5])));
    }

    private boolean codeOk(String phone, String code) {
        return !code.isEmpty() && code.equals(smsCodes.get(phone));
    }

    private List<String[]> rows(String kind) {
        return db.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private String[] find(String kind, int column, String value) {
        for (String[] row : rows(kind)) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** Unix seconds of a seed time: day offset from today and local time of day. */
    static long at(String dayOffset, String time) {
        return LocalDate.now().minusDays(Long.parseLong(dayOffset)).atTime(LocalTime.parse(time))
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** 3DES (DESede/ECB/PKCS5Padding) decryption of Base64 text; null when undecryptable or empty. */
    public static String des(String base64, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
            String text = new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
            return text.isEmpty() ? null : text;
        } catch (Exception e) {
            return null;
        }
    }

    static String v(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    static void parse(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            p.put(URLDecoder.decode(key, "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // JSON is written by hand. obj("k", v, …) quotes strings, and numbers, booleans and Raw go in as
    // they are.

    static final class Raw {
        final String json;

        Raw(String json) {
            this.json = json;
        }

        @Override
        public String toString() {
            return json;
        }
    }

    static Raw raw(String json) {
        return new Raw(json);
    }

    static Raw array(List<String> items) {
        return raw("[" + String.join(",", items) + "]");
    }

    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object value = kv[i + 1];
            sb.append(i > 0 ? "," : "").append(quote(kv[i].toString())).append(':');
            sb.append(value instanceof Raw || value instanceof Number || value instanceof Boolean
                    ? value.toString() : quote(String.valueOf(value)));
        }
        return sb.append('}').toString();
    }

    static String ok(Object... kv) {
        Object[] all = new Object[kv.length + 4];
        all[0] = "code";
        all[1] = 10000;
        all[2] = "msg";
        all[3] = "ok";
        System.arraycopy(kv, 0, all, 4, kv.length);
        return obj(all);
    }

    static String fail(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
