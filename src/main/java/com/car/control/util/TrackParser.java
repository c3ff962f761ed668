package com.car.control.util;

import android.util.Log;

import com.media.tool.GpsData;
import com.media.tool.MediaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Parses GPS data made of 16-byte records, each as MediaUtils.parseHeader reads one.
 */
public class TrackParser {
    private static final String TAG = "Car_TrackParser";
    public static final int RECORD_SIZE = 16;

    /**
     * A trailing partial record is ignored. sortByTime orders the points by time, removeDuplicates
     * drops a point at the same time and place as the one before it, validOnly drops points with
     * no time or no valid position.
     */
    public static List<GpsData> parse(byte[] data, boolean sortByTime, boolean removeDuplicates, boolean validOnly) {
        List<GpsData> points = new ArrayList<GpsData>();
        if (data == null) {
            return points;
        }
        for (int offset = 0; offset + RECORD_SIZE <= data.length; offset += RECORD_SIZE) {
            GpsData gps = MediaUtils.parseHeader(Arrays.copyOfRange(data, offset, offset + RECORD_SIZE));
            if (validOnly && (gps.time == 0 || !gps.isValid())) {
                continue;
            }
            points.add(gps);
        }
        if (sortByTime) {
            Collections.sort(points, new Comparator<GpsData>() {
                @Override
                public int compare(GpsData a, GpsData b) {
                    return Integer.compare(a.time, b.time);
                }
            });
        }
        if (removeDuplicates) {
            List<GpsData> unique = new ArrayList<GpsData>();
            GpsData last = null;
            for (GpsData gps : points) {
                if (last == null || last.time != gps.time || !last.isSamePosition(gps)) {
                    unique.add(gps);
                }
                last = gps;
            }
            points = unique;
        }
        Log.d(TAG, "parsed " + points.size() + " points from " + data.length + " bytes");
        return points;
    }
}
