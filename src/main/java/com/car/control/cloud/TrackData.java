package com.car.control.cloud;

import com.media.tool.GpsData;

import java.util.ArrayList;

/**
 * A track ready to draw: the segments (each one line on the map) and every point they hold.
 */
public class TrackData {
    public ArrayList<ArrayList<GpsData>> segments = new ArrayList<ArrayList<GpsData>>();
    public ArrayList<GpsData> allPoints = new ArrayList<GpsData>();

    @Override
    public String toString() {
        return "TrackData[segments=" + segments.size() + ", points=" + allPoints.size() + "]";
    }
}
