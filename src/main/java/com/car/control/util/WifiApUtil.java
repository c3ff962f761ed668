/*
 * Turns off the device's Wi-Fi hotspot when it is on, by calling the non-public WifiManager
 * methods isWifiApEnabled, getWifiApConfiguration and setWifiApEnabled through reflection.
 * WifiAdmin.connect uses it before joining a network. Any reflection or invocation error is logged
 * and swallowed, so the hotspot is then left as it was.
 */
package com.car.control.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiApUtil {

    public static void closeWifiAp(Context context){
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        disableWifiAp(mWifiManager);
    }

    private static void disableWifiAp(WifiManager mWifiManager) {
        if (isApEnabled(mWifiManager)) {
            // disable Ap
            try {
                Method getWifiApConfiguration = mWifiManager.getClass()
                        .getMethod("getWifiApConfiguration");
                getWifiApConfiguration.setAccessible(true);
                // The current hotspot configuration is passed back unchanged; only the enabled
                // flag is set to false.
                WifiConfiguration config = (WifiConfiguration) getWifiApConfiguration
                        .invoke(mWifiManager);
                Method setWifiApEnable = mWifiManager.getClass()
                        .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                setWifiApEnable.invoke(mWifiManager, config, false);
            } catch (Exception e) {
                Log.w("Car_WifiAdmin_ap", "closeWifiAp err", e);
            }
        }
    }

    // is Wifi AP enable
    private static boolean isApEnabled(WifiManager mWifiManager) {
        // Stays false when the reflective call fails, so a failure makes disableWifiAp do nothing.
        boolean isEnabled = false;
        try {
            Method isWifiApEnabled = mWifiManager.getClass().getMethod("isWifiApEnabled");
            isWifiApEnabled.setAccessible(true);
            isEnabled = (boolean) isWifiApEnabled.invoke(mWifiManager);
        } catch (Exception e) {
            Log.w("Car_WifiAdmin_ap", "isWifiApEnabled err", e);
        }
        return isEnabled;
    }
}
