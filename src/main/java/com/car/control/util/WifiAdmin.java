/*
 * Joins the device to a given Wi-Fi network and reports back at most once per attempt: either when
 * that network reaches the connected state, or after 30 seconds without it. connect replaces any
 * saved network with the same SSID, turns off the hotspot through WifiApUtil, enables the new
 * network, registers a receiver for network-state broadcasts and arms a timeout message. A
 * matching broadcast or the timeout reaches the handler, which calls reset to cancel the timer,
 * unregister the receiver and clear the target and listener, and then notifies the listener.
 */
package com.car.control.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

//WIFI连接管理
public final class WifiAdmin {

    private static final String TAG = "Car_WifiAdmin";
    /**
     * Single shared instance, created on the first getInstance call; later calls ignore their
     * context argument.
     */
    private static WifiAdmin instance;
    private final WifiManager wifiManager;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs WifiAdmin, so that
     * thread needs a Looper, and listener callbacks run on it.
     */
    private final Handler handler = new WifiHandler(this);
    private final Context appContext;
    /**
     * Holds the quoted SSID of the pending attempt, or "" when idle; it is compared against
     * WifiInfo.getSSID, which on Android returns UTF-8 SSIDs wrapped in double quotes.
     */
    private String targetSsid = "";
    private ConnectListener callback;

    private WifiAdmin(Context context) {
        appContext = context.getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiAdmin getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new WifiAdmin(context);
        return instance;
    }

    /**
     * config.SSID must be in quoted form, as createConfiguration builds it. A new call replaces
     * any pending listener, and the replaced listener is never notified.
     */
    public void connect(WifiConfiguration config, ConnectListener callback){
        this.callback = callback;
        // Removing the saved entry first means the network is added again with the credentials in
        // config.
        WifiConfiguration tempConfig = findConfiguration(config.SSID);
        if (null != tempConfig) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }
        int netId = wifiManager.addNetwork(config);
        // When the add fails, no timer is armed and no receiver is registered, so the listener is
        // never called.
        if (netId == -1) {
            Log.e(TAG, "addNetwork failed.");
        } else {
            //关闭AP
            WifiApUtil.closeWifiAp(appContext);
            this.targetSsid = config.SSID;
            wifiManager.disconnect();
            // Passing true asks the system to disable the other saved networks, so it does not
            // reconnect to a previous one.
            boolean re = wifiManager.enableNetwork(netId, true);
            // Repeated connect calls reuse one registration; registering the same receiver twice
            // would later need two unregisters.
            if (!receiverRegistered) {
                //注册事件接收器
                IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                appContext.registerReceiver(stateReceiver, filter);
                receiverRegistered = true;
            }
            // Clearing any earlier timeout restarts the 30-second window for this attempt and
            // leaves only one pending.
            handler.removeMessages(Message_CheckTimeout);
            handler.sendEmptyMessageDelayed(Message_CheckTimeout, 30 * 1000);
            Log.i(TAG, "enableNetwork " + config.SSID + " return " + re);
        }
    }

    /**
     * Tracked because unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered.
     */
    private boolean receiverRegistered;
    /**
     * Cancels the pending attempt without notifying the listener; a second call finds nothing to
     * undo.
     */
    public void reset(){
        handler.removeMessages(Message_CheckTimeout);
        if (receiverRegistered) {
            appContext.unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
        this.targetSsid = "";
        this.callback = null;
    }

    /**
     * Both SSID and password are wrapped in double quotes. Type 0x11 adds no-key management, 0x12
     * a WEP key in slot 0 with shared authentication, and 0x13 a WPA-PSK key with TKIP and CCMP
     * over RSN. Any other Type leaves only the quoted SSID and empty algorithm sets.
     */
    public static WifiConfiguration createConfiguration(String SSID, String password, int Type) {
        Log.v("Car_WifiAdmin", "SSID = " + SSID + " Type = " + Type);
        WifiConfiguration mWifiConfiguration =  new WifiConfiguration();
        mWifiConfiguration.allowedAuthAlgorithms.clear();
        mWifiConfiguration.allowedGroupCiphers.clear();
        mWifiConfiguration.allowedKeyManagement.clear();
        mWifiConfiguration.allowedPairwiseCiphers.clear();
        mWifiConfiguration.allowedProtocols.clear();
        // Example: SSID car becomes "car" with the quotes included, which is the form
        // findConfiguration and the receiver compare against.
        mWifiConfiguration.SSID = "\"" + SSID + "\"";
        if (Type == 0x11) {
            mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (Type == 0x12) {
            mWifiConfiguration.hiddenSSID = true;
            mWifiConfiguration.wepKeys[0] = "\"" + password + "\"";
            mWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            mWifiConfiguration.wepTxKeyIndex = 0;
        } else if (Type == 0x13) {
            mWifiConfiguration.preSharedKey = "\"" + password + "\"";
            mWifiConfiguration.hiddenSSID = true;
            mWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            mWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            mWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            mWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            mWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        }

        return mWifiConfiguration;
    }

    /**
     * Returns the first saved network whose SSID equals target, given in the quoted form, or null.
     */
    private WifiConfiguration findConfiguration(String target) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals(target)) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Runs on the main thread; a match hands off to the handler so that both outcomes go through
     * the same reset-then-notify path.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // Both extras are needed: the state comes from NetworkInfo and the SSID from
                // WifiInfo.
                if (null != netInfo && null != wifiInfo) {
                    NetworkInfo.State state = netInfo.getState();
                    Log.v(TAG, "NetWork Sate Change:" + state + ",ssid:" + wifiInfo.getSSID());
                    // After reset, targetSsid is "", so broadcasts that arrive late do not match a
                    // real SSID.
                    if (targetSsid.equals(wifiInfo.getSSID()) && state == NetworkInfo.State.CONNECTED) {
                        handler.sendEmptyMessage(Message_OnConnected);
                        handler.removeMessages(Message_CheckTimeout);
                    }
                }
            }
        }
    };

    public interface ConnectListener {
        void onTimeout();
        void onConnected();
    }

    private final static int Message_CheckTimeout = 1;
    private final static int Message_OnConnected = 2;
    /**
     * Holds WifiAdmin only through a weak reference, so queued messages do not keep it alive; once
     * it is collected, messages are dropped.
     */
    final static class WifiHandler extends Handler{

        private final WeakReference<WifiAdmin> owner;

        public WifiHandler(WifiAdmin owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiAdmin admin = owner.get();
            if (admin == null)
                return;
            if(msg.what == Message_CheckTimeout){
                Log.e(TAG, "timer out!");
                // The listener is read before reset because reset sets the field to null; this
                // also lets the listener start a new connect from inside onTimeout.
                ConnectListener callback = admin.callback;
                admin.reset();
                if(callback != null)
                    callback.onTimeout();
                return;
            }else if(msg.what == Message_OnConnected){
                // Same order as the timeout branch: clear all state, then report success.
                ConnectListener callback = admin.callback;
                admin.reset();
                if(callback != null)
                    callback.onConnected();
            }
        }
    }
}
