package com.car.control;

import android.app.Application;

import com.car.control.cloud.CloudManager;

public class CarControlApplication extends Application {
    private static CarControlApplication instance;

    public static CarControlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CloudManager.init(this);
    }
}
