package com.car.control.remotetest;

/**
 * One satellite in view. svid follows the old GPS status numbering: GPS 1-32, BeiDou from 201.
 * Sorted strongest first.
 */
public class SatelliteEntry implements Comparable<SatelliteEntry> {
    public int svid;
    public float snr;
    public int color;

    public SatelliteEntry(int svid, float snr, int color) {
        this.svid = svid;
        this.snr = snr;
        this.color = color;
    }

    @Override
    public int compareTo(SatelliteEntry other) {
        return Float.compare(other.snr, snr);
    }
}
