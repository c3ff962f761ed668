/*
 * Tests picking a map point. `MapSelectActivity` returns the tapped point only once the phone has
 * a location, and `AppointmentView` sends a tapped point to the bonded car through the cloud after
 * a confirmation dialog. Location is simulated through Robolectric's `LocationManager` shadow. The
 * expected coordinates are the GPS fix converted by the map SDK's `CoordinateConverter`, so the
 * checks compare within 1e-6 against that result, not against the raw input. `tapCenter` taps the
 * middle of the map, which gives the phone's position once one is known.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.control.dvr.MapSelectActivity;
import com.car.stubs.cloud.CloudServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    @After
    public void tearDown() {
        WebSocketUtil.getInstance().disconnect();
    }

    private static void tapCenter(View map) {
        // A down and an up at the same point 50 ms apart form a tap. Idling the main looper then
        // runs the handlers it posted.
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setPhoneLocation(Context context, double lat, double lng) {
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(lat);
        phone.setLongitude(lng);
        // The simulated fix reaches listeners registered with the location manager.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
    }

    @Test
    public void pickAPointForTheCaller() {
        MapSelectActivity activity = Robolectric.buildActivity(MapSelectActivity.class).setup().get();
        // Lets the activity's posted start-up work run before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
        View map = activity.findViewById(R.id.baidumap_tarck_bmapView);

        // No location yet: the map still looks at (0, 0).
        tapCenter(map);
        // Without a location, a tap only shows a toast. Back does not finish the activity either.
        assertEquals(activity.getString(R.string.no_location_tip), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        setPhoneLocation(activity, 22.60, 114.10);
        // The main looper is moved 1.1 s ahead after the fix. The next tap is accepted and
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tapCenter(map);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        LatLng expected = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(22.60, 114.10)).convert();
        assertEquals(expected.latitude, result.getDoubleExtra("key_latitude", 0), 1e-6);
        assertEquals(expected.longitude, result.getDoubleExtra("key_longitude", 0), 1e-6);
        // The returned name starts with "Place" and the latitude.
        assertTrue(result.getStringExtra("key_name").startsWith("Place 22.6"));
    }

    @Test
    public void sendANavigationPointToTheCar() throws Exception {
        CloudServer server = TestUtil.cloud();
        server.addDevice("SN_AP", "Car", 31.2, 121.4);
        server.bond("u_appt", "SN_AP");
        TestUtil.signIn("u_appt", "Appt");
        // The point goes to the current device, so the test waits until SN_AP is selected.
        TestUtil.waitFor(() -> CloudManager.getCurrentSn().equals("SN_AP"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setPhoneLocation(activity, 31.23, 121.47);
        AppointmentView page = new AppointmentView(activity);
        activity.setContentView(page);
        // The page is hosted in a plain activity and resumed by hand before it is used.
        page.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        tapCenter(page.findViewById(R.id.baidumap_tarck_bmapView));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> !server.received("SN_AP").isEmpty());
        // The first message the device received is parsed as JSON with lat, lng and addr.
        JSONObject sent = new JSONObject(server.received("SN_AP").get(0));
        LatLng expected = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(31.23, 121.47)).convert();
        assertEquals(expected.latitude, sent.getDouble("lat"), 1e-6);
        assertEquals(expected.longitude, sent.getDouble("lng"), 1e-6);
        assertTrue(sent.getString("addr").startsWith("Place 31.2"));
        TestUtil.waitFor(() -> activity.getString(R.string.appointment_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Pausing and destroying the page after the check.
        page.onPause();
        page.onDestroy();
    }
}
