// Stand-in for the camera's ADAS library (com.adas.lib): the calibration point and display
// settings that come with each frame of results.
package com.adas.lib;

public class AdasConfig {
    private double x;
    private double y;
    private int showDistance;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /** 1 when distances to the vehicles ahead are shown. */
    public int getShowDistance() {
        return showDistance;
    }
}
