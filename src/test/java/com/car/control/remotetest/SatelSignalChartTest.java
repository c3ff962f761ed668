/*
 * Grants fine location, pushes a GnssStatus of four satellites through the shadow LocationManager,
 * and checks that SatelSignalChartView keeps three of them: the GPS and BeiDou entries, not the
 * GLONASS one. It then lays the chart out, draws it into a bitmap, and reads the colour of pixels
 * just above the bars' baseline. Those colours show which bars are filled, which are outlined, and
 * where the BeiDou group begins.
 */
package com.car.control.remotetest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import com.car.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SatelSignalChartTest {

    @Test
    public void drawsGpsAndBeidouBarsFromThePhonesGnssStatus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permission is granted before the view is built and before the status is simulated.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SatelSignalChartView chart = new SatelSignalChartView(activity);
        activity.setContentView(chart);
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20f, 0, 0, true, true, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 0, 0, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 7, 35f, 0, 0, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 45f, 0, 0, true, true, true, false, 0, false, 0)
                .build();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();
        // Four satellites go in and three are kept; only the GLONASS entry is absent from the
        // count.
        assertEquals(3, chart.getSatelliteInfoManager().getSatellites().size());

        float dp = activity.getResources().getDisplayMetrics().density;
        // The width is 360 dp and the height a raw 200 px, so only the horizontal positions scale
        // with density.
        int w = (int) (360 * dp), h = 200;
        chart.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(shot));
        // Just above the bars' bottom (0.7 of the height below the top margin), strongest first.
        int y = (int) (Math.floor(h * .7f) + 7 * dp) - 2;
        // Bars sit 8 dp × 1.3 apart; at density 1.0 that is 10 px after truncating 10.4.
        int slot = (int) (8 * dp * 1.3f);
        // The GPS group starts at 21 dp. Its first slot is GPS 5 at 40 dB-Hz, used in the fix, and
        // it reads bar_green.
        assertEquals(activity.getColor(R.color.bar_green), shot.getPixel((int) (21 * dp), y));
        // GPS 12, outside the fix, is only outlined
        assertEquals(activity.getColor(R.color.gray), shot.getPixel((int) (21 * dp) + slot, y));
        assertEquals(activity.getColor(R.color.gray), shot.getPixel((int) (21 * dp) + 2 * slot, y));
        // The BeiDou group starts at 219 dp. Its one bar, 35 dB-Hz, reads bar_red, and the slot
        // after it reads only gray.
        assertEquals(activity.getColor(R.color.bar_red), shot.getPixel((int) (219 * dp), y));
        assertEquals(activity.getColor(R.color.gray), shot.getPixel((int) (219 * dp) + slot, y));
    }
}
