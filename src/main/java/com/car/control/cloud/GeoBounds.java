package com.car.control.cloud;

/**
 * A box on the map given by its northeast and southwest corners.
 */
public class GeoBounds {
    public double northEastLat;
    public double northEastLng;
    public double southWestLat;
    public double southWestLng;

    /** True when both corners are the same place, so there is no box to fit. */
    public boolean isEmpty() {
        return northEastLat == southWestLat && northEastLng == southWestLng;
    }

    @Override
    public String toString() {
        return "GeoBounds[ne=" + northEastLat + "," + northEastLng + ", sw=" + southWestLat + "," + southWestLng + "]";
    }
}
