// Stand-in for the vendor web services the cloud pages name, each on its own host (stubs/hosts)
// and the port of its URL: the driving-score partner API (api.scoreservice.example, HTTP), the
// data-card shop page and its orders (web.goods-portal.example, HTTP), the upgrade file
// (dl.vendor.example, HTTP), and the data-card usage and feedback service (service.vendor.example,
// HTTPS with target/stubs.jks). Answers are computed from what is sent and from the devices and
// versions a test registers.
package com.car.stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class VendorServers {
    public static final String SCORE_HOST = "api.scoreservice.example";
    public static final String GOODS_HOST = "web.goods-portal.example";
    public static final String UPGRADE_HOST = "dl.vendor.example";
    public static final String SERVICE_HOST = "service.vendor.example";
    private static final int CARD_MB = 1024;

    private static VendorServers instance;

    /** Devices the score partner has driving data for. */
    public final List<String> scoredDevices = Collections.synchronizedList(new ArrayList<>());
    /** The headers of every score request, in order. */
    public final List<Map<String, String>> scoreRequests = Collections.synchronizedList(new ArrayList<>());
    /** Every feedback received, as its form fields. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, int[]> cards = new HashMap<>();
    private volatile String latestVersion;
    private volatile int latestCode;
    private int orders;

    public static synchronized VendorServers start() throws Exception {
        if (instance == null) {
            instance = new VendorServers();
        }
        instance.reset();
        return instance;
    }

    private VendorServers() throws Exception {
        http(SCORE_HOST, "/1.2/partner/links", this::scoreLinks);
        HttpServer goods = http(GOODS_HOST, "/goods/datacard.html", this::goodsPage);
        goods.createContext("/goods/order", wrap(this::order));
        http(UPGRADE_HOST, "/upgrade/AppOnline.txt", this::upgradeFile);

        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer service = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(SERVICE_HOST), 443), 0);
        service.setHttpsConfigurator(new HttpsConfigurator(ssl));
        service.createContext("/datacard/query", wrap(this::dataCard));
        service.createContext("/feedback", wrap(this::feedback));
        service.start();
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private static HttpHandler wrap(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        };
    }

    private static HttpServer http(String host, String path, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 80), 0);
        server.createContext(path, wrap(handler));
        server.start();
        return server;
    }

    public synchronized void reset() {
        scoredDevices.clear();
        scoreRequests.clear();
        feedback.clear();
        cards.clear();
        latestVersion = null;
        latestCode = 0;
    }

    /** The device's data card: megabytes used of its 1024, and whether its term is over. */
    public synchronized void setDataCard(String sn, int usedMb, boolean expired) {
        cards.put(sn, new int[] {usedMb, expired ? 1 : 0});
    }

    /** The version the upgrade file names; none means the file is missing. */
    public void setLatestVersion(int versionCode, String versionName) {
        latestCode = versionCode;
        latestVersion = versionName;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The partner's report link for the device in x-imei, for partners that say who they are. */
    private void scoreLinks(HttpExchange ex) throws Exception {
        Map<String, String> headers = new HashMap<>();
        for (String name : new String[] {"x-from", "x-imei", "x-brand"}) {
            String value = ex.getRequestHeaders().getFirst(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        scoreRequests.add(headers);
        if (!headers.containsKey("x-from") || !headers.containsKey("x-brand")) {
            send(ex, 200, "application/json", "{\"code\":401,\"msg\":\"unknown partner\"}");
            return;
        }
        JSONObject answer = new JSONObject().put("code", 0);
        String device = headers.get("x-imei");
        if (device != null && scoredDevices.contains(device)) {
            answer.put("data", new JSONObject().put("url", "http://" + SCORE_HOST + "/report/" + headers.get("x-brand") + "/score.html"));
        }
        send(ex, 200, "application/json", answer.toString());
    }

    private void goodsPage(HttpExchange ex) throws Exception {
        send(ex, 200, "text/html", "<html><body><h1>Data card plans</h1><script>"
                + "var info = JSON.parse(CarAssist.getCloudInfo());"
                + "function buy(plan) { fetch('/goods/order?serial=' + info.device_serial + '&plan=' + plan)"
                + ".then(r => r.text()).then(t => CarAssist.pay(t)); }"
                + "function refresh() { location.reload(); }</script>"
                + "<button onclick=\"buy('1G')\">1 GB</button></body></html>");
    }

    /** WeChat Pay's parameters for a plan bought for a device. */
    private void order(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!q.containsKey("serial") || !q.containsKey("plan")) {
            send(ex, 400, "application/json", "{\"ret\":1}");
            return;
        }
        int n;
        synchronized (this) {
            n = ++orders;
        }
        String prepayId = "wx" + sha1(q.get("serial") + q.get("plan") + n).substring(0, 20);
        JSONObject pay = new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "1900000109")
                .put("prepayid", prepayId).put("noncestr", sha1(prepayId).substring(0, 16))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("package", "Sign=WXPay");
        // The sign here is the uppercased SHA-1 of the JSON text, with no key. WeChat Pay's app
        // payment instead signs the sorted key=value pairs together with the merchant's API key,
        // by MD5 or HMAC-SHA256.
        pay.put("sign", sha1(pay.toString()).toUpperCase());
        send(ex, 200, "application/json", pay.toString());
    }

    private void upgradeFile(HttpExchange ex) throws Exception {
        String name = latestVersion;
        if (name == null) {
            send(ex, 404, "text/plain", "");
            return;
        }
        send(ex, 200, "text/plain", "versionCode=" + latestCode + "\nversionName=" + name
                + "\nurl=http://" + UPGRADE_HOST + "/upgrade/CarControl-" + name + ".apk\n");
    }

    /** Usage of the device's card; notify_usage_limit 0 fine, 1 nearly used up (90%), 2 used up, 3 expired. */
    private void dataCard(HttpExchange ex) throws Exception {
        String sn = query(ex.getRequestURI().getRawQuery()).get("device_id");
        int[] card;
        synchronized (this) {
            card = sn == null ? null : cards.get(sn);
        }
        if (card == null) {
            send(ex, 200, "application/json", "{\"ret\":404,\"err\":\"no data card for this device\"}");
            return;
        }
        int state = card[1] == 1 ? 3 : card[0] >= CARD_MB ? 2 : card[0] * 10 >= CARD_MB * 9 ? 1 : 0;
        send(ex, 200, "application/json", new JSONObject().put("ret", 0).put("device_id", sn).put("total", CARD_MB)
                .put("used", Math.min(card[0], CARD_MB)).put("notify_usage_limit", state).toString());
    }

    /** Takes a form post; a signed-in user and some text are required. */
    private void feedback(HttpExchange ex) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        Map<String, String> form = query(body.toString("UTF-8"));
        if (!"POST".equals(ex.getRequestMethod()) || form.getOrDefault("uid", "").isEmpty()) {
            send(ex, 200, "application/json", "{\"ret\":401,\"err\":\"sign in first\"}");
            return;
        }
        if (form.getOrDefault("content", "").trim().isEmpty()) {
            send(ex, 200, "application/json", "{\"ret\":400,\"err\":\"empty feedback\"}");
            return;
        }
        feedback.add(form);
        send(ex, 200, "application/json", new JSONObject().put("ret", 0).put("id", feedback.size()).toString());
    }
}
