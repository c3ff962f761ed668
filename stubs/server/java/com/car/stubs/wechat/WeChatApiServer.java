// Stand-in for WeChat's OAuth web API (sns/oauth2/access_token and sns/userinfo), over HTTPS on
// api.weixin.example (stubs/hosts, certificate target/stubs.jks). It exchanges the auth codes that
// the WeChat SDK stand-in issues (the account from its settings, packed into the code) for an
// access token, once per code, and answers the user's profile for that token. Other stand-ins in
// the same process (the forum) ask it which signed-in account a unionid or an access token is.
package com.car.stubs.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatApiServer {
    public static final String HOST = "api.weixin.example";
    private final Map<String, String> secrets = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final HttpsServer server;

    public WeChatApiServer() throws Exception {
        secrets.put("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sns/", this::handle);
        server.start();
    }

    /** The account that was given this access token, or null. */
    public synchronized JSONObject account(String token) {
        return tokens.get(token);
    }

    /** The account of this unionid as it last signed in, or null if it never did. */
    public synchronized JSONObject user(String unionid) {
        return users.get(unionid);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        JSONObject answer;
        synchronized (this) {
            try {
                // Any path under /sns/ other than oauth2/access_token is answered as sns/userinfo
                // in this stub. WeChat serves sns/oauth2/refresh_token separately, but here such a
                // request carries no access_token and gets error 40001.
                answer = ex.getRequestURI().getPath().endsWith("/oauth2/access_token") ? accessToken(q) : userInfo(q);
            } catch (JSONException e) {
                throw new java.io.IOException(e);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", msg);
    }

    private JSONObject accessToken(Map<String, String> q) throws JSONException {
        String appid = q.getOrDefault("appid", "");
        if (!q.getOrDefault("secret", "").equals(secrets.get(appid))) return error(40125, "invalid appsecret");
        String code = q.getOrDefault("code", "");
        JSONObject account;
        try {
            account = new JSONObject(new String(Base64.getUrlDecoder().decode(code), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return error(40029, "invalid code");
        }
        if (!appid.equals(account.optString("appid")) || !usedCodes.add(code)) return error(40029, "invalid code");
        if (System.currentTimeMillis() - account.optLong("time") > 5 * 60 * 1000) return error(40163, "code expired");
        String token = UUID.nameUUIDFromBytes((code + System.nanoTime()).getBytes(StandardCharsets.UTF_8)).toString();
        // Tokens stay valid for the life of this stub, although the answer says expires_in 7200.
        // WeChat stops accepting an access token once those two hours are over.
        tokens.put(token, account);
        users.put(account.optString("unionid"), account);
        // This answer has no refresh_token field, which WeChat's access_token answer carries.
        return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", account.optString("openid"))
                .put("unionid", account.optString("unionid")).put("scope", "snsapi_userinfo");
    }

    private JSONObject userInfo(Map<String, String> q) throws JSONException {
        JSONObject account = tokens.get(q.getOrDefault("access_token", ""));
        if (account == null || !account.optString("openid").equals(q.get("openid"))) return error(40001, "invalid access_token");
        return new JSONObject().put("openid", account.optString("openid")).put("unionid", account.optString("unionid"))
                .put("nickname", account.optString("nickname")).put("headimgurl", account.optString("headimgurl"));
    }
}
