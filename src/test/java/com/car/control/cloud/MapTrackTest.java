/*
 * Robolectric tests for the map track views. They build 16-byte GPS records, feed them to
 * MapTrackView as a file or as parsed points, and check the Baidu overlays, the reported points
 * and the camera. QuickTrackFragment is driven with live frames and a simulated phone location to
 * check the car marker, the info line, the buttons and the zoom kept in shared preferences. The
 * saved map type decides which MapTrackView subclass create returns.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.control.dvr.QuickTrackFragment;
import com.car.control.util.TrackParser;
import com.media.tool.GpsData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTrackTest {
    private static final int T0 = 1700000000;

    /** One 16-byte GPS record as the camera and the cloud store it. */
    private static byte[] record(int time, double lat, double lng, int mode, int alt, int angle, int speed) {
        // Packs the little-endian fourth word: mode in bits 30–31, altitude in bits 16–29, angle
        // from bit 7 and speed in bits 0–6. MODE_NONE sets both top bits and drops the altitude.
        // For example, alt 35, angle 90 and speed 10 give (35<<16)|(90<<7)|10 = 2293760+11520+10 =
        // 2305290 before the mode bits.
        int word = mode == GpsData.MODE_NONE ? 0xC0000000 : (mode << 30) | ((alt & 0x3FFF) << 16);
        word |= (angle << 7) | speed;
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(time).putInt((int) Math.round(lat * 1e6)).putInt((int) Math.round(lng * 1e6)).putInt(word).array();
    }

    /** Two drives 2000 s apart; the first repeats its last place, which is drawn once. */
    private static byte[] day(boolean withNoise) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (withNoise) {
            // In the noisy day the T0+2030 record comes first and an extra record has time 0. The
            // parse must still give the same two lines.
            out.write(record(T0 + 2030, 22.5600, 114.0700, GpsData.MODE_NONE, 0, 0, 0));
            out.write(record(0, 22.5, 114.0, GpsData.MODE_NONE, 0, 0, 0));
        }
        // The first drive's record at T0+25 repeats the T0+20 place, so its line has three points.
        // The 2000 s gap before T0+2025 starts a second, two-point line.
        out.write(record(T0, 22.5400, 114.0500, GpsData.MODE_NONE, 0, 0, 10));
        out.write(record(T0 + 10, 22.5410, 114.0510, GpsData.MODE_NONE, 0, 0, 10));
        out.write(record(T0 + 20, 22.5420, 114.0520, GpsData.MODE_NONE, 0, 0, 10));
        out.write(record(T0 + 25, 22.5420, 114.0520, GpsData.MODE_NONE, 0, 0, 0));
        out.write(record(T0 + 2025, 22.5500, 114.0600, GpsData.MODE_NONE, 0, 0, 10));
        if (!withNoise) {
            out.write(record(T0 + 2030, 22.5600, 114.0700, GpsData.MODE_NONE, 0, 0, 0));
        }
        return out.toByteArray();
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so posted map and view work has finished before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaiduMap baiduMap(View mapView) {
        return ((TextureMapView) mapView.findViewById(R.id.baidumap_tarck_bmapView)).getMap();
    }

    private static <T> List<T> overlays(BaiduMap map, Class<T> kind) {
        List<T> found = new ArrayList<T>();
        for (Overlay o : map.getOverlays()) {
            if (kind.isInstance(o)) {
                found.add(kind.cast(o));
            }
        }
        return found;
    }

    private static LatLng bd(double lat, double lng) {
        // Converts raw GPS coordinates into the map's coordinate system, which is how drawn points
        // are expected to appear.
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lat, lng)).convert();
    }

    private static MapTrackView openMap(Activity activity) {
        // create picks the implementation from the saved map type. onCreate and the idle are
        // needed before the map has a status to read.
        MapTrackView map = MapTrackView.create(activity);
        activity.setContentView(map);
        map.onCreate(null);
        idle();
        return map;
    }

    private static void checkDay(BaiduMap map, List<GpsData> reported) {
        List<Polyline> lines = overlays(map, Polyline.class);
        // Three points in the first line and two in the second, matching the split described in
        // day.
        assertEquals(3, lines.get(0).getPoints().size());
        assertEquals(2, lines.get(1).getPoints().size());
        assertEquals(bd(22.5420, 114.0520).latitude, lines.get(0).getPoints().get(2).latitude, 1e-9);
        // Reported points run T0, T0+10, T0+20, then T0+2025, so the repeated T0+25 place is not
        // reported either.
        assertEquals(T0 + 2025, reported.get(3).time);
        // The camera fits the drawn lines.
        LatLng target = map.getMapStatus().target;
        assertTrue(target.latitude > bd(22.54, 114.05).latitude && target.latitude < bd(22.56, 114.07).latitude);
        assertTrue(target.longitude > bd(22.54, 114.05).longitude && target.longitude < bd(22.56, 114.07).longitude);
        // Zoom must be at least 12, so the view is close enough to show the routes rather than a
        // wide overview.
        assertTrue(map.getMapStatus().zoom >= 12);
    }

    @Test
    public void dayTrackFromFileAndFromPoints() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapTrackView map = openMap(activity);
        final List<GpsData> reported = new ArrayList<GpsData>();
        map.setMapListener(new MapTrackView.TrackListener() {
            @Override
            public void onLoadStart() {
                // onLoadStart empties the list, so each load's points can be checked on their own.
                reported.clear();
            }

            @Override
            public void onTrackPoints(List<GpsData> points) {
                reported.addAll(points);
            }
        });

        File file = File.createTempFile("day", ".gps");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(day(false));
        }
        map.loadTrackFile(file.getPath());
        TestUtil.waitFor(() -> !reported.isEmpty());
        checkDay(baiduMap(map), reported);

        // The cloud's day: out of order, with a point without time.
        map.showTrackPoints(TrackParser.parse(day(true), true, false, true));
        TestUtil.waitFor(() -> !reported.isEmpty());
        checkDay(baiduMap(map), reported);
    }

    @Test
    public void livePointsMoveTheCarAndTheButtonsMoveTheMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuickTrackFragment quick = new QuickTrackFragment(activity);
        activity.setContentView(quick);
        quick.restoreState(null);
        idle();
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.60);
        phone.setLongitude(114.10);
        // Gives the phone a known location, which the follow button later centres on.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        quick.resumeMap(true);
        // 600 ms of main-looper time lets the resumed map's delayed setup run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        MapTrackView map = quick.getMapTrackView();
        BaiduMap baidu = baiduMap(map);
        GpsData first = TrackParser.parse(record(T0, 22.54, 114.05, GpsData.MODE_2D, 35, 90, 10), false, false, false).get(0);
        quick.handleFrame(first);
        Marker car = overlays(baidu, Marker.class).get(0);
        // A heading of 90° becomes a marker rotation of 270, i.e. 360 minus the heading; 180 stays
        // 180 below.
        assertEquals(270, car.getRotate(), 0.01);
        assertEquals(22.54, baidu.getMapStatus().target.latitude, 1e-9);

        quick.handleFrame(TrackParser.parse(record(T0 + 5, 22.541, 114.051, GpsData.MODE_2D, 36, 180, 20), false, false, false).get(0));
        assertEquals(22.541, car.getPosition().latitude, 1e-9);
        assertEquals(180, car.getRotate(), 0.01);
        // The second frame moves the marker but not the camera, which stays on the first point.
        assertEquals(22.54, baidu.getMapStatus().target.latitude, 1e-9);
        TextView info = map.findViewById(R.id.baidumap_track_time);
        assertEquals(View.VISIBLE, info.getVisibility());
        // Speed 20 is shown as 20 × 3.6 = 72.0 km/h, next to the altitude in metres and the frame
        // time.
        assertEquals(DateFormat.format("yyyy-MM-dd HH:mm:ss", (T0 + 5) * 1000L) + "   Altitude:36m   Speed:72.0km/h",
                info.getText().toString());

        map.findViewById(R.id.baidumap_tarck_car_button).performClick();
        assertEquals(22.541, baidu.getMapStatus().target.latitude, 1e-9);
        map.findViewById(R.id.baidumap_tarck_follow_button).performClick();
        // The follow button centres on the phone's converted location and also sets it as the
        // map's location data.
        assertEquals(bd(22.60, 114.10).latitude, baidu.getMapStatus().target.latitude, 1e-9);
        assertEquals(bd(22.60, 114.10).longitude, baidu.getLocationData().longitude, 1e-9);

        float zoom = baidu.getMapStatus().zoom;
        map.findViewById(R.id.baidumap_tarck_zoom_in).performClick();
        assertEquals(zoom + 1, baidu.getMapStatus().zoom, 0.01);
        // The new zoom is saved under the view class name plus "-zoom" in the "map" preferences,
        // and a freshly opened map starts at it.
        assertEquals(zoom + 1, activity.getSharedPreferences("map", Context.MODE_PRIVATE)
                .getFloat(BaiduMapTrackView.class.getName() + "-zoom", 0), 0.01);
        assertEquals(zoom + 1, baiduMap(openMap(activity)).getMapStatus().zoom, 0.01);

        map.clearTrack();
        // clearTrack removes every overlay, the car marker included, and hides the info line.
        assertTrue(baidu.getOverlays().isEmpty());
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    private static boolean showsText(View view, String text) {
        // Walks the view tree depth-first and stops at the first TextView whose text contains the
        // string.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void savedMapTypePicksTheMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(MapTrackView.create(activity) instanceof BaiduMapTrackView);

        // Stores map type 2. The next create returns GoogleMapTrackView, which here shows a
        // message mentioning Google Play services.
        MapTrackView.setDefaultMap(activity, 2, true);
        MapTrackView map = openMap(activity);
        assertTrue(map instanceof GoogleMapTrackView);
        assertTrue(showsText(map, "Google Play services"));
        // The lifecycle calls must run without throwing on that view.
        map.onResume();
        map.onPause();
        map.onDestroy();
    }
}
