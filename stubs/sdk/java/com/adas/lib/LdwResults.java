// Stand-in for the camera's ADAS library (com.adas.lib): lane departure warning results, one
// lane on each side of the car.
package com.adas.lib;

import android.graphics.Point;

public class LdwResults {

    public static class Lane {
        private final int state;
        private final Point[] points;

        /** state 1 = lane found; points[0] is the upper end, points[1] the lower end. */
        public Lane(int state, Point[] points) {
            this.state = state;
            this.points = points;
        }

        public int getState() {
            return state;
        }

        public Point[] getPoints() {
            return points;
        }
    }

    private final Lane leftLane;
    private final Lane rightLane;
    private final int warningLevel;

    public LdwResults(Lane leftLane, Lane rightLane, int warningLevel) {
        this.leftLane = leftLane;
        this.rightLane = rightLane;
        this.warningLevel = warningLevel;
    }

    public Lane getLeftLane() {
        return leftLane;
    }

    public Lane getRightLane() {
        return rightLane;
    }

    /** Above 0 while the car drifts out of its lane. */
    public int getWarningLevel() {
        return warningLevel;
    }
}
