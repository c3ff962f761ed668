/*
 * Fetches one URL over HTTP into a local file on whatever thread runs the task, and reports to a
 * listener. The listener first gets onStart. On failure it then gets onError with the HTTP status,
 * or -1 for any exception. Last of all it gets onFinish with the result.
 */
package com.car.ad;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads `url` to `filePath`. The data goes to a temporary file that is renamed when complete,
 * so `filePath` exists only for a whole file. onFinish is sent for failures too.
 */
class DownloadTask implements Runnable {
    interface Listener {
        void onStart(DownloadTask task);

        void onFinish(DownloadTask task, boolean success);

        void onError(DownloadTask task, int code);
    }

    private final String filePath;
    private final String url;
    private final Listener listener;

    DownloadTask(String filePath, String url, Listener listener) {
        this.filePath = filePath;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onStart(this);
        File file = new File(filePath);
        File tmpFile = new File(filePath + ".tmp");
        boolean success = false;
        HttpURLConnection conn = null;
        try {
            // Creates the target folder first; a path without a parent folder ends up in the catch
            // with code -1.
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // Any status but 200, such as 404, gives onError(404) and then onFinish(false), with
            // nothing written.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("CarAD_DownloadTask", "download " + url + " failed: " + code);
                listener.onError(this, code);
            } else {
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmpFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
                // A failed rename gives success false without any onError call.
                success = tmpFile.renameTo(file);
            }
        } catch (Exception e) {
            Log.e("CarAD_DownloadTask", "download " + url + " failed: " + e);
            listener.onError(this, -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Removes the partial data of a failed or interrupted copy; after a good rename the
            // temp file no longer exists.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
        listener.onFinish(this, success);
    }
}
