/*
 * Exercises CameraPreviewView against a CameraStandIn that each test starts fresh, with the view
 * placed in a plain Robolectric Activity. Setup clears DvrManager's static singleton by
 * reflection, so every test finds the camera again instead of reusing an earlier server. One test
 * checks three things: the live stream starts only after the host resumes the tab, GPS points
 * carried by the stream move the map marker and set the speed text, and hiding then showing the
 * preview stops and restarts the player. The other sends AdasResults through AdasController into
 * the SVDraw overlay, whose surface is redirected into a bitmap. It then drives calibration
 * through the options menu and touches until the camera's stored settings record the result.
 */
package com.car.control.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.adas.lib.AdasConfig;
import com.adas.lib.FcwResults;
import com.adas.lib.LdwResults;
import com.adas.lib.ObjectRect;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextureMapView;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.control.adas.AdasController;
import com.car.control.adas.AdasResults;
import com.car.control.adas.SVDraw;
import com.car.stubs.camera.CameraStandIn;
import com.media.tool.GLMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private CameraStandIn camera;
    private Activity activity;
    private CameraPreviewView preview;

    @Before
    public void openTheCameraTab() throws Exception {
        camera = CameraStandIn.start();
        // Two track points, the second 0.0001 degrees north and east of the first, give the stream
        // a distance and a time to derive speed from.
        camera.track.add(new double[] {22.540, 114.050});
        camera.track.add(new double[] {22.5401, 114.0501});
        // Nulling the static instance makes DvrManager start over, so a server found in an earlier
        // test can't satisfy the waits below.
        Field instance = DvrManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A static flag that carries between tests; setting it here gives each test the same
        // starting mode, and the second test checks it is true again once calibration ends.
        SVDraw.sLiveMode = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preview = new CameraPreviewView(activity);
        activity.setContentView(preview);
        preview.onCreate(null);
    }

    /**
     * Returns the first Marker among the map's overlays, or null while none has been drawn, so
     * callers poll it instead of asserting at once.
     */
    private Marker car() {
        TextureMapView map = preview.findViewById(R.id.baidumap_tarck_bmapView);
        for (Overlay o : map.getMap().getOverlays()) {
            if (o instanceof Marker) {
                return (Marker) o;
            }
        }
        return null;
    }

    @Test
    public void playsTheCameraStreamOnceShownAndItsGpsMovesTheCar() throws Exception {
        GLMediaPlayer player = preview.findViewById(R.id.preview_player);
        TestUtil.waitFor("the camera", () -> DvrManager.getCurrentServer() != null);
        // The server is already known here, yet nothing plays and the camera has seen no live
        // request until onResume.
        assertFalse(player.isPlaying());
        assertEquals(0, camera.liveRequests);
        // The host shows the tab
        preview.onResume();
        TestUtil.waitFor("the car at the stream's last point",
                () -> car() != null && Math.abs(car().getPosition().latitude - 22.5401) < 1e-9);
        assertEquals(114.0501, car().getPosition().longitude, 1e-9);
        // 15 m in a second
        assertTrue(((TextView) preview.findViewById(R.id.baidumap_track_time)).getText().toString().endsWith("Speed:54.0km/h"));
        // Only one live request may have reached the camera after a single resume.
        assertEquals(1, camera.liveRequests);
        assertEquals(camera.serialNo, DvrManager.getCurrentServer().serialNo);
        assertEquals(preview, DvrManager.getCameraPreview());

        View container = preview.findViewById(R.id.preview_container);
        // Hiding stops the player but sends no request; showing restarts it and sends the second
        // live request, which arrives asynchronously and is therefore polled.
        preview.setPreviewVisible(false);
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(player.isPlaying());
        preview.setPreviewVisible(true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(player.isPlaying());
        TestUtil.waitFor(() -> camera.liveRequests == 2);
    }

    /**
     * Builds one frame: a left lane from (200,100) to (100,300), a right lane from (400,100) to
     * (500,300), and one car box at (250,150) of 100 by 60 with value 12. The calibration point is
     * taken from configX and configY.
     */
    private static AdasResults results(double configX, double configY) {
        AdasResults r = new AdasResults();
        r.setLdwResults(new LdwResults(
                new LdwResults.Lane(1, new Point[] {new Point(200, 100), new Point(100, 300)}),
                new LdwResults.Lane(1, new Point[] {new Point(400, 100), new Point(500, 300)}), 0));
        r.setFcwResults(new FcwResults(new FcwResults.Car[] {new FcwResults.Car(new ObjectRect(250, 150, 100, 60), 12)}, 2));
        AdasConfig config = new AdasConfig();
        config.setX(configX);
        config.setY(configY);
        r.setConfig(config);
        return r;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * The "adas" object the camera keeps in its settings, or null until any ADAS setting has
     * reached it.
     */
    private JSONObject adasSettings() {
        return camera.settings.optJSONObject("adas");
    }

    @Test
    public void adasResultsAreDrawnAndCalibrationReachesTheCamera() throws Exception {
        // The overlay's surface, 800x450 as the results' reference frame, drawn into a bitmap.
        SVDraw overlay = preview.findViewById(R.id.adas_overlay);
        // The bitmap matches the size passed to surfaceChanged below, so pixel reads line up with
        // the drawn frame plus its (80, 45) offset.
        Bitmap screen = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        overlay.surfaceCreated(overlay.getHolder());
        // lockCanvas hands back a Canvas over the bitmap. Any other method returns false when it
        // returns boolean, and null otherwise, so posting the canvas does nothing and the drawing
        // stays in the bitmap.
        SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas")
                        ? new Canvas(screen) : m.getReturnType() == boolean.class ? false : null);
        // The private holder field is replaced so that SVDraw draws through the proxy rather than
        // a real surface.
        Field holder = SVDraw.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(overlay, surface);
        overlay.surfaceChanged(surface, PixelFormat.TRANSPARENT, 800, 450);
        int grid = activity.getColor(R.color.bg_press_grid);

        AdasController adas = AdasController.getInstance(activity);
        adas.sendResults(results(0, 0));
        // Results reach the overlay through the main looper, so it is drained before the pixels
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The lane band between the lanes at row 250 (offset 80, 45), the nearest car in red.
        assertEquals(Color.YELLOW, screen.getPixel(380, 295));
        assertEquals(Color.RED, screen.getPixel(330, 225));

        // The first menu item starts calibration, and the camera receives adas_calibration=true
        // asynchronously.
        RoboMenu menu = new RoboMenu(activity);
        preview.onCreateOptionsMenu(activity.getMenuInflater(), menu);
        preview.onOptionsItemSelected(menu.getItem(0));
        TestUtil.waitFor(() -> adasSettings() != null && adasSettings().optBoolean("adas_calibration"));
        adas.sendResults(results(300, 150));
        shadowOf(Looper.getMainLooper()).idle();
        adas.sendResults(results(320, 150));
        shadowOf(Looper.getMainLooper()).idle();
        // The crosshair follows the second result: x (320 + 80), y (150 + 45).
        assertEquals(grid, screen.getPixel(400, 300));
        assertEquals(grid, screen.getPixel(600, 195));
        // During calibration the lane band's former pixel reads 0, fully transparent.
        assertEquals(0, screen.getPixel(380, 295));

        // A 50 px drag moves the crosshair from 400 to 450, and the camera receives x 320+50=370
        // while y stays at 150.
        touch(overlay, MotionEvent.ACTION_DOWN, 400, 300);
        touch(overlay, MotionEvent.ACTION_MOVE, 450, 300);
        touch(overlay, MotionEvent.ACTION_UP, 450, 300);
        assertEquals(grid, screen.getPixel(450, 300));
        TestUtil.waitFor(() -> adasSettings().optInt("adas_config_x") == 370);
        assertEquals(150, adasSettings().getInt("adas_config_y"));

        // A tap near the top edge ends calibration, which the camera sees as
        // adas_calibration=false.
        touch(overlay, MotionEvent.ACTION_DOWN, 400, 30);
        touch(overlay, MotionEvent.ACTION_UP, 400, 30);
        TestUtil.waitFor(() -> !adasSettings().optBoolean("adas_calibration"));
        assertTrue(SVDraw.sLiveMode);
    }
}
