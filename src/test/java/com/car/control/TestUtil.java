package com.car.control;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers shared by the tests: waiting for background work, test files, what stand-ins recorded. */
public class TestUtil {

    /** Runs the main looper until condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small JPEG photo of one colour. */
    public static File jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The share requests the WeChat stand-in received, oldest first. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> wechatShares() throws Exception {
        Field field = Class.forName("com.tencent.mm.sdk.openapi.WeChatStandIn").getDeclaredField("shares");
        field.setAccessible(true);
        synchronized (field.get(null)) {
            return new ArrayList<T>((List<T>) field.get(null));
        }
    }
}
