package com.car.control;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Shared test helpers. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper's posted work until `done` holds; fails after about 10 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Counted, not timed: Robolectric's clock stands still while the looper is paused.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
