/*
 * Stand-in for the servers the SDK talks to, which can't be had here: the passport server, the
 * partner login/register/captcha service, the pay server, the product-list server, the image
 * upload server and Facebook's Graph server (its "me" call). One program on this machine
 * (127.0.0.1, http on 80, https on 443 with the key that the build makes); stubs/hosts maps the
 * fixed host names to it. Everything is kept in memory. The operator's settings for the app
 * (update prompt, pay modes, pubkey, ...) are in `settings`, which the host may change.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServers implements HttpHandler {
    /** The salt that the passport server and the SDK share for signing login answers. */
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";
    /** The partner service's answer when a captcha is needed; the SDK compares it with its text. */
    public static final String CODE_FAILS = "Please enter the verification code.";
    private static final int CAPTCHA_AFTER_FAILURES = 3;
    private static StandInServers running;

    /** The operator's settings, sent with /api2/init and login answers. */
    public final JSONObject settings = new JSONObject();
    /** Orders of the pay server by order id. */
    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** The passport server's accounts. */
    public final List<Account> accounts = new ArrayList<>();
    /** Uploaded images by path. */
    public final Map<String, byte[]> images = new HashMap<>();
    /** Facebook's users by the access token that the host registered for each. */
    public final Map<String, FacebookUser> facebookUsers = new HashMap<>();
    /** The scheme ("http" or "https") that the last request to each path came over. */
    public final Map<String, String> schemes = new HashMap<>();

    private final String appId;
    private final String appKey;
    private final Map<String, PartnerUser> partnerUsers = new HashMap<>();
    private final Map<Integer, String> captchas = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static class Account {
        public int uid;
        public String kind;
        public String key; // user name, device id, e-mail, Facebook id or partner openid
        public String password;
        public String username;
        public String passport;
        public String pid = "";
        public String sid;
        public String device;
        public String language; // of the last sign-in
    }

    public static class Order {
        public String id;
        public String amount;
        public String currency;
        public String gameId;
        public String serverId;
        public String passportId;
        public String productId;
        public String mark;
        public boolean paid;
    }

    public static class FacebookUser {
        public String id;
        public String name;
        public String gender;
        public int minAge;
    }

    private static class PartnerUser {
        String openid;
        String password;
        int failures;
    }

    private StandInServers(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Starts the servers once for the app id and key pair; later calls give the running servers
     * with their settings back at the defaults: no update prompt, Google Play only.
     */
    public static synchronized StandInServers start(String appId, String appKey) throws Exception {
        if (running == null) {
            StandInServers servers = new StandInServers(appId, appKey);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http.createContext("/", servers);
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.createContext("/", servers);
            https.start();
            running = servers;
        }
        synchronized (running) {
            JSONArray names = running.settings.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                running.settings.remove(names.getString(i));
            }
            running.settings.put("update_code", 0).put("thirdpay", 0).put("thirdpaylevel", 0).put("web_payment_level", 0);
        }
        return running;
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls", "target/stub-tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The code that the captcha image of this identifier shows. */
    public synchronized String captchaCode(int identifier) {
        return captchas.get(identifier);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String type = "application/json";
        byte[] answer;
        try {
            synchronized (this) {
                schemes.put(path, exchange instanceof HttpsExchange ? "https" : "http");
                if (path.startsWith("/api2/") || path.equals("/api/xindong")) {
                    answer = passport(path, new String(body, "UTF-8")).toString().getBytes("UTF-8");
                } else if (path.startsWith("/users/")) {
                    answer = partner(path, form(query)).toString().getBytes("UTF-8");
                } else if (path.startsWith("/security/captcha/")) {
                    type = "image/png";
                    answer = captchaImage(Integer.parseInt(path.substring("/security/captcha/".length())));
                } else if (path.endsWith("/getorder.ashx")) {
                    answer = getOrder(form(query)).toString().getBytes("UTF-8");
                } else if (path.endsWith("/callback.ashx")) {
                    answer = payCallback(form(new String(body, "UTF-8"))).toString().getBytes("UTF-8");
                } else if (path.startsWith("/app_defines/")) {
                    File list = new File("stubs/app_defines", new File(path).getName());
                    answer = list.isFile() ? Files.readAllBytes(list.toPath()) : null;
                } else if (path.equals("/v2.2/me")) {
                    JSONObject me = graphMe(form(query));
                    status = me.has("error") ? 400 : 200;
                    answer = me.toString().getBytes("UTF-8");
                } else if (path.equals("/upimg.php")) {
                    answer = upload(body).toString().getBytes("UTF-8");
                } else {
                    type = "image/jpeg";
                    answer = images.get(path);
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            answer = e.toString().getBytes("UTF-8");
        }
        if (answer == null) {
            status = 404;
            answer = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    // ---- passport server -------------------------------------------------------------------

    private JSONObject passport(String path, String body) throws JSONException {
        Map<String, String> p = form(body);
        if (!appId.equals(p.get("appid"))) {
            return failure(1001, "Unknown app.");
        }
        if (path.equals("/api/xindong")) {
            if (!md5(p.get("time") + appId + appKey).equals(p.get("sig"))) {
                return failure(1001, "Bad signature.");
            }
        } else {
            int sig = body.lastIndexOf("&sig=");
            if (sig < 0 || !md5(body.substring(0, sig) + appKey).equals(p.get("sig"))) {
                return failure(1001, "Bad signature.");
            }
        }
        String device = p.get("device_id");
        switch (path) {
            case "/api2/init":
                JSONObject init = new JSONObject(settings.toString());
                Account session = bySid(p.get("sid"));
                init.put("ret", "").put("sid", session == null ? "" : session.sid);
                return init;
            case "/api2/signin": {
                Account a = find("txwy", p.get("username"));
                if (a == null || !a.password.equals(p.get("password"))) {
                    return failure(2001, "Wrong user name or password.", p);
                }
                return login(a, device, p);
            }
            case "/api2/reg": {
                String name = p.get("username");
                if (name == null || name.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                    return failure(2004, "User name and password are needed.", p);
                }
                if (find("txwy", name) != null) {
                    return failure(2002, "This user name is taken.", p);
                }
                Account a = create("txwy", name, name);
                a.password = p.get("password");
                return login(a, device, p);
            }
            case "/api2/guest": {
                Account a = find("guest", device);
                return login(a != null ? a : create("guest", device, null), device, p);
            }
            case "/api2/google": {
                Account a = find("google", p.get("email"));
                return login(a != null ? a : create("google", p.get("email"), p.get("email")), device, p);
            }
            case "/api2/fb": {
                Account a = find("facebook", p.get("fbid"));
                return login(a != null ? a : create("facebook", p.get("fbid"), null), device, p);
            }
            case "/api/xindong": {
                Account a = find("xindong", p.get("openid"));
                if (a == null) {
                    a = create("xindong", p.get("openid"), p.get("username"));
                    a.pid = p.get("openid");
                }
                return login(a, device, p);
            }
            case "/api2/device": {
                // Signs in again the account last used on this device; uid 0 means this device's
                // own account of that type.
                int uid = Integer.parseInt(p.get("uid"));
                if (uid == 0) {
                    Account a = find(p.get("type"), device);
                    return login(a != null ? a : create(p.get("type"), device, null), device, p);
                }
                for (Account a : accounts) {
                    if (a.uid == uid && device != null && device.equals(a.device)) {
                        return login(a, device, p);
                    }
                }
                return failure(2003, "Unknown session.", p);
            }
            default:
                return failure(404, "Unknown request.");
        }
    }

    private Account find(String kind, String key) {
        for (Account a : accounts) {
            if (a.kind.equals(kind) && a.key.equals(key)) {
                return a;
            }
        }
        return null;
    }

    private Account bySid(String sid) {
        for (Account a : accounts) {
            if (sid != null && !sid.isEmpty() && sid.equals(a.sid)) {
                return a;
            }
        }
        return null;
    }

    private Account create(String kind, String key, String username) {
        Account a = new Account();
        a.uid = 100001 + accounts.size();
        a.kind = kind;
        a.key = key;
        a.username = username != null ? username : kind + a.uid;
        a.passport = kind + "_" + a.uid;
        accounts.add(a);
        return a;
    }

    private JSONObject login(Account a, String device, Map<String, String> p) throws JSONException {
        a.sid = hex(16);
        a.device = device;
        a.language = p.get("l");
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        JSONObject answer = new JSONObject().put("ret", "").put("msg", "Welcome, " + a.username + "!")
                .put("time", time).put("uid", a.uid).put("username", a.username).put("pid", a.pid)
                .put("passport", a.passport).put("sid", a.sid);
        for (String name : new String[]{"storeReview", "isBindPhoneNum", "thirdpay", "thirdpaylevel",
                "web_payment_level", "pubkey", "xd_uid"}) {
            if (settings.has(name)) {
                answer.put(name, settings.get(name));
            }
        }
        return answer.put("sign", sign(p.get("time") + time + "" + a.uid + a.username + a.pid + a.passport));
    }

    private JSONObject failure(int ret, String msg, Map<String, String> p) throws JSONException {
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        return failure(ret, msg).put("time", time).put("sign", sign(p.get("time") + time + ret));
    }

    private static JSONObject failure(int ret, String msg) throws JSONException {
        return new JSONObject().put("ret", String.valueOf(ret)).put("msg", msg);
    }

    private static String sign(String info) {
        return md5(md5(info) + SIGN_SALT);
    }

    // ---- partner service -------------------------------------------------------------------

    private JSONObject partner(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/users/registerService")) {
            String name = p.get("username");
            if (name == null || name.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                return new JSONObject().put("error", "User name and password are needed.").put("user", -1);
            }
            if (partnerUsers.containsKey(name)) {
                return new JSONObject().put("error", "This user name is taken.").put("user", -1);
            }
            if (!p.get("password").equals(p.get("confirm"))) {
                return new JSONObject().put("error", "The two passwords do not match.").put("user", -1);
            }
            PartnerUser user = new PartnerUser();
            user.openid = "xd" + (1000 + partnerUsers.size());
            user.password = p.get("password");
            partnerUsers.put(name, user);
            return new JSONObject().put("action", "register");
        }
        if (!path.equals("/users/loginService")) {
            return new JSONObject().put("error", "Unknown request.").put("user", -1);
        }
        // After repeated failures a name signs in again only with the right captcha code.
        PartnerUser user = partnerUsers.get(p.get("data[User][username]"));
        if (user != null && user.failures >= CAPTCHA_AFTER_FAILURES) {
            String code = captchas.remove(parseInt(p.get("captcha_identifier")));
            if (code == null || !code.equalsIgnoreCase(p.get("captcha"))) {
                return new JSONObject().put("error", CODE_FAILS).put("needCaptcha", true).put("user", -1);
            }
        }
        if (user == null || !user.password.equals(p.get("data[User][password]"))) {
            if (user != null) {
                user.failures++;
            }
            return new JSONObject().put("error", "Wrong user name or password.").put("user", -1);
        }
        user.failures = 0;
        return new JSONObject().put("user", user.openid);
    }

    private byte[] captchaImage(int identifier) throws IOException {
        String code = String.valueOf(1000 + random.nextInt(9000));
        captchas.put(identifier, code);
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFFE082));
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x3E2723));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(code, 24, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- pay server --------------------------------------------------------------------------

    private JSONObject getOrder(Map<String, String> p) throws JSONException {
        Order order = new Order();
        order.amount = p.get("amount");
        order.currency = p.get("currency");
        order.gameId = p.get("gameId");
        order.serverId = p.get("serverId");
        order.passportId = p.get("passportid");
        order.productId = p.get("pid");
        order.mark = p.get("mark");
        if (!appId.equals(order.gameId) || parseInt(order.passportId) <= 0) {
            return new JSONObject().put("ret", 2).put("msg", "Sign in first.");
        }
        try {
            if (new BigDecimal(order.amount).signum() <= 0 || order.currency == null || order.currency.isEmpty()) {
                throw new NumberFormatException();
            }
        } catch (RuntimeException e) {
            return new JSONObject().put("ret", 3).put("msg", "Bad amount or currency.");
        }
        order.id = "T" + System.currentTimeMillis() + orders.size();
        orders.put(order.id, order);
        return new JSONObject().put("ret", 0).put("msg", order.id);
    }

    /**
     * Holding no Google key, it accepts only sandbox receipts, and only for an unpaid order that
     * it issued.
     */
    private JSONObject payCallback(Map<String, String> p) throws JSONException {
        Order order = null;
        try {
            JSONObject receipt = new JSONObject(p.get("receipt"));
            JSONObject purchase = new JSONObject(receipt.getString("INAPP_PURCHASE_DATA"));
            order = orders.get(new JSONObject(purchase.getString("developerPayload")).getString("orderid"));
        } catch (JSONException | NullPointerException e) {
            return new JSONObject().put("ret", 4).put("msg", "Bad receipt.");
        }
        if (!"1".equals(p.get("sandbox"))) {
            return new JSONObject().put("ret", 5).put("msg", "The receipt could not be verified.");
        }
        if (order == null || order.paid) {
            return new JSONObject().put("ret", 6).put("msg", "Unknown or paid order.");
        }
        order.paid = true;
        JSONObject answer = new JSONObject().put("ret", 0).put("msg", "ok")
                .put("price", new BigDecimal(order.amount).stripTrailingZeros().toPlainString());
        if (settings.has("storeReview")) {
            answer.put("storeReview", settings.get("storeReview"));
        }
        return answer;
    }

    // ---- image upload ------------------------------------------------------------------------

    private JSONObject upload(byte[] image) throws JSONException {
        if (image.length == 0) {
            return new JSONObject().put("url", "");
        }
        String path = "/img/" + hex(8) + ".jpg";
        images.put(path, image);
        return new JSONObject().put("url", "http://images.example" + path);
    }

    // ---- Facebook's Graph server -------------------------------------------------------------

    /** The user of the access token; an unknown token gets Graph's error object. */
    private JSONObject graphMe(Map<String, String> p) throws JSONException {
        // Any fields parameter is ignored: this always answers id, name, gender and an age_range
        // holding only min, while Facebook's /me returns the fields the caller asks for.
        FacebookUser user = facebookUsers.get(p.get("access_token"));
        if (user == null) {
            return new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token.")
                    .put("type", "OAuthException").put("code", 190));
        }
        return new JSONObject().put("id", user.id).put("name", user.name).put("gender", user.gender)
                .put("age_range", new JSONObject().put("min", user.minAge));
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                fields.put(pair, "");
            }
        }
        return fields;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
