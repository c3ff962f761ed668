/*
 * Tests three clip-editing views, each shown in a plain Robolectric Activity and driven with raw
 * MotionEvents. ClipAudioView loads a 60-second MP3 registered with ShadowMediaPlayer and reports
 * the start time chosen by dragging. ClipBarView must keep its range between three and thirty
 * seconds whichever handle moves. ConverSelectView reports progress clamped to 0..100, bracketed
 * by drag start and end. Every view is drawn once into a bitmap before any touch, and expected
 * positions are worked out from dp sizes times the display density.
 */
package com.car.control.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.car.control.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ClipControlsTest {

    /**
     * Sends down, move and up at the view's vertical centre, 50 ms apart, so the view sees one
     * complete drag.
     */
    private static void drag(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void clipAudioPlaysAndReportsTheChosenStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClipAudioView view = new ClipAudioView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Drawn once so the bar knows its handle sizes, as on screen.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        // The player learns the file's 60000 ms duration only from this registration, keyed by the
        // file's path.
        File clip = File.createTempFile("clip", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        view.setClipAudioFile(clip);
        shadowOf(Looper.getMainLooper()).idle();

        TextView total = view.findViewById(R.id.total_audio_time);
        assertTrue(total.getText().toString().contains("60.0"));
        assertEquals(0, view.getStartTime());

        View bar = view.findViewById(R.id.clip_audio_bar);
        // Half of a 10 dp handle, so the drag starts on the start handle's centre and moves a
        // quarter of the bar's width.
        float handle = 10 * activity.getResources().getDisplayMetrics().density / 2;
        drag(bar, handle, handle + bar.getWidth() / 4f);
        assertTrue(view.getStartTime() > 0);
        TextView start = view.findViewById(R.id.clip_audio_time);
        // The start label shows getStartTime in seconds with one decimal place.
        assertTrue(start.getText().toString().contains(String.format("%.1f", view.getStartTime() / 1000f)));
        view.releasePlayer();
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
    }

    /**
     * Math.max(1, …) guards a zero height, which Bitmap.createBitmap rejects.
     */
    private static <T extends View> T show(T view) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void clipBarKeepsTheRangeBetweenThreeAndThirtySeconds() {
        final List<String> events = new ArrayList<String>();
        // The unset-up activity only supplies a Context; show then places the bar in its own
        // activity.
        ClipBarView bar = show(new ClipBarView(Robolectric.buildActivity(Activity.class).get()));
        bar.setOnTimeChangeListener(new ClipBarView.OnTimeChangeListener() {
            public void onRangeChanged(long startTime, long endTime) {
                events.add(startTime + "-" + endTime);
            }
            public void onStartHandleUp() {
                events.add("startUp");
            }
            public void onEndHandleUp() {
                events.add("endUp");
            }
        });
        // Setting the length reports the first range at once. substring(2) skips a "0-" prefix and
        // expects an end of 30000 ± 300.
        bar.setTimeLength(60000);
        float thumb = 10 * bar.getResources().getDisplayMetrics().density;
        // The track is the bar's width minus one thumb at each side.
        int track = (int) (bar.getWidth() - 2 * thumb);
        assertEquals(30000, Long.parseLong(events.get(0).substring(2)), 300);

        // The end handle dragged to the far left stops three seconds after the start.
        float endX = thumb + track * 30000 / 60000;
        drag(bar, endX + thumb / 2, 0);
        // The second-to-last event is the final range and the last is the handle-up callback.
        String[] range = events.get(events.size() - 2).split("-");
        long span = Long.parseLong(range[1]) - Long.parseLong(range[0]);
        assertEquals("endUp", events.get(events.size() - 1));
        assertTrue(span >= 2900 && span <= 3100);

        // The start handle dragged to the far right pushes the end to the track's end.
        drag(bar, thumb / 2, bar.getWidth());
        range = events.get(events.size() - 2).split("-");
        assertEquals("startUp", events.get(events.size() - 1));
        assertEquals(60000, Long.parseLong(range[1]), 300);
        span = Long.parseLong(range[1]) - Long.parseLong(range[0]);
        assertTrue(span >= 2900 && span <= 3100);

        // And back to the far left, the range widens to at most thirty seconds.
        drag(bar, bar.getWidth() - thumb - track * 3000 / 60000 - thumb / 2, 0);
        range = events.get(events.size() - 2).split("-");
        assertEquals(0, Long.parseLong(range[0]));
        assertEquals(30000, Long.parseLong(range[1]), 300);
    }

    @Test
    public void converSelectReportsProgressAndDragEnds() {
        final List<String> events = new ArrayList<String>();
        ConverSelectView view = show(new ConverSelectView(Robolectric.buildActivity(Activity.class).get()));
        view.setOnConverSelectListener(new ConverSelectView.OnConverSelectListener() {
            public void onProgressChanged(int progress) {
                events.add("" + progress);
            }
            public void onDragStart() {
                events.add("start");
            }
            public void onDragEnd() {
                events.add("end");
            }
        });
        // The thumb is 2 dp, rounded to whole pixels.
        int thumb = (int) (2 * view.getResources().getDisplayMetrics().density + 0.5f);
        // A down on the centre reports 50; moves far past the right edge and then the left edge
        // report 100 and 0.
        touch(view, MotionEvent.ACTION_DOWN, (view.getWidth() - thumb) / 2f);
        touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * 2);
        touch(view, MotionEvent.ACTION_MOVE, -view.getWidth());
        touch(view, MotionEvent.ACTION_UP, 0);
        assertArrayEquals(new String[] {"start", "50", "100", "0", "end"}, events.toArray());

        // Grabbing the thumb itself starts a drag without a jump.
        events.clear();
        // Progress is 0 after the last drag, so x = 1 is on the thumb and no progress event is
        // sent.
        touch(view, MotionEvent.ACTION_DOWN, 1);
        touch(view, MotionEvent.ACTION_UP, 1);
        assertArrayEquals(new String[] {"start", "end"}, events.toArray());
    }
}
