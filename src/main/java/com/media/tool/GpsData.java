package com.media.tool;

/**
 * One GPS fix as the camera records it. satellites holds the coordinate type: MODE_NONE for raw
 * GPS coordinates, the other modes for coordinates already converted by the camera.
 */
public class GpsData {
    public static final int MODE_2D = 1;
    public static final int MODE_3D = 2;
    public static final int MODE_NONE = 3;

    public int time;
    public double latitude;
    public double longitude;
    public int satellites;
    public int altitude;
    public int angle;
    public int speed;

    public GpsData() {
    }

    public GpsData(GpsData other) {
        time = other.time;
        latitude = other.latitude;
        longitude = other.longitude;
        satellites = other.satellites;
        altitude = other.altitude;
        angle = other.angle;
        speed = other.speed;
    }

    /** A point on the earth other than (0, 0). */
    public boolean isValid() {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public boolean isSamePosition(GpsData other) {
        return other != null && Math.abs(latitude - other.latitude) < 1e-6
                && Math.abs(longitude - other.longitude) < 1e-6;
    }

    /**
     * Whether a car could have driven from this point to other in the time between them: at most
     * 10 minutes apart and no faster than 300 km/h.
     */
    public boolean isReachableFrom(GpsData other) {
        long seconds = Math.abs((long) other.time - time);
        if (seconds > 600) {
            return false;
        }
        return distanceTo(other) <= Math.max(seconds, 1) * 300 / 3.6;
    }

    /** Great-circle distance in meters. */
    public double distanceTo(GpsData other) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() {
        return "GpsData[time=" + time + ", lat=" + latitude + ", lng=" + longitude + ", type=" + satellites
                + ", alt=" + altitude + ", angle=" + angle + ", speed=" + speed + "]";
    }
}
