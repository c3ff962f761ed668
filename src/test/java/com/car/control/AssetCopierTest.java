/*
 * Checks that an app start copies the bundled sound asset, byte for byte, into the sound folder
 * under Storage.rootPath. It also checks that the next start leaves an existing copy untouched and
 * that a deleted copy is made again. Each start waits for AssetCopier's copy threads, so the file
 * checks never run while a copy is in progress.
 */
package com.car.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetCopierTest {

    /** A start of the app: init, then wait for its copy thread (after the one the Application started). */
    private static void start(Context context) throws InterruptedException {
        // Joining first keeps the copy started with the Application from overlapping the one this
        // init starts.
        joinCopies();
        AssetCopier.init(context);
        joinCopies();
    }

    private static void joinCopies() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is AssetCopier or nested in it, such as an anonymous
            // subclass; each join waits at most 10 s.
            if (t.getClass().getName().startsWith(AssetCopier.class.getName())) {
                t.join(10000);
            }
        }
    }

    @Test
    public void soundAssetsAreCopiedOnceAndMissingOnesFilledInOnTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] asset;
        try (InputStream in = context.getAssets().open("sound/alarm.wav")) {
            asset = in.readAllBytes();
        }
        start(context);
        File alarm = new File(AssetCopier.getSoundPath(), "alarm.wav");
        assertEquals(new File(Storage.rootPath, "sound"), alarm.getParentFile());
        assertArrayEquals(asset, Files.readAllBytes(alarm.toPath()));

        // A copied file is left alone on the next start.
        Files.write(alarm.toPath(), new byte[]{1, 2, 3});
        start(context);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(alarm.toPath()));

        // A missing one is copied again.
        alarm.delete();
        start(context);
        assertArrayEquals(asset, Files.readAllBytes(alarm.toPath()));
    }
}
