/*
 * Runs HTTP requests for the app over HttpURLConnection. Asynchronous work goes to a shared
 * two-thread pool. get fetches there and posts the result to the main looper. sendCommand posts a
 * JSON body to the connected camera's API and only logs the reply. fetch is the blocking core that
 * both use, and it turns every failure or non-2xx status into null rather than an exception.
 */
package com.car.control.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.car.control.dvr.DvrManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests. get runs a GET off the main thread and hands the answer, or null on failure, back
 * on the main thread; fetch is a blocking GET or POST for callers already off it. Commands to the
 * connected camera go to its HTTP API.
 */
public class HttpClient {
    private static final String TAG = "CarSvc_HttpClient";
    /**
     * Created lazily by getInstance, whose synchronized lock stops two threads from each building
     * one.
     */
    private static HttpClient instance;

    /**
     * Two worker threads, so at most two requests run at once and later ones wait in the pool's
     * queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper, so callbacks from get run on the main thread, where UI work such
     * as toasts is allowed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onHttpResponse(String result);
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void get(String url, HttpCallback callback) {
        get(url, null, callback);
    }

    public void get(final String url, final Map<String, String> headers, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread for up to the connect and read timeouts, and gives
                // null on any failure.
                final String result = fetch(url, headers, null);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onHttpResponse(result);
                        }
                    });
                }
            }
        });
    }

    /** Sends a JSON command ({"f":"set", ...}) to the current camera; its answer is only logged. */
    public void sendCommand(final String json) {
        // The server is read on the caller's thread when the command is made, so the request goes
        // to that host even if the camera changes before the worker runs.
        final NetworkListener.ServerConfig server = DvrManager.getCurrentServer();
        if (server == null) {
            Log.w(TAG, "no camera connected, dropped " + json);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Commands use the fixed HTTP_PORT, not server.port, which is the camera's line
                // service.
                String url = "http://" + server.host + ":" + NetworkListener.HTTP_PORT + "/api";
                Log.d(TAG, "sendCommand " + json + " -> " + fetch(url, null, json));
            }
        });
    }

    /** A GET, or a POST of body (JSON unless headers give another Content-Type) when body is set. */
    public static String fetch(String url, Map<String, String> headers, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Set before the caller's headers so that a Content-Type among them replaces the JSON
            // default.
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Any status outside 200 to 299 counts as failure: 204 / 100 is 2 and passes, while
            // 304 / 100 is 3 and returns null.
            if (conn.getResponseCode() / 100 != 2) {
                Log.w(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, and until then each chunk is appended to
            // out.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "get " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early null returns, so each connection is
                // released.
                conn.disconnect();
            }
        }
    }
}
