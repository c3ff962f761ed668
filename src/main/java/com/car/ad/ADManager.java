/*
 * Keeps a device's ad list current, downloads the ad files and reports plays back to an ad server
 * over HTTPS. Network calls, play counting and downloads run on one background HandlerThread. List
 * replacement, the two periodic timers and listener callbacks go through a Handler bound to the
 * thread that called init. A fetch posts its parsed list back as MSG_REFRESH_ADS, which replaces
 * the in-memory and stored lists, prunes expired or played-out ads, queues missing downloads and
 * then notifies listeners. Plays that cannot be reported at once are stored, then resent every 30
 * minutes and before every fetch.
 */
package com.car.ad;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.car.cloud.CloudClient;
import com.car.cloud.CloudMessage;
import com.car.control.cloud.CloudManager;

/**
 * Singleton that is also its own DownloadTask listener, so every finished download leads to a
 * listener notification.
 */
public class ADManager implements DownloadTask.Listener {
    /**
     * Set by init and null until then; each init call builds a new manager with its own worker
     * thread and timers.
     */
    private static ADManager instance;
    public static String extraInfo = "";

    /**
     * Field initializers such as handler run before this body, so the timers below already have a
     * Handler. The cached list is pruned before the fetch is posted, so any downloads it queues
     * run first on the single worker.
     */
    private ADManager(Context context, DeviceInfo deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;

        this.workerThread = new HandlerThread("ad work");
        this.workerThread.start();
        this.workHandler = new Handler(this.workerThread.getLooper());

        this.storage = new AdStorage(this.context);
        // items is the very list object AdStorage keeps as its cache, so removals in cleanupItems
        // and the changes made in replaceItems affect both.
        this.items = this.storage.getCachedItems();
        this.cleanupItems();

        this.fetchAds();

        // First report flush after 30 minutes (1,800,000 ms), first scheduled refresh after 240
        // minutes (14,400,000 ms).
        handler.sendEmptyMessageDelayed(MSG_REPORT_PENDING, 60 * REPORT_INTERVAL_MIN * 1000);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_TIMER, 60 * REFRESH_INTERVAL_MIN * 1000);
    }

    public static void init(Context context, DeviceInfo deviceInfo) {
        instance = new ADManager(context, deviceInfo);
    }

    public static ADManager getInstance() {
        return instance;
    }

    private static final int MSG_REFRESH_ADS = 100;
    private static final int MSG_REPORT_PENDING = 101;
    private static final int MSG_REFRESH_TIMER = 102;
    private static final int MSG_NOTIFY_ITEMS_CHANGED = 103;
    /**
     * Intervals are in minutes; requestAds replaces the refresh timer with a 10-minute retry when
     * a fetch fails.
     */
    private static final int REPORT_INTERVAL_MIN = 30;
    private static final int REFRESH_INTERVAL_MIN = 240;

    public interface ItemsListener {
        void onItemsChanged();
    }

    private Context context;
    private DeviceInfo deviceInfo;
    private AdStorage storage;
    private List<AdItem> items = new ArrayList<>();
    private List<ItemsListener> listeners = new ArrayList<>();
    private HandlerThread workerThread;
    private Handler workHandler;
    /**
     * Built without a Looper argument, so it runs on the looper of the thread constructing the
     * manager, which is the caller of init; fetched results replace items only here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_ADS) {
                // Always a non-null list from requestAds. An empty one clears every cached ad and
                // stored row, while a failed fetch sends nothing and keeps the current ads.
                List<AdItem> items = (List<AdItem>) msg.obj;

                ADManager.this.items.clear();
                ADManager.this.items.addAll(items);
                ADManager.this.storage.replaceItems(items);

                // Pruning right after the replacement drops fetched ads that are already expired
                // or played out, and queues downloads for the rest before listeners hear of the
                // change.
                cleanupItems();

                handler.sendEmptyMessage(MSG_NOTIFY_ITEMS_CHANGED);
            } else if (msg.what == MSG_REPORT_PENDING) {
                // The flush goes to the worker because it does network and database work; the
                // timer is re-armed here whatever its result.
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ADManager.this.reportPending();
                    }
                });
                // Removing first keeps at most one pending report timer, even if another was
                // already queued.
                handler.removeMessages(MSG_REPORT_PENDING);
                handler.sendEmptyMessageDelayed(MSG_REPORT_PENDING, REPORT_INTERVAL_MIN * 60 * 1000);
            } else if (msg.what == MSG_REFRESH_TIMER) {
                // fetchAds only posts work, so the next 240-minute timer is armed before the fetch
                // runs; a failed fetch later swaps it for a 10-minute retry.
                ADManager.this.fetchAds();
                handler.removeMessages(MSG_REFRESH_TIMER);
                handler.sendEmptyMessageDelayed(MSG_REFRESH_TIMER, REFRESH_INTERVAL_MIN * 60 * 1000);
            } else if (msg.what == MSG_NOTIFY_ITEMS_CHANGED) {
                // Locks the same list as addListener, so a listener added from another thread
                // cannot change the list during the loop.
                synchronized (ADManager.this.listeners) {
                    for (ItemsListener listener : listeners) {
                        listener.onItemsChanged();
                    }
                }
            }
        }
    };

    /**
     * Counts one play and reports it, all on the worker. A clicked value of -1 leaves that field
     * out of the report. Without a client id nothing is counted or sent.
     */
    public void recordPlay(final long adId, final int clicked) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceInfo.clientId() == 0) {
                    return;
                }
                ReportItem report = new ReportItem();
                report.adId = adId;
                report.clientId = deviceInfo.clientId();
                report.playTime = deviceInfo.currentTime();
                report.city = deviceInfo.city();
                report.clicked = clicked;
                report.model = deviceInfo.model();
                report.token = deviceInfo.token();

                // The counter is stored as a string in the misc table, and a missing entry counts
                // as 0, so the first play stores "1". cleanupItems compares these counts with
                // singlePlayCount.
                String key = playCountKey(adId);
                String value = storage.getMiscValue(key);
                int playedCount = 0;
                if (value == null) {
                    playedCount = 0;
                } else {
                    playedCount = Integer.parseInt(value);
                }
                playedCount++;

                storage.putMiscValue(key, String.valueOf(playedCount));

                // A failed send is kept in the report table for reportPending. insertReport
                // records the row id, so a later success can delete that row.
                if (!reportToServer(report)) {
                    storage.insertReport(report);
                }
            }
        });
    }

    /**
     * Prunes first, which may remove ads and queue downloads. It then returns a new list holding
     * only ads whose file is on disk, or an empty list when there is no client id.
     */
    public List<AdItem> getAvailableItems() {
        cleanupItems();

        List<AdItem> newItems = new ArrayList<>();
        if (deviceInfo.clientId() == 0) {
            return newItems;
        }
        for (AdItem item : this.items) {
            if (isDownloaded(item)) {
                newItems.add(item);
            }
        }

        return newItems;
    }

    public void refresh() {
        fetchAds();
    }

    public void addListener(ItemsListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    /**
     * Runs requestAds on the worker and hands only a non-null result to handler; a null result
     * means requestAds has already scheduled a retry.
     */
    private void fetchAds() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                List<AdItem> items = ADManager.this.requestAds();

                if (items != null) {
                    Message msg = handler.obtainMessage(MSG_REFRESH_ADS, items);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * An ad is removed when its expiredTime is strictly before deviceInfo.currentTime. It is also
     * removed when it has a positive singlePlayCount, a client id is set and its stored count has
     * reached that limit. For example, singlePlayCount 3 with a stored "3" removes it, while "2"
     * keeps it. Removed ads lose their t_ad row and any downloaded file; kept ads without a file
     * get a download queued.
     */
    private void cleanupItems() {
        long currentTime = deviceInfo.currentTime();
        for (Iterator<AdItem> iterator = this.items.iterator(); iterator.hasNext(); ) {
            AdItem item = iterator.next();
            boolean deleteIt = false;
            if (item.expiredTime < currentTime) {
                deleteIt = true;
            }
            if (item.singlePlayCount > 0 && deviceInfo.clientId() != 0) {
                String key = playCountKey(item.adId);
                String value = storage.getMiscValue(key);
                int playedCount = 0;
                if (value == null) {
                    playedCount = 0;
                } else {
                    playedCount = Integer.parseInt(value);
                }
                if (playedCount >= item.singlePlayCount) {
                    deleteIt = true;
                }
            }
            if (deleteIt) {
                iterator.remove();
                storage.deleteItem(item);
                if (isDownloaded(item)) {
                    new File(item.filePath).delete();
                }
            } else {
                if (!isDownloaded(item)) {
                    startDownload(item);
                }
            }
        }
    }

    /**
     * Includes the client id, so counts are kept per client; client 42 and ad 7 give "play
     * count_42_7".
     */
    private String playCountKey(long adId) {
        return "play count_" + deviceInfo.clientId() + "_" + adId;
    }

    // Replaces the trailing token value of a request URL so it is not written to the log
    private static String hideToken(String url, String token) {
        // Needs the token to be the last part of the URL: with token "abc", the last three
        // characters become "***". A null token counts as the four characters of "null", which
        // matches what string concatenation wrote into the URL.
        return url.substring(0, url.length() - String.valueOf(token).length()) + "***";
    }

    /**
     * Resends every stored report in table order. reportToServer deletes each one that succeeds,
     * and failures stay for the next flush.
     */
    private void reportPending() {
        List<ReportItem> reports = storage.loadReports();
        for (ReportItem report : reports) {
            reportToServer(report);
        }
    }

    /**
     * Puts the token last so hideToken can mask it. Returns true only when the reply's JSON has
     * ret 0; no reply, an empty reply, unparsable JSON or any other ret gives false.
     */
    private boolean reportToServer(ReportItem report) {
        StringBuilder buf = new StringBuilder();
        buf.append("clientid=" + report.clientId + "&");
        buf.append("adid=" + report.adId + "&");
        // -1 means no click value, so the parameter is left out; a null or empty city is left out
        // too.
        if (report.clicked != -1)
            buf.append("clicked=" + report.clicked + "&");
        if (report.city != null && !report.city.isEmpty())
            buf.append("city=" + report.city + "&");

        String server = "https://api.advendor.example/ad/report?" + buf.append("playtime=" + report.playTime + "&").append("model=" + report.model + "&").append("token=" + report.token).toString();

        Log.i("CarAD_ADManager", "reportOneItem2Server:server = " + hideToken(server, report.token));

        String result = fetchUrl(server);
        if (result == null || result.isEmpty()) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(result);
            int errcode = root.optInt("ret", -1);
            String errmsg = root.optString("err", "unknow error");
            Log.i("CarAD_ADManager", "reportOneItem2Server:errcode = " + errcode + ", errmsg = " + errmsg);
            if (errcode == 0) {
                // id is -1 when the report was never stored or its insert failed, so there is no
                // row to delete.
                if (report.id != -1) {
                    storage.deleteReport(report);
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the parsed ad list on success. An empty list means the client id, model or token is
     * missing, or the cloud manager is enabled or busy. Null follows an empty reply, a nonzero ret
     * or a JSON error, and the refresh timer is then moved to 10 minutes (600,000 ms) from now.
     */
    private List<AdItem> requestAds() {
        // Pending reports are flushed first, even when the checks below end the fetch.
        reportPending();

        String server = "https://api.advendor.example/ad/get?";

        long clientid = deviceInfo.clientId();
        String model = deviceInfo.model();
        String token = deviceInfo.token();

        if (clientid == 0 || model == null || token == null) {
            return new ArrayList<>();
        }
        // This empty list is not null, so it still reaches MSG_REFRESH_ADS and clears the cached
        // ads.
        if (CloudManager.getInstance().isEnabled() || CloudManager.getInstance().isBusy()) {
            return new ArrayList<>();
        }

        String version = this.getAppVersion();
        String currentdevice = this.getCurrentDevice();
        String city = this.deviceInfo.city();

        StringBuilder buf = new StringBuilder();
        buf.append("model=" + model + "&");
        buf.append("version=" + version + "&");
        // currentdevice and city are added only when non-empty; clientid and then token always
        // come last, with token at the very end for hideToken.
        if (currentdevice != null && !currentdevice.isEmpty()) {
            buf.append("currentdevice=" + currentdevice + "&");
        }
        if (city != null && !city.isEmpty()) {
            buf.append("city=" + city + "&");
        }
        buf.append("clientid=" + clientid + "&").append("token=" + token);

        server += buf.toString();

        Log.i("CarAD_ADManager", "startCheckADServer:server = " + hideToken(server, token));

        String result = fetchUrl(server);

        Log.i("CarAD_ADManager", "startCheckADServer:result = " + result);

        if (result == null || result.isEmpty()) {
            // retry 10 minutes later
            handler.removeMessages(MSG_REFRESH_TIMER);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_TIMER, 1000 * 10 * 60);
            return null;
        }

        try {
            JSONObject root = new JSONObject(result);
            int errcode = root.optInt("ret", -1);
            String errmsg = root.optString("err", "unknow error");
            Log.i("CarAD_ADManager", "startCheckADServer:errcode = " + errcode + ", errmsg = " + errmsg);

            if (errcode != 0) {
                // retry 10 minutes later
                handler.removeMessages(MSG_REFRESH_TIMER);
                handler.sendEmptyMessageDelayed(MSG_REFRESH_TIMER, 1000 * 10 * 60);
                return null;
            }

            List<AdItem> newDatas = new ArrayList<>();
            // getJSONArray throws when "list" is missing, which leads to the catch and the
            // 10-minute retry below.
            JSONArray array = root.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                newDatas.add(AdItem.fromJson(array.getJSONObject(i), deviceInfo));
            }

            return newDatas;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException.
        handler.removeMessages(MSG_REFRESH_TIMER);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_TIMER, 1000 * 10 * 60);

        return null;
    }

    private void startDownload(AdItem item) {
        // Posted to the same single worker, so downloads run after any work already queued; this
        // manager receives the task's callbacks.
        DownloadTask task = new DownloadTask(item.filePath, item.url, this);
        workHandler.post(task);
    }

    /**
     * The only download check is whether a file exists at filePath.
     */
    private boolean isDownloaded(AdItem item) {
        return new File(item.filePath).exists();
    }

    private String fetchUrl(String server) {
        // https is tested first because every https URL also starts with "http"; any other scheme
        // gives null.
        if (server.startsWith("https")) {
            return requestHttps(server);
        } else if (server.startsWith("http")) {
            return requestHttp(server);
        }

        return null;
    }

    /**
     * The Scanner delimiter \\A matches only at the start of input, so next() returns the whole
     * body as one token, and an empty body yields "". Only a 2-second connect timeout is set. Any
     * exception is logged and gives null, which callers treat as a failed request.
     */
    private String requestHttp(String server) {
        String result = null;

        HttpURLConnection conn = null;
        Scanner scanner = null;
        try {
            URL url = new URL(server);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);

            InputStream in = new BufferedInputStream(conn.getInputStream());

            scanner = new Scanner(in);
            scanner.useDelimiter("\\A");

            if (scanner.hasNext()) {
                result = scanner.next();
            } else {
                result = "";
            }

        } catch (Exception e) {
            Log.e("CarAD_ADManager", e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (scanner != null) {
                scanner.close();
            }
        }

        return result;
    }

    /**
     * Same flow as requestHttp, but over HttpsURLConnection with the connection's default socket
     * factory and hostname verifier, since none is set here.
     */
    private String requestHttps(String server) {
        String result = null;

        HttpsURLConnection conn = null;
        Scanner scanner = null;
        try {
            URL url = new URL(server);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);

            InputStream in = new BufferedInputStream(conn.getInputStream());

            scanner = new Scanner(in);
            scanner.useDelimiter("\\A");

            if (scanner.hasNext()) {
                result = scanner.next();
            } else {
                result = "";
            }

        } catch (Exception e) {
            Log.e("CarAD_ADManager", e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (scanner != null) {
                scanner.close();
            }
        }

        return result;
    }

    public static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    public static class SubjectNameHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            hostname = session.getPeerHost();

            try {
                X509Certificate[] certs = (X509Certificate[]) session.getPeerCertificates();
                for (X509Certificate cert : certs) {
                    String subjectDN = cert.getSubjectX500Principal().getName();
                    String[] dns = subjectDN.split(",");
                    for (String s : dns) {
                        if (s.startsWith("CN") && s.contains("AdVendor")) {
                            return true;
                        }
                    }
                }
            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    @Override
    public void onStart(DownloadTask task) {

    }

    @Override
    public void onFinish(DownloadTask task, boolean success) {
        // Sent whether or not the download succeeded, so listeners re-query and getAvailableItems
        // reflects any file now on disk. Going through handler moves the callback onto the
        // handler's thread.
        handler.sendEmptyMessage(MSG_NOTIFY_ITEMS_CHANGED);
    }

    @Override
    public void onError(DownloadTask task, int errorCode) {

    }

    /**
     * The versionName of this package, or "" if the lookup throws.
     */
    private String getAppVersion() {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Name of the cloud client's current device, or "" when there is no client or device;
     * requestAds leaves an empty value out.
     */
    private String getCurrentDevice() {
        String currentDevice = "";
        CloudClient client = CloudManager.getCloudClient();
        if (client != null) {
            CloudMessage.DeviceInfo info = client.getCurrentDevice();
            if (info != null) {
                currentDevice = info.name;
            }
        }

        return currentDevice;
    }

}
