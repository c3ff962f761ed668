package com.car.control.dvr;

import android.util.Log;

import com.car.control.util.TrackParser;
import com.media.tool.GpsData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DvrManager {
    private static final String TAG = "Car_DvrManager";

    /**
     * Reads a GPS file from the camera, records in file order. Returns null when the file cannot
     * be read.
     */
    public static List<GpsData> parseGpsData(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return TrackParser.parse(out.toByteArray(), false, false, false);
        } catch (IOException e) {
            Log.w(TAG, "parseGpsData " + path + ": " + e);
            return null;
        }
    }
}
