package com.car.common.util;

import java.util.Locale;

/**
 * File kinds the app tells apart by name: 1 a photo, 2 a video, 0 anything else. getType gives
 * the MIME type that a share of that kind carries.
 */
public class FileTypes {
    public static final int FILE_TYPE_UNKNOWN = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_VIDEO = 2;

    private static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "bmp", "gif", "webp"};
    private static final String[] VIDEO_EXTS = {"mp4", "mov", "ts", "3gp", "avi", "mkv"};

    public static String getType(int fileType) {
        switch (fileType) {
        case FILE_TYPE_IMAGE:
            return "image/*";
        case FILE_TYPE_VIDEO:
            return "video/*";
        default:
            return "*/*";
        }
    }

    public static int getFileType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return FILE_TYPE_UNKNOWN;
        }
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        for (String e : IMAGE_EXTS) {
            if (e.equals(ext)) {
                return FILE_TYPE_IMAGE;
            }
        }
        for (String e : VIDEO_EXTS) {
            if (e.equals(ext)) {
                return FILE_TYPE_VIDEO;
            }
        }
        return FILE_TYPE_UNKNOWN;
    }
}
