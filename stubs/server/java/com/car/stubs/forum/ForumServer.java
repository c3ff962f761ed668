// Stand-in for the vendor's forum server (forum.vendor.example, port 80): the list, open and delete
// requests that com.car.control.share.PostManager sends. Posts and comments live in memory; a
// session maps a sign-in token to the user id it belongs to.
package com.car.stubs.forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ForumServer {
    public static final String HOST = "forum.vendor.example";

    private final HttpServer server;
    private final TreeMap<Integer, JSONObject> posts = new TreeMap<Integer, JSONObject>();
    private final Map<Integer, JSONArray> comments = new HashMap<Integer, JSONArray>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private int nextId = 1;

    public ForumServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        server.createContext("/forum/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addSession(String token, String uid) {
        sessions.put(token, uid);
    }

    /** type and url make the post's one attachment (1 video, 2 image, 3 web page); returns the id. */
    public synchronized int addPost(String uid, String author, String subject, long time, int type, String url) {
        int id = nextId++;
        JSONObject post = new JSONObject();
        try {
            post.put("postid", id).put("uid", uid).put("author", author).put("subject", subject).put("time", time)
                    .put("location", "").put("views", 0).put("upcount", 0).put("authorimg", "").put("thumbnail", "")
                    .put("attachments", new JSONArray().put(new JSONObject().put("type", type).put("url", url)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        posts.put(id, post);
        comments.put(id, new JSONArray());
        return id;
    }

    /** Returns the post's JSON as the forum holds it, for a caller to set more of its fields; null once deleted. */
    public synchronized JSONObject post(int id) {
        return posts.get(id);
    }

    public synchronized void addComment(int postId, String uid, String author, String msg) throws Exception {
        JSONArray list = comments.get(postId);
        list.put(new JSONObject().put("commentid", list.length() + 1).put("postid", postId).put("uid", uid)
                .put("author", author).put("msg", msg).put("time", System.currentTimeMillis() / 1000));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String request = exchange.getRequestURI().getPath().substring("/forum/".length());
            synchronized (this) {
                answer = answer(request, query);
            }
        } catch (Exception e) {
            answer = ret(400);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String request, Map<String, String> query) throws Exception {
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
            String uid = sessions.get(query.get("token"));
            if (uid == null) {
                return ret(401);
            }
            if (!uid.equals(post.getString("uid"))) {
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
}
