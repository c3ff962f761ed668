/*
 * Tracks whether the camera is reachable by asking it for its identity over HTTP. start registers
 * for Wi-Fi network-state broadcasts and triggers the first query, and each broadcast or refresh
 * queries again. The main-thread callback parses the answer into a ServerConfig and stores it as
 * currentServer. It notifies the listener only when the camera appears or disappears, or when its
 * serial number or port changes.
 */
package com.car.control.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONObject;

/**
 * Finds the camera on the phone's current network. On its own Wi-Fi the camera answers at a fixed
 * host name; it is asked for its identity at start and again whenever the Wi-Fi state changes.
 */
public class NetworkListener {
    private static final String TAG = "CarSvc_NetworkListener";
    public static final String CAMERA_HOST = "camera.dvr.example";
    /** The camera's HTTP API; ServerConfig.port is its line service. */
    public static final int HTTP_PORT = 8080;

    /**
     * Filled by parse: host is always CAMERA_HOST, port and serialNo come from required JSON
     * fields, and name may be empty.
     */
    public static class ServerConfig {
        public String host;
        public int port;
        public String name;
        public String serialNo;
    }

    public interface ServerListener {
        /** server is null when the camera is gone. */
        void onServerChanged(ServerConfig server);
    }

    private final Context context;
    private final ServerListener listener;
    private ServerConfig currentServer;
    /**
     * Stops the receiver from being registered twice when start is called again; later calls only
     * refresh.
     */
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public NetworkListener(Context context, ServerListener listener) {
        // The application context is kept so the registered receiver holds no activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        if (!started) {
            started = true;
            context.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
        refresh();
    }

    public ServerConfig getCurrentServer() {
        return currentServer;
    }

    /** Asks the network for the camera now. */
    public void refresh() {
        HttpClient.getInstance().get("http://" + CAMERA_HOST + ":" + HTTP_PORT + "/info",
                new HttpClient.HttpCallback() {
                    @Override
                    public void onHttpResponse(String result) {
                        ServerConfig server = parse(result);
                        ServerConfig old = currentServer;
                        currentServer = server;
                        // Both null counts as unchanged. Otherwise two configs match only when
                        // serialNo and port are equal, so a changed name alone is not reported.
                        boolean same = server == null ? old == null
                                : old != null && server.serialNo.equals(old.serialNo) && server.port == old.port;
                        if (!same) {
                            Log.i(TAG, "camera " + (server == null ? "gone" : server.name + " " + server.serialNo));
                            listener.onServerChanged(server);
                        }
                    }
                });
    }

    private static ServerConfig parse(String info) {
        if (info == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(info);
            ServerConfig server = new ServerConfig();
            server.host = CAMERA_HOST;
            // getInt and getString throw when port or sn is missing, so such an answer yields
            // null, while a missing name becomes an empty string.
            server.port = json.getInt("port");
            server.name = json.optString("name");
            server.serialNo = json.getString("sn");
            return server;
        } catch (Exception e) {
            Log.w(TAG, "not a camera: " + info);
            return null;
        }
    }
}
