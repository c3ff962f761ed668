// Stand-in for the car camera (DVR) as the phone meets it on the camera's own Wi-Fi: its HTTP API
// at camera.dvr.example:8080 (/info, JSON commands at /api, the live stream at /live carrying its
// GPS track as "ISPG" records between video packets, in map coordinates, speeds in m/s), its line
// service for the remote self-test, and its Wi-Fi access point under Robolectric's Wi-Fi shadow.
package com.car.stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class CameraStandIn {
    public static final String HOST = "camera.dvr.example";
    public static final int HTTP_PORT = 8080;
    public static final int LINE_PORT = 6000;

    public final String name = "CarDVR";
    public final String serialNo = "DVR20240001";
    public final String ssid = "CarDVR_0001";
    public final String password = "12345678";

    /** The road it drives, one point a second: {latitude, longitude} and the altitude if given; /live carries it. */
    public final List<double[]> track = Collections.synchronizedList(new ArrayList<>());
    /** Whether its SD card is in, for the self-test. */
    public volatile boolean sdCardPresent = true;
    /** Its settings as the phone's "set" commands left them, e.g. settings.getJSONObject("adas"). */
    public JSONObject settings = new JSONObject();
    public volatile int liveRequests;

    private static CameraStandIn instance;

    public static synchronized CameraStandIn start() throws IOException {
        if (instance == null) {
            instance = new CameraStandIn();
        }
        instance.track.clear();
        instance.sdCardPresent = true;
        instance.settings = new JSONObject();
        instance.liveRequests = 0;
        return instance;
    }

    private CameraStandIn() throws IOException {
        InetAddress address = InetAddress.getByName(HOST);
        HttpServer http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        ServerSocket line = new ServerSocket(LINE_PORT, 10, address);
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = line.accept()) {
                    selfTest(s.getOutputStream());
                } catch (IOException e) {
                    // the phone went away mid-test
                }
            }
        }, "camera-line");
        t.setDaemon(true);
        t.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        try {
            if (path.equals("/info")) {
                body = new JSONObject().put("name", name).put("sn", serialNo).put("port", LINE_PORT)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api") && ex.getRequestMethod().equals("POST")) {
                body = command(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                liveRequests++;
                body = liveStream();
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        } catch (Exception e) {
            body = ("{\"ret\":-1,\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** {"f":"set", group:{key:value}} stores the values. */
    private byte[] command(String text) throws Exception {
        JSONObject cmd = new JSONObject(text);
        JSONObject answer = new JSONObject().put("ret", 0);
        if (cmd.getString("f").equals("set")) {
            for (Iterator<String> groups = cmd.keys(); groups.hasNext(); ) {
                String group = groups.next();
                if (group.equals("f")) {
                    continue;
                }
                JSONObject values = cmd.getJSONObject(group);
                JSONObject stored = settings.optJSONObject(group);
                if (stored == null) {
                    stored = new JSONObject();
                    settings.put(group, stored);
                }
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    stored.put(key, values.get(key));
                }
            }
        } else {
            answer.put("ret", -1);
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] liveStream() {
        synchronized (track) {
            return stream(track, (int) (System.currentTimeMillis() / 1000));
        }
    }

    /** What a camera streams while it drives the points, one a second from time on: a video packet, then a GPS record. */
    public static byte[] stream(List<double[]> points, int time) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double[] prev = null;
        for (double[] p : points) {
            out.writeBytes(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00});
            ByteBuffer bb = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            bb.put("ISPG".getBytes(StandardCharsets.US_ASCII));
            bb.putInt(time++).putInt((int) Math.round(p[0] * 1e6)).putInt((int) Math.round(p[1] * 1e6));
            out.writeBytes(bb.putInt(gpsWord(1, prev, p)).array());
            prev = p;
        }
        return out.toByteArray();
    }

    /**
     * The packed GPS word of point p ({latitude, longitude} or {latitude, longitude, altitude}): mode,
     * altitude in metres, and the heading in degrees and speed in m/s of the drive from prev a second before.
     */
    public static int gpsWord(int mode, double[] prev, double[] p) {
        int altitude = p.length > 2 ? (int) Math.round(p[2]) : 0, angle = 0, speed = 0;
        if (prev != null) {
            double dLat = p[0] - prev[0];
            double dLng = (p[1] - prev[1]) * Math.cos(Math.toRadians(p[0]));
            angle = (int) ((Math.toDegrees(Math.atan2(dLng, dLat)) + 360) % 360);
            speed = (int) Math.min(127, Math.hypot(dLat, dLng) * 111195);
        }
        return mode << 30 | (altitude & 0x3FFF) << 16 | (angle & 0x1FF) << 7 | speed;
    }

    /** The remote self-test on the line service: blocks of "key:value" lines, each ended by an empty line. */
    private void selfTest(OutputStream out) throws IOException {
        List<String> items = new ArrayList<>();
        items.add("SD card=" + (sdCardPresent ? "OK" : "FAIL"));
        items.add("GPS=" + (track.isEmpty() ? "FAIL" : "OK"));
        StringBuilder result = new StringBuilder("RESULT:" + items.size() + "\n");
        for (int i = 0; i < items.size(); i++) {
            result.append("ITEM").append(i).append(':').append(items.get(i)).append('\n');
        }
        String text = "REQ:START\n\n" + "TIPS:Testing " + name + "\n\n" + result + "\n" + "REQ:QUIT\n\n";
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Brings its Wi-Fi up for the phone if the phone has just enabled this network with the right
     * password: the phone then sees itself connected to it. Returns whether it did.
     */
    public boolean joinWifi(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadow = shadowOf(wm);
        Pair<Integer, Boolean> last = shadow.getLastEnabledNetwork();
        WifiConfiguration config = last == null ? null : shadow.getWifiConfiguration(last.first);
        if (config == null || !("\"" + ssid + "\"").equals(config.SSID)
                || !("\"" + password + "\"").equals(config.preSharedKey)) {
            return false;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(last.first);
        shadow.setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        return true;
    }
}
