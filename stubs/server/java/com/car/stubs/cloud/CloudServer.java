// Stand-in for the vendor's cloud server (the WebSocket protocol WebSocketUtil speaks; user side,
// mode 2), built on Java-WebSocket's server, on cloud.vendor.example (stubs/hosts). It keeps
// accounts, bonds, devices and messages in memory, and after each login pushes the online state of
// every bonded camera. It plays the bonded cameras: relayed tp/vr answered with progress, an alarm
// message with the captured file, then the final reply; curgps pushed each second while subscribed,
// along the road a test gives (heading and speed in m/s computed from the points); a day's GPS data
// and the files that captures made (a picture; a short video as the camera streams it) served over
// HTTP at the url it gives, 404 for any other name. Every answer is computed from what it was sent;
// a test adds cameras, their roads and what they upload.
package com.car.stubs.cloud;

import com.car.stubs.camera.CameraStandIn;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer extends WebSocketServer {
    public static final String HOST = "cloud.vendor.example";
    public static final int WS_PORT = 8080;
    public static final int HTTP_PORT = 8081;
    private String key = "carcloud-login-v1";

    static class Device {
        String sn, name;
        int online = 1, flags;
        /** Where it is, {latitude, longitude, altitude}, and the points it drives next, one a second. */
        double[] at;
        final List<double[]> road = new ArrayList<>();
        final Set<String> users = new HashSet<>();
        final Map<String, byte[]> days = new LinkedHashMap<>();
        /** Relayed commands the camera got, with their action when they carry one ("preview 1"). */
        final List<String> relayed = new ArrayList<>();
    }

    static class Msg {
        long idx, tm;
        String from, to, type, content;
        Object persist;
        boolean acked;
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Long> bondTimes = new HashMap<>();
    private final Map<String, WebSocket> sessions = new HashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, Set<WebSocket>> gpsSubscribers = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final ScheduledExecutorService camera = Executors.newSingleThreadScheduledExecutor();
    private final HttpServer http;
    private long nextIdx = 1;
    private int downloads;
    private int requests;
    private boolean stalled;
    private final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
    private volatile Exception startError;

    public CloudServer() throws Exception {
        super(new InetSocketAddress(InetAddress.getByName(HOST), WS_PORT));
        setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 0);
        http.createContext("/gps/", ex -> {
            String[] p = ex.getRequestURI().getPath().split("/");
            byte[] data = null;
            synchronized (this) {
                Device d = p.length == 4 ? devices.get(p[2]) : null;
                if (d != null) data = d.days.get(p[3]);
                if (data != null) downloads++;
            }
            ex.sendResponseHeaders(data != null ? 200 : 404, data != null ? data.length : -1);
            if (data != null) ex.getResponseBody().write(data);
            ex.close();
        });
        http.createContext("/media/", ex -> {
            byte[] data;
            synchronized (this) {
                data = media.get(ex.getRequestURI().getPath().substring("/media/".length()));
            }
            ex.sendResponseHeaders(data != null ? 200 : 404, data != null ? data.length : -1);
            if (data != null) ex.getResponseBody().write(data);
            ex.close();
        });
        http.start();
        camera.scheduleAtFixedRate(this::pushGps, 1, 1, TimeUnit.SECONDS);
    }

    public static String hash(String uid, String key) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((uid + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key that login hashes must be made with. */
    public synchronized void setKey(String key) {
        this.key = key;
    }

    public synchronized void addDevice(String sn, String name, double lat, double lng) {
        Device d = new Device();
        d.sn = sn;
        d.name = name;
        d.at = new double[] {lat, lng, 0};
        devices.put(sn, d);
    }

    /** The camera drives these points {latitude, longitude, altitude}, one a second while its GPS is subscribed. */
    public synchronized void drive(String sn, double[]... points) {
        devices.get(sn).road.addAll(List.of(points));
    }

    /** The camera's abilities (bit value 1: live preview), as the bond list reports them. */
    public synchronized void setFlags(String sn, int flags) {
        devices.get(sn).flags = flags;
    }

    /** The camera goes on or off line; its bonded users are told. */
    public synchronized void setOnline(String sn, int online) throws JSONException {
        Device d = devices.get(sn);
        d.online = online;
        for (String uid : d.users) push(uid, new JSONObject().put("f", "devicelogin").put("sn", sn).put("online", online));
    }

    /** The camera uploads a day's GPS data; days are "yyyy-MM-dd". */
    public synchronized void putGpsDay(String sn, String day, byte[] data) {
        devices.get(sn).days.put(day, data);
    }

    /** The camera sends a message to a user; it is pushed at once and again at each login until acknowledged. */
    public synchronized long sendFromDevice(String sn, String uid, String type, String content) throws JSONException {
        Msg m = store(sn, uid, type, content);
        push(uid, new JSONObject().put("f", "msglist").put("list", new JSONArray().put(toJson(m))));
        return m.idx;
    }

    /** A stalled server reads requests but answers none. */
    public synchronized void setStalled(boolean stalled) {
        this.stalled = stalled;
    }

    public synchronized int getRequests() {
        return requests;
    }

    public synchronized void bond(String uid, String sn) throws JSONException {
        bondChanged(uid, sn, true);
    }

    public synchronized int getDownloads() {
        return downloads;
    }

    public synchronized boolean isBonded(String uid, String sn) {
        return devices.containsKey(sn) && devices.get(sn).users.contains(uid);
    }

    public synchronized boolean isAcked(long idx) {
        for (Msg m : msgs) if (m.idx == idx) return m.acked;
        return false;
    }

    /** Messages a user sent to a camera, oldest first. */
    public synchronized List<String> received(String sn) {
        List<String> list = new ArrayList<>();
        for (Msg m : msgs) if (m.to.equals(sn)) list.add(m.content);
        return list;
    }

    public synchronized List<String> relayed(String sn) {
        return new ArrayList<>(devices.get(sn).relayed);
    }

    public synchronized boolean isOnline(String uid) {
        return sessions.containsKey(uid);
    }

    private Msg store(String from, String to, String type, String content) {
        Msg m = new Msg();
        m.idx = nextIdx++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.content = content;
        m.persist = 1;
        m.tm = System.currentTimeMillis() / 1000;
        msgs.add(m);
        return m;
    }

    private static JSONObject toJson(Msg m) throws JSONException {
        return new JSONObject().put("idx", m.idx).put("from", m.from).put("to", m.to).put("msgtp", m.type)
                .put("cont", m.content).put("persist", m.persist).put("tm", m.tm);
    }

    private void push(String uid, JSONObject o) {
        WebSocket ws = sessions.get(uid);
        if (ws != null && ws.isOpen()) ws.send(o.toString());
    }

    private JSONObject bondList(String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : devices.values()) {
            if (d.users.contains(uid)) {
                list.put(new JSONObject().put("sn", d.sn).put("name", d.name).put("status", 0).put("online", d.online)
                        .put("flags", d.flags).put("time", bondTimes.getOrDefault(uid + d.sn, 0L)));
            }
        }
        return new JSONObject().put("f", "bondlist").put("list", list);
    }

    private void bondChanged(String uid, String sn, boolean bonded) throws JSONException {
        Device d = devices.get(sn);
        if (bonded) d.users.add(uid); else d.users.remove(uid);
        bondTimes.put(uid, System.currentTimeMillis());
        bondTimes.put(uid + sn, System.currentTimeMillis());
        push(uid, bondList(uid));
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        try {
            handle(conn, text);
        } catch (JSONException | RuntimeException e) {
            System.err.println("CloudServer: " + text + ": " + e);
        }
    }

    private void handle(WebSocket conn, String text) throws JSONException {
        if (text.equals("k")) {
            conn.send("{\"f\":\"k\"}");
            return;
        }
        int colon = text.indexOf(':'), brace = text.indexOf('{');
        String cmd = text.substring(0, colon);
        long cookie = Long.parseLong(text.substring(colon + 1, brace < 0 ? text.length() : brace));
        JSONObject arg = brace < 0 ? new JSONObject() : new JSONObject(text.substring(brace));
        String uid = conn.getAttachment();
        requests++;
        if (stalled) return;
        JSONObject reply = new JSONObject().put("f", cmd).put("cookie", String.valueOf(cookie)).put("ret", 0);
        String sn = arg.optString("sn");
        Device dev = devices.get(arg.optString("sn", arg.optString("peer")));
        boolean bonded = uid != null && dev != null && dev.users.contains(uid);
        if (cmd.equals("userlogin")) {
            String u = arg.optString("uid");
            if (u.isEmpty() || !hash(u, key).equals(arg.optString("h"))) {
                conn.send(reply.put("ret", 1).toString());
                return;
            }
            WebSocket old = sessions.put(u, conn);
            if (old != null && old != conn && old.isOpen()) old.send("{\"f\":\"cmd\",\"cmd\":\"logout\"}");
            conn.setAttachment(u);
            conn.send(reply.put("hb", 60).put("bondtm", bondTimes.getOrDefault(u, 0L)).toString());
            JSONArray pending = new JSONArray();
            for (Msg m : msgs) if (m.to.equals(u) && !m.acked && m.idx > arg.optLong("msgidx")) pending.put(toJson(m));
            if (pending.length() > 0) conn.send(new JSONObject().put("f", "msglist").put("list", pending).toString());
            for (Device d : devices.values()) {
                if (d.users.contains(u)) conn.send(new JSONObject().put("f", "devicelogin").put("sn", d.sn)
                        .put("online", d.online).toString());
            }
            return;
        }
        if (uid == null) {
            reply.put("ret", 401);
        } else if (cmd.equals("bondlist")) {
            reply = bondList(uid).put("cookie", String.valueOf(cookie)).put("ret", 0);
        } else if (cmd.equals("requestbond")) {
            // 5 no such device, 7 the device is offline, 8 already bonded
            if (dev == null) reply.put("ret", 5);
            else if (bonded) reply.put("ret", 8);
            else if (dev.online == 0) reply.put("ret", 7);
            else bondChanged(uid, sn, true);
        } else if (cmd.equals("removebond")) {
            if (!bonded) reply.put("ret", 3);
            else bondChanged(uid, sn, false);
        } else if (cmd.equals("sendmsg")) {
            if (!bonded) reply.put("ret", 3);
            else reply.put("idx", store(uid, sn, arg.optString("msgtp"), arg.optString("cont")).idx);
        } else if (cmd.equals("msglist")) {
            JSONArray ids = arg.optJSONArray("list");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                for (Msg m : msgs) if (m.idx == ids.getLong(i) && m.to.equals(uid)) m.acked = true;
            }
            return;
        } else if (cmd.equals("gpslist")) {
            if (!bonded) reply.put("ret", 3);
            else if (arg.optInt("delete") == 1 && arg.optString("day").isEmpty()) dev.days.clear();
            else if (arg.optInt("delete") == 1) reply.put("ret", dev.days.remove(arg.optString("day")) != null ? 0 : 4);
            else if (arg.optString("day").isEmpty()) reply.put("sn", sn).put("list", new JSONArray(dev.days.keySet()));
            else if (!dev.days.containsKey(arg.optString("day"))) reply.put("ret", 4);
            else reply.put("sn", sn).put("day", arg.optString("day")).put("url", dayUrl(sn, arg.optString("day")));
        } else if (cmd.equals("cmd")) {
            if (!bonded) reply.put("ret", 3);
            else if (arg.optString("cmd").equals("pickup") && dev.online == 0) reply.put("ret", 5);
            else if (arg.optString("cmd").equals("pickup")) reply.put("token", hash(uid + sn + System.nanoTime(), key).substring(0, 16));
            else if (arg.optString("cmd").equals("subgps")) {
                Set<WebSocket> subs = gpsSubscribers.computeIfAbsent(sn, k -> new HashSet<>());
                if (arg.optInt("on") != 0) subs.add(conn); else subs.remove(conn);
            }
        } else if (cmd.equals("relay")) {
            if (!bonded) reply.put("ret", 3);
            else if (dev.online == 0) reply.put("ret", 7);
            else relay(conn, uid, dev, arg);
        }
        conn.send(reply.toString());
    }

    private static String dayUrl(String sn, String day) {
        return "http://" + HOST + ":" + HTTP_PORT + "/gps/" + sn + "/" + day;
    }

    /** The camera's side of a relayed command, answered shortly after the server's own ack. */
    private void relay(WebSocket conn, String uid, Device dev, JSONObject arg) throws JSONException {
        String rcmd = arg.optString("cmd");
        long relayid = arg.optLong("relayid");
        dev.relayed.add(rcmd + (arg.has("action") ? " " + arg.optInt("action") : ""));
        camera.schedule(() -> {
            synchronized (this) {
                try {
                    JSONObject answer = new JSONObject().put("f", "relay").put("relayid", relayid).put("cmd", rcmd).put("peer", dev.sn);
                    if (rcmd.equals("tp") || rcmd.equals("vr")) {
                        // progress of the capture step (tping/vring), then of the upload (upl); the
                        // uploaded file comes as an alarm (alarmType 4 photo, 5 video) before the final reply
                        String step = rcmd.equals("tp") ? "tping" : "vring";
                        conn.send(new JSONObject(answer.toString()).put("cmd", step).put("cont", 1).put("prog", 50).toString());
                        conn.send(new JSONObject(answer.toString()).put("cmd", "upl").put("cont", 1).put("prog", 100).toString());
                        String file = dev.sn + "_" + relayid + (rcmd.equals("tp") ? ".jpg" : ".mp4");
                        media.put(file, rcmd.equals("tp") ? photo(dev) : video(dev));
                        String url = "http://" + HOST + ":" + HTTP_PORT + "/media/" + file;
                        long now = System.currentTimeMillis() / 1000;
                        sendFromDevice(dev.sn, uid, "alarm", new JSONObject().put("time", now)
                                .put("alarmType", rcmd.equals("tp") ? 4 : 5).put("text", file).put("url", url).toString());
                        conn.send(answer.put("cmd", step).put("ret", 0).put("url", url).toString());
                    } else if (rcmd.equals("gpslist")) {
                        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
                        conn.send(answer.put("ret", dev.days.containsKey(today) ? 0 : 4).put("url", dayUrl(dev.sn, today)).toString());
                    } else {
                        conn.send(answer.put("ret", 0).toString());
                    }
                } catch (JSONException | IOException | RuntimeException e) {
                    System.err.println("CloudServer relay: " + e);
                }
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    /** A picture of what the camera sees: its name and where it stands. */
    private static byte[] photo(Device dev) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString(dev.name, 4, 50);
        g.drawString(String.format("%.5f %.5f", dev.at[0], dev.at[1]), 4, 70);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * A short video as the camera streams it, one second a point: where it stands, then the first
     * points of its road, four at most.
     */
    private static byte[] video(Device dev) {
        List<double[]> clip = new ArrayList<>(List.of(dev.at));
        clip.addAll(dev.road.subList(0, Math.min(4, dev.road.size())));
        return CameraStandIn.stream(clip, (int) (System.currentTimeMillis() / 1000));
    }

    /** Subscribed cameras report where they are: the next point of their road each second, or where they stand. */
    private synchronized void pushGps() {
        try {
            long now = System.currentTimeMillis() / 1000;
            for (Map.Entry<String, Set<WebSocket>> e : gpsSubscribers.entrySet()) {
                Device d = devices.get(e.getKey());
                if (d == null || d.online == 0 || e.getValue().isEmpty()) continue;
                double[] p = d.road.isEmpty() ? d.at : d.road.remove(0);
                int ex = CameraStandIn.gpsWord(2, d.at, p);
                d.at = p;
                String o = new JSONObject().put("f", "curgps").put("sn", d.sn).put("tm", now)
                        .put("lat", Math.round(p[0] * 1e6)).put("lon", Math.round(p[1] * 1e6)).put("ex", ex).toString();
                for (WebSocket ws : e.getValue()) if (ws.isOpen()) ws.send(o);
            }
        } catch (JSONException | RuntimeException e) {
            System.err.println("CloudServer gps: " + e);
        }
    }

    /** Drops every connection, as a network failure would. */
    public synchronized void dropConnections() {
        for (WebSocket ws : new ArrayList<>(getConnections())) ws.closeConnection(1006, "dropped");
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String uid = conn.getAttachment();
        if (uid != null && sessions.get(uid) == conn) sessions.remove(uid);
        for (Set<WebSocket> subs : gpsSubscribers.values()) subs.remove(conn);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Starts listening; false when the address is taken. */
    public boolean startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        if (startError != null) http.stop(0);
        return startError == null;
    }
}
