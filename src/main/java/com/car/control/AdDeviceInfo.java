package com.car.control;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.car.control.cloud.CloudManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The signed-in user and the phone as the ads see them, read at each call so that a sign-in or
 * sign-out applies at once. Nobody signed in means client id 0, and then there are no ads.
 */
public class AdDeviceInfo implements com.car.ad.DeviceInfo {
    private final Context context;

    public AdDeviceInfo(Context context) {
        this.context = context;
    }

    /** A positive number made from the user id (the first 8 bytes of its SHA-256), 0 when signed out. */
    @Override
    public long clientId() {
        CloudManager.UserInfo user = CloudManager.getUserInfo();
        if (!user.isLoggedIn()) {
            return 0;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(user.userId.getBytes(StandardCharsets.UTF_8));
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (digest[i] & 0xff);
            }
            id &= Long.MAX_VALUE;
            return id == 0 ? 1 : id;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long currentTime() {
        return System.currentTimeMillis();
    }

    /** The city of the last place looked up on the map. */
    @Override
    public String city() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_location_city", "");
    }

    @Override
    public String model() {
        return Build.MODEL;
    }

    @Override
    public String token() {
        return CloudManager.getUserInfo().token;
    }
}
