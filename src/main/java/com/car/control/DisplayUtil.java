package com.car.control;

import android.content.res.Resources;

public class DisplayUtil {

    /** A screen whose smallest side is at least 600dp. */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Car life can be shared to when the main screen has its tab. */
    public static boolean isCarlifeSupported() {
        return PagerTabs.hasCarLife();
    }
}
