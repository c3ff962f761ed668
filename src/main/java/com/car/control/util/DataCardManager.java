/*
 * Periodically checks the current cloud device's data-card usage against a remote service and,
 * when the reply carries a usage warning, asks the user to recharge. init creates a singleton that
 * holds the Context. queryDelayed posts message 200, and each handling of it runs a query, records
 * the time and schedules the next one an hour later, so one call starts an hourly cycle until
 * release removes the pending message. Each reply goes to UsageResponseHandler, which picks a
 * warning text and calls showDialog; choosing recharge there notifies the registered
 * RechargeListener.
 */
package com.car.control.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.car.cloud.CloudClient;
import com.car.cloud.DeviceInfo;
import com.car.control.R;
import com.car.control.cloud.CloudManager;

import org.json.JSONObject;

/**
 * 增值流量卡管理类 查询流量使用情况和充值的帮助类
 */
public class DataCardManager {
    private static DataCardManager instance = null;
    private Context context;

    private Dialog dialog;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Removing message 200 before re-sending leaves exactly one pending query, so extra queued
     * queries collapse into the single hourly schedule.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                DataCardManager.getInstance().queryDataUsage(false);
                lastQueryTime = System.currentTimeMillis();
                handler.removeMessages(200);
                handler.sendEmptyMessageDelayed(200, 60 * 60 * 1000);
            }
        }
    };
    /**
     * Stays 0 until the first handled query, so getElapsedSinceQuery then returns the full current
     * epoch time in milliseconds.
     */
    private long lastQueryTime = 0;
    private JSONObject usageInfo;
    private RechargeListener rechargeListener;

    private DataCardManager(Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier instance without releasing it; getInstance returns null before init and
     * after release.
     */
    public static void init(Context context) {
        Log.d("DataCardManager", "create");
        instance = new DataCardManager(context);
    }

    public static DataCardManager getInstance() {
        return instance;
    }

    /**
     * Removing message 200 stops the hourly cycle, because each run is scheduled only by the
     * previous one.
     */
    public void release() {
        context = null;
        instance = null;
        rechargeListener = null;
        handler.removeMessages(200);
    }

    // 延迟查询流量情况
    public void queryDelayed(int delay) {
        // The delay is in milliseconds. Two calls queue two messages, but the first one handled
        // removes the other before scheduling the next hourly run.
        handler.sendEmptyMessageDelayed(200, delay);
    }

    /**
     * Returns null when there is no cloud client or no current device; callers then skip their
     * work without reporting it.
     */
    private DeviceInfo getDefaultDevice() {
        DeviceInfo device = null;
        CloudClient cloudClient = CloudManager.getCloudClient();
        if (cloudClient == null) {
            Log.d("DataCardManager", "CloudStorage is null");
            return null;
        }
        device = cloudClient.getCurrentDevice();
        if (device == null) {
            Log.d("DataCardManager", "DefaultDevice is null");
            return null;
        }
        return device;
    }

    // 查询流量使用情况
    private void queryDataUsage(boolean showMsgInProgressing) {
        DeviceInfo device = getDefaultDevice();
        if (device != null) {
            String checkBalanceUrl;
            // The device serial becomes the device_id query parameter.
            checkBalanceUrl = "https://service.vendor.example/datacard/query?device_id=" + device.sn;
            Log.d("DataCardManager", "checkDataUsage: " + checkBalanceUrl);
            HttpClient.getInstance().get(checkBalanceUrl, new UsageResponseHandler(showMsgInProgressing));
        }
    }

    /**
     * Any visible prompt is dismissed first, so at most one is on screen. If the device name is
     * null or empty, the serial is shown instead.
     */
    private void showDialog(int msgId) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        DeviceInfo device = getDefaultDevice();
        if (device == null) {
            return;
        }
        String deviceName = device.name;
        if (deviceName == null || deviceName.length() == 0) {
            deviceName = device.sn;
        }
        String msg = String.format(context.getString(msgId), deviceName)
                + context.getString(R.string.ask_to_recharge);

        // The builder and its buttons are created once; later calls only swap the message text.
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getString(R.string.tip_data_usage));
            dialogBuilder.setMessage(msg);
            dialogBuilder.setPositiveButton(context.getString(R.string.recharge_now),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // The listener is read when the posted task runs, so a listener
                            // cleared by release in the meantime is not called.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (rechargeListener != null) {
                                        rechargeListener.onRechargeRequested();
                                    }
                                }
                            });
                        }
                    });
            dialogBuilder.setNeutralButton(context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
        } else {
            dialogBuilder.setMessage(msg);
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    public long getElapsedSinceQuery() {
        return System.currentTimeMillis() - lastQueryTime;
    }

    public void setRechargeListener(RechargeListener listener) {
        rechargeListener = listener;
    }

    private class UsageResponseHandler implements HttpClient.HttpCallback {
        private boolean showInProgress;

        UsageResponseHandler(boolean showInProgress) {
            this.showInProgress = showInProgress;
        }

        @Override
        public void onHttpResponse(String result) {
            Log.i("DataCardManager", "result = " + result);
            // An empty reply leaves usageInfo unchanged and shows nothing.
            if (result == null || result.length() == 0) {
                return;
            }
            try {
                JSONObject jsonObj = new JSONObject(result);
                // A missing or non-integer field throws, and the catch below only logs it.
                int error_code = jsonObj.getInt("ret");
                if (error_code != 0) {
                    String error_message = jsonObj.getString("err");
                    Log.e("DataCardManager", "error_code:" + error_code
                            + ", error_message:" + error_message);
                } else {
                    int warn_state = jsonObj.getInt("notify_usage_limit");
                    // Values map as follows: 2 shows data_usage_was_out, 3 shows
                    // data_card_expired, and any other nonzero value (for example 1) shows
                    // data_usage_will_out.
                    if (warn_state != 0) { // 为0时正常使用，不需要弹出窗口提示
                        int msgId = R.string.data_usage_will_out;
                        if (warn_state == 2) {
                            msgId = R.string.data_usage_was_out;
                        } else if (warn_state == 3) {
                            msgId = R.string.data_card_expired;
                        }
                        showDialog(msgId);
                    }
                    // Saved only when ret is 0, after any prompt has been shown.
                    usageInfo = jsonObj;
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                Log.e("DataCardManager", "Exception:" + e);
            }
        }
    }

    /**
     * Called on the handler's thread after the recharge button is pressed.
     */
    public interface RechargeListener {
        public void onRechargeRequested();
    }
}
