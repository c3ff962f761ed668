/*
 * Keeps the one Application object for static access and, at process start, sets up the web socket
 * helper, cloud manager, WeChat manager, asset copier and the ad manager.
 */
package com.car.control;

import android.app.Application;
import android.content.Context;

import com.car.ad.ADManager;
import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudManager;
import com.car.control.wxapi.WXManager;

public class CarControlApplication extends Application {
    private static CarControlApplication instance;

    public static CarControlApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate and all the setup below it.
        PagerTabs.initMultiDex(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance is non-null while the setup below runs.
        instance = this;
        WebSocketUtil.init(this, 2);
        CloudManager.init(this);
        WXManager.init(this);
        AssetCopier.init(this);
        ADManager.init(this, new AdDeviceInfo(this));
    }
}
