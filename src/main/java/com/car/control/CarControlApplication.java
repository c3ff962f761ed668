package com.car.control;

import android.app.Application;

public class CarControlApplication extends Application {
    private static CarControlApplication instance;

    public static CarControlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
