package com.car.control.cloud;

import static com.car.control.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextureMapView;
import com.car.cloud.CloudEventListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.R;
import com.car.control.TestUtil;
import com.car.stubs.cloud.CloudServer;
import com.media.tool.GpsData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cloud pages of part 2, each opened in its host the way CarCloudView opens it. */
@RunWith(RobolectricTestRunner.class)
public class CloudPagesTest {
    private Activity activity;
    private CloudServer server;
    private CarCloudService service;

    @After
    public void tearDown() throws Exception {
        TestUtil.cloud().setStalled(false);
        WebSocketUtil.getInstance().disconnect();
    }

    private void signInWithDevice(String uid, String sn) throws Exception {
        server = TestUtil.cloud();
        server.addDevice(sn, "Car " + sn, 22.54, 114.05);
        service = TestUtil.signIn(uid, "Tester");
        server.bond(uid, sn);
        waitFor("the bonded device", () -> sn.equals(CloudManager.getCurrentSn()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.content_page);
        activity.setContentView(content);
    }

    /** Adds a sub page to content_page and shows it, as CarCloudView's addSubView and showPagerView do. */
    private <T extends BaseCloudView> T open(T page) {
        page.setBackgroundResource(R.color.white);
        page.setClickable(true);
        page.setVisibility(View.GONE);
        ((ViewGroup) activity.findViewById(R.id.content_page)).addView(page,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.onCreate(null);
        page.setVisibility(View.VISIBLE);
        initRootAnimation();
        return page;
    }

    /** Robolectric cannot size an animation of the window's root view (its parent is no View), so it is sized here. */
    private void initRootAnimation() {
        View root = activity.getWindow().getDecorView();
        if (root.getAnimation() != null) {
            root.getAnimation().initialize(root.getWidth(), root.getHeight(), root.getWidth(), root.getHeight());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickListItem(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** n points of a drive, as the camera uploads them: 16-byte records; the map pads a track with two points. */
    private static byte[] drive(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1700000000 + i * 10)
                    .putInt(22540000 + i * 500).putInt(114050000 + i * 500).putInt((1 << 30) | 10).array(), 0, 16);
        }
        return out.toByteArray();
    }

    private static void tapDay(CalendarView calendar, Date day) {
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), 0);
        calendar.layout(0, 0, 700, 700);
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int cell = c.get(Calendar.DAY_OF_MONTH) - 1;
        c.set(Calendar.DAY_OF_MONTH, 1);
        cell += c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        float x = (cell % 7 + 0.5f) * 100, y = (cell / 7 + 1.5f) * 100;
        long now = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void trackHistory() throws Exception {
        signInWithDevice("u_track", "SNT1");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        Date other = c.getTime();
        server.putGpsDay("SNT1", fmt.format(other), drive(6));
        server.putGpsDay("SNT1", fmt.format(today), drive(9));

        TrackView track = open(new TrackView(activity));
        service.registerListener(new CloudEventListener() {
            @Override
            public void onGpsData(String sn, GpsData data) {
                track.setCurrentGPSPos(sn, data);
            }
        });
        CalendarView calendar = track.findViewById(R.id.calendar);
        List<String> marked = ReflectionHelpers.getField(calendar, "availableDays");
        waitFor("the marked days", () -> marked.size() == 2);
        assertTrue(marked.contains(fmt.format(other)));
        // With no day picked the car's live position shows
        List<Overlay> overlays = ((TextureMapView) track.findViewById(R.id.baidumap_tarck_bmapView)).getMap().getOverlays();
        waitFor("the live car", () -> overlays.stream().anyMatch(o -> o instanceof Marker));

        track.findViewById(R.id.track_calendar).performClick();
        SeekBar seekBar = track.findViewById(R.id.track_seekbar);
        tapDay(calendar, other);
        waitFor("the day's track", () -> seekBar.getMax() == 8);
        tapDay(calendar, today);
        waitFor("today's track", () -> seekBar.getMax() == 11);
        tapDay(calendar, other);
        waitFor("the cached track", () -> seekBar.getMax() == 8);
        assertEquals(2, server.getDownloads());

        track.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertEquals(3, seekBar.getProgress());
        track.findViewById(R.id.play_pause).performClick();

        track.findViewById(R.id.baidumap_tarck_share).performClick();
        pickListItem(0);
        waitFor("the share screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shareIntent = shadowOf(activity).getNextStartedActivity();
        Uri snapshot = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(snapshot.getPath()).length() > 0);
        TrackShareActivity share = Robolectric.buildActivity(TrackShareActivity.class, shareIntent).setup().get();
        ViewGroup shareRoot = (ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) shareRoot.getChildAt(1)).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(snapshot, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete the day last tapped, then a failed delete-all on a dropped connection, then delete all
        track.findViewById(R.id.baidumap_tarck_share).performClick();
        pickListItem(1);
        confirm();
        waitFor("the deleted day", () -> marked.size() == 1);
        assertEquals(activity.getString(R.string.delete_gps_success), ShadowToast.getTextOfLatestToast());

        server.setStalled(true);
        track.findViewById(R.id.baidumap_tarck_share).performClick();
        pickListItem(2);
        confirm();
        int asked = server.getRequests();
        server.dropConnections();
        waitFor("the failure", () -> activity.getString(R.string.delete_gps_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(asked > 0);
        assertEquals(1, marked.size());
    }
}
