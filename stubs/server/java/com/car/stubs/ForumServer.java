// Stand-in for the vendor's forum and upload server at cloud.example (HTTP, port 80): takes uploaded
// files, publishes posts made of them and serves a post's share page. Everything is kept in memory.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ForumServer {
    public static final String HOST = "cloud.example";
    private static ForumServer instance;

    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JSONObject> posts = new ArrayList<>();

    /** The server, started on first use. */
    public static synchronized ForumServer get() throws IOException {
        if (instance == null) {
            instance = new ForumServer();
        }
        return instance;
    }

    private ForumServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        route("/forum/upload", this::upload);
        route("/forum/publish", this::publish);
        route("/files/", this::file);
        route("/share.html", this::sharePage);
        server.start();
    }

    private interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private void route(String path, Route route) {
        server.createContext(path, ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, String.valueOf(e), "text/plain");
            }
        });
    }

    private void upload(HttpExchange ex) throws Exception {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod()) || q.get("name") == null || isEmpty(q.get("userid"))) {
            reply(ex, 200, "{\"ret\":1,\"msg\":\"bad upload\"}", "application/json");
            return;
        }
        JSONObject attachment = new JSONObject();
        synchronized (this) {
            String name = files.size() + 1 + "_" + q.get("name").replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(name, body);
            attachment.put("url", "http://" + HOST + "/files/" + name);
        }
        attachment.put("size", body.length);
        attachment.put("type", Integer.parseInt(q.getOrDefault("type", "1")));
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(body));
        attachment.put("width", image == null ? 0 : image.getWidth());
        attachment.put("height", image == null ? 0 : image.getHeight());
        reply(ex, 200, new JSONObject().put("ret", 0).put("attachment", attachment).toString(), "application/json");
    }

    private void publish(HttpExchange ex) throws Exception {
        Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), "UTF-8"));
        JSONArray attachments = new JSONArray(form.getOrDefault("attachments", "[]"));
        String refusal = isEmpty(form.get("userid")) ? "not signed in"
                : isEmpty(form.get("content")) ? "empty post" : attachments.length() == 0 ? "no files" : null;
        if (refusal != null) {
            reply(ex, 200, new JSONObject().put("ret", 1).put("msg", refusal).toString(), "application/json");
            return;
        }
        JSONObject post = new JSONObject();
        synchronized (this) {
            post.put("id", posts.size() + 1);
            posts.add(post);
        }
        post.put("userId", form.get("userid")).put("type", Integer.parseInt(form.getOrDefault("type", "1")))
                .put("subject", form.get("content")).put("location", form.getOrDefault("location", ""))
                .put("time", System.currentTimeMillis() / 1000).put("attachments", attachments);
        reply(ex, 200, new JSONObject().put("ret", 0).put("postid", post.getInt("id")).toString(), "application/json");
    }

    private void file(HttpExchange ex) throws Exception {
        byte[] data;
        synchronized (this) {
            data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        }
        if (data == null) {
            reply(ex, 404, "no such file", "text/plain");
            return;
        }
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private void sharePage(HttpExchange ex) throws Exception {
        String id = parse(ex.getRequestURI().getRawQuery()).getOrDefault("postid", "");
        JSONObject post = null;
        synchronized (this) {
            for (JSONObject p : posts) {
                if (String.valueOf(p.getInt("id")).equals(id)) {
                    post = p;
                }
            }
        }
        if (post == null) {
            reply(ex, 404, "<html><body>No such post</body></html>", "text/html");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><p>").append(escape(post.getString("subject")))
                .append("</p><p>").append(escape(post.getString("location"))).append("</p>");
        JSONArray attachments = post.getJSONArray("attachments");
        for (int i = 0; i < attachments.length(); i++) {
            html.append("<img src=\"").append(escape(attachments.getJSONObject(i).getString("url"))).append("\"/>");
        }
        reply(ex, 200, html.append("</body></html>").toString(), "text/html");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        ex.close();
    }
}
