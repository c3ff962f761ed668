package com.car.control;

import android.os.Environment;

import java.io.File;

/** Where the app keeps its files on the phone. */
public class Storage {
    public static String rootPath = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "CarControl";
}
