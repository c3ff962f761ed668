package com.car.control.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes photos no larger than the screen needs. defaultBitmap is the one shared placeholder for
 * files that can't be decoded.
 */
public class ImageDecoder {
    public static Bitmap defaultBitmap = createDefaultBitmap();

    private static Bitmap createDefaultBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        return bitmap;
    }

    /**
     * Decodes path with the smallest power-of-two reduction that brings its pixel count within
     * maxPixels (-1: no bound), stopping before its smaller side would fall below minSideLength
     * (-1: no such bound).
     */
    public static Bitmap decodeBitmap(int minSideLength, int maxPixels, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxPixels);
        options.inJustDecodeBounds = false;
        try {
            return decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    static int computeSampleSize(int width, int height, int minSideLength, int maxPixels) {
        int sample = 1;
        while (true) {
            int next = sample * 2;
            long pixels = (long) (width / next) * (height / next);
            boolean overPixels = maxPixels > 0 && (long) (width / sample) * (height / sample) > maxPixels;
            boolean sideAllows = minSideLength < 0 || Math.min(width, height) / next >= minSideLength;
            if (!overPixels || !sideAllows || pixels == 0) {
                return sample;
            }
            sample = next;
        }
    }
}
