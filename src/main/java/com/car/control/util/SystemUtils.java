package com.car.control.util;

import java.util.Locale;

public class SystemUtils {

    /** Baidu's map covers mainland China best, so a phone set to China prefers it. */
    public static boolean preferBaiduMap() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
