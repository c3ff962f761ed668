package com.car.control;

import android.app.Application;

import com.car.cloud.WebSocketUtil;
import com.car.control.cloud.CloudManager;
import com.car.control.wxapi.WXManager;

public class CarControlApplication extends Application {
    private static CarControlApplication instance;

    public static CarControlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        WebSocketUtil.init(this, 2);
        CloudManager.init(this);
        WXManager.init(this);
    }
}
