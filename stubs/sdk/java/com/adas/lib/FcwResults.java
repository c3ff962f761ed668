// Stand-in for the camera's ADAS library (com.adas.lib): forward collision warning results, the
// vehicles ahead, nearest first.
package com.adas.lib;

public class FcwResults {

    public static class Car {
        private final ObjectRect rect;
        private final float distance;

        public Car(ObjectRect rect, float distance) {
            this.rect = rect;
            this.distance = distance;
        }

        public ObjectRect getRect() {
            return rect;
        }

        /** Meters. */
        public float getDistance() {
            return distance;
        }
    }

    private final Car[] cars;
    private final int carState;

    /** carState is the warning for the nearest car: 0 none, 1 near, 2 and 3 danger. */
    public FcwResults(Car[] cars, int carState) {
        this.cars = cars;
        this.carState = carState;
    }

    public int getCarNum() {
        return cars.length;
    }

    public int getCarState() {
        return carState;
    }

    public Car[] getCars() {
        return cars;
    }
}
