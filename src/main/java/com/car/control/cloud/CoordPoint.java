package com.car.control.cloud;

/**
 * A map position with its coordinate type (a GpsData mode: MODE_NONE for raw GPS coordinates).
 */
public class CoordPoint {
    public int type;
    public double latitude;
    public double longitude;

    public CoordPoint(int type, double latitude, double longitude) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A point on the earth other than (0, 0). */
    public boolean isValid() {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                && !(latitude == 0 && longitude == 0);
    }

    @Override
    public String toString() {
        return "CoordPoint[type=" + type + ", lat=" + latitude + ", lng=" + longitude + "]";
    }
}
