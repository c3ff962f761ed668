/*
 * Checks for a newer app build. checkUpgrade fetches the upgrade file asynchronously, and
 * onUpgradeFile then runs on the main thread with the text. It parses key=value lines and compares
 * versionCode with the installed version. It then shows a toast, or posts a notification whose tap
 * opens the download URL.
 */
package com.car.control.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.car.control.CarControlApplication;
import com.car.control.R;

/**
 * Reads the upgrade file, whose lines are versionCode=, versionName= and url=, and offers a newer
 * version than the one running in a notification that opens its download.
 */
public class UpgradeChecker {
    private static final String TAG = "CarSvc_UpgradeChecker";
    public static final String UPGRADE_URL = "http://dl.vendor.example/upgrade/AppOnline.txt";
    public static final int NOTIFICATION_ID = 200;
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static UpgradeChecker instance;

    public static synchronized UpgradeChecker getInstance() {
        if (instance == null) {
            instance = new UpgradeChecker();
        }
        return instance;
    }

    /**
     * notifyLatest tells the user when the running version is the newest, notifyError when the
     * upgrade file could not be read.
     */
    public void checkUpgrade(final boolean notifyLatest, final boolean notifyError) {
        HttpClient.getInstance().get(UPGRADE_URL, new HttpClient.HttpCallback() {
            @Override
            public void onHttpResponse(String result) {
                onUpgradeFile(result, notifyLatest, notifyError);
            }
        });
    }

    private void onUpgradeFile(String result, boolean notifyLatest, boolean notifyError) {
        Context context = CarControlApplication.getInstance();
        // -1 means the key was not found; this value, or an empty url after parsing, selects the
        // failure path.
        long versionCode = -1;
        String versionName = "";
        String url = "";
        if (result != null) {
            // A trailing carriage return is removed by trim. Each line is cut at its first '=', so
            // a URL containing '=' stays whole, and a repeated key keeps its last value; for
            // example, "versionCode = 42" gives key versionCode and value 42.
            for (String line : result.split("\n")) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("versionCode")) {
                    try {
                        versionCode = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "bad versionCode " + value);
                    }
                } else if (key.equals("versionName")) {
                    versionName = value;
                } else if (key.equals("url")) {
                    url = value;
                }
            }
        }
        // A failed download (null result) also ends here, since versionCode stays -1.
        if (versionCode < 0 || url.isEmpty()) {
            Log.w(TAG, "no upgrade information: " + result);
            if (notifyError) {
                Toast.makeText(context, R.string.upgrade_check_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Stays 0 if the package lookup fails, so any versionCode above 0 is then offered as an
        // upgrade.
        long current = 0;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            Log.w(TAG, "own version", e);
        }
        Log.i(TAG, "latest " + versionCode + " (" + versionName + "), running " + current);
        // Equal codes count as current: a file saying 42 against an installed 42 shows the latest
        // toast, while 43 posts the notification.
        if (versionCode <= current) {
            if (notifyLatest) {
                Toast.makeText(context, R.string.upgrade_latest, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from Android O on, so older versions build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("upgrade",
                    context.getString(R.string.setting_check_upgrade), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "upgrade");
        } else {
            builder = new Notification.Builder(context);
        }
        // NEW_TASK lets the viewing activity start from the application context rather than from
        // an activity.
        Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.upgrade_new_version, versionName))
                .setContentText(context.getString(R.string.upgrade_download))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, download, PendingIntent.FLAG_IMMUTABLE));
        // The fixed id makes a newer notification replace an earlier one instead of stacking.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
