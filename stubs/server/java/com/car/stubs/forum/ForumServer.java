// Stand-in for the vendor's forum server at cloud.example (HTTP, port 80): the upload and publish
// requests of com.car.control.share.PhotoUploader, the list, open and delete requests of
// com.car.control.share.PostManager, a post's share page (share.html?postid=) and its uploaded files.
// Posts, comments and files live in memory. Its users are the accounts signed in with WeChat, as the
// WeChat API stand-in in the same process knows them: uploads and posts name the WeChat unionid,
// deletes carry the access token, and posts show the account's WeChat nickname.
package com.car.stubs.forum;

import com.car.stubs.wechat.WeChatApiServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class ForumServer {
    public static final String HOST = "cloud.example";

    private final HttpServer server;
    private final TreeMap<Integer, JSONObject> posts = new TreeMap<Integer, JSONObject>();
    private final Map<Integer, JSONArray> comments = new HashMap<Integer, JSONArray>();
    private final WeChatApiServer weChat;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextId = 1;

    public ForumServer(WeChatApiServer weChat) throws IOException {
        this.weChat = weChat;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        server.createContext("/forum/", this::handle);
        server.createContext("/files/", this::file);
        server.createContext("/share.html", this::sharePage);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** type and url make the post's one attachment (1 video, 2 image, 3 web page); returns the id. */
    public synchronized int addPost(String uid, String subject, long time, int type, String url) throws Exception {
        return add(uid, subject, time, "", new JSONArray().put(new JSONObject().put("type", type).put("url", url)));
    }

    private int add(String uid, String subject, long time, String location, JSONArray attachments) throws Exception {
        int id = nextId++;
        posts.put(id, new JSONObject().put("postid", id).put("uid", uid).put("author", author(uid))
                .put("subject", subject).put("time", time).put("location", location).put("views", 0)
                .put("upcount", 0).put("authorimg", "").put("thumbnail", "").put("attachments", attachments));
        comments.put(id, new JSONArray());
        return id;
    }

    /** The name that a user's posts and comments show: the WeChat nickname. */
    private String author(String uid) throws Exception {
        return weChat.user(uid).getString("nickname");
    }

    /** Returns the post's JSON as the forum holds it, for a caller to set more of its fields; null once deleted. */
    public synchronized JSONObject post(int id) {
        return posts.get(id);
    }

    public synchronized void addComment(int postId, String uid, String msg) throws Exception {
        JSONArray list = comments.get(postId);
        list.put(new JSONObject().put("commentid", list.length() + 1).put("postid", postId).put("uid", uid)
                .put("author", author(uid)).put("msg", msg).put("time", System.currentTimeMillis() / 1000));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String request = exchange.getRequestURI().getPath().substring("/forum/".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = answer(request, query, body);
            }
        } catch (Exception e) {
            answer = ret(400);
        }
        reply(exchange, 200, answer.toString(), "application/json");
    }

    private JSONObject answer(String request, Map<String, String> query, byte[] body) throws Exception {
        if (request.equals("upload")) {
            if (weChat.user(query.get("userid")) == null) {
                return ret(401);
            }
            String name = files.size() + 1 + "_" + query.get("name").replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(name, body);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
            // Uploads name the phone's file type (1 photo, 2 video); attachments are 2 image, 1 video.
            return ret(0).put("attachment", new JSONObject().put("url", "http://" + HOST + "/files/" + name)
                    .put("size", body.length).put("type", "2".equals(query.get("type")) ? 1 : 2)
                    .put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight()));
        }
        if (request.equals("publish")) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
            JSONArray attachments = new JSONArray(form.getOrDefault("attachments", "[]"));
            String uid = form.get("userid");
            if (weChat.user(uid) == null) {
                return ret(401);
            }
            if (form.getOrDefault("content", "").trim().isEmpty() || attachments.length() == 0) {
                return ret(400);
            }
            int id = add(uid, form.get("content"), System.currentTimeMillis() / 1000,
                    form.getOrDefault("location", ""), attachments);
            return ret(0).put("postid", id);
        }
        if (request.equals("list")) {
            int count = Integer.parseInt(query.get("count"));
            int after = query.containsKey("after") ? Integer.parseInt(query.get("after")) : 0;
            int before = query.containsKey("before") ? Integer.parseInt(query.get("before")) : Integer.MAX_VALUE;
            JSONArray list = new JSONArray();
            for (int id : posts.descendingKeySet()) {
                if (id > after && id < before && list.length() < count) {
                    list.put(withCounts(id, false));
                }
            }
            return ret(0).put("posts", list);
        }
        int id = Integer.parseInt(query.get("postid"));
        JSONObject post = posts.get(id);
        if (post == null) {
            return ret(404);
        }
        if (request.equals("open")) {
            post.put("views", post.getInt("views") + 1);
            return ret(0).put("post", withCounts(id, true));
        }
        if (request.equals("delete")) {
            JSONObject account = weChat.account(query.get("token"));
            if (account == null) {
                return ret(401);
            }
            if (!account.getString("unionid").equals(post.getString("uid"))) {
                return ret(403);
            }
            posts.remove(id);
            comments.remove(id);
            return ret(0);
        }
        return ret(400);
    }

    private JSONObject withCounts(int id, boolean withComments) throws Exception {
        JSONObject post = new JSONObject(posts.get(id).toString());
        post.put("commentcount", comments.get(id).length());
        if (withComments) {
            post.put("comments", comments.get(id));
        }
        return post;
    }

    private void file(HttpExchange exchange) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        }
        if (data == null) {
            reply(exchange, 404, "no such file", "text/plain");
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private void sharePage(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>");
        try {
            String id = query(exchange.getRequestURI().getRawQuery()).getOrDefault("postid", "0");
            JSONObject post;
            synchronized (this) {
                post = posts.get(Integer.parseInt(id));
            }
            html.append("<p>").append(escape(post.getString("subject"))).append("</p><p>")
                    .append(escape(post.getString("location"))).append("</p>");
            JSONArray attachments = post.getJSONArray("attachments");
            for (int i = 0; i < attachments.length(); i++) {
                html.append("<img src=\"").append(escape(attachments.getJSONObject(i).getString("url"))).append("\"/>");
            }
        } catch (Exception e) {
            reply(exchange, 404, "<html><body>No such post</body></html>", "text/html");
            return;
        }
        reply(exchange, 200, html.append("</body></html>").toString(), "text/html");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject ret(int ret) {
        try {
            return new JSONObject().put("ret", ret);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
