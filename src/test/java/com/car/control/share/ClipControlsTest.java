package com.car.control.share;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ClipControlsTest {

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

        File clip = File.createTempFile("clip", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        view.setClipAudioFile(clip);
        shadowOf(Looper.getMainLooper()).idle();

        TextView total = view.findViewById(R.id.total_audio_time);
        assertTrue(total.getText().toString().contains("60.0"));
        assertEquals(0, view.getStartTime());

        View bar = view.findViewById(R.id.clip_audio_bar);
        float handle = 10 * activity.getResources().getDisplayMetrics().density / 2;
        drag(bar, handle, handle + bar.getWidth() / 4f);
        assertTrue(view.getStartTime() > 0);
        TextView start = view.findViewById(R.id.clip_audio_time);
        assertTrue(start.getText().toString().contains(String.format("%.1f", view.getStartTime() / 1000f)));
        view.releasePlayer();
    }
}
