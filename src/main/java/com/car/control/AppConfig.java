package com.car.control;

import java.io.File;

/** Folders of the files the app writes on the phone. */
public class AppConfig {
    /** Pictures the app makes itself, such as track snapshots. */
    public static final String IMAGE_PATH = Storage.rootPath + File.separator + "image";
}
