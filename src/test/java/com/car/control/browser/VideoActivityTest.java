/*
 * Exercises the video activity with a local file and with a live view requested through the cloud.
 * The first test plays a short file, checks that touches on the player reach its gesture callback,
 * and waits for the activity to finish at the end of the file. The second signs in with a bonded
 * device, opens the live view, and reads the commands the cloud relayed to the device at start,
 * after ten idle seconds, and after the activity is destroyed. tearDown disconnects the shared
 * `WebSocketUtil` instance so a connection never carries into the next test.
 */
package com.car.control.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.car.cloud.WebSocketUtil;
import com.car.control.TestUtil;
import com.car.stubs.cloud.CloudServer;
import com.media.tool.GLMediaPlayer;
import com.media.tool.base.PlayerCallback;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @After
    public void tearDown() {
        WebSocketUtil.getInstance().disconnect();
    }

    /**
     * The player is the first child of the activity's content view. The cast fails if the activity
     * puts anything else there.
     */
    private static GLMediaPlayer player(Activity activity) {
        return (GLMediaPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void playsALocalFileToTheEnd() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .setDataAndType(Uri.fromFile(video), "video/*");
        Activity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Touches reach the player's gestures: a double tap is reported.
        boolean[] doubleTap = {false};
        player(activity).registerCallback(new PlayerCallback() {
            @Override
            public void onDoubleTap() {
                doubleTap[0] = true;
            }
        });
        // Two taps 100 ms apart, each lasting 20 ms: downs at t and t + 100, ups at t + 20 and t +
        // 120. Both taps fall within Android's double-tap timeout.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            player(activity).dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 50, 50, 0));
            player(activity).dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        TestUtil.waitFor("the double tap", () -> doubleTap[0]);
        TestUtil.waitFor("the end of the file", activity::isFinishing);
    }

    @Test
    public void liveViewIsAskedOfTheDeviceThroughTheCloudAndKeptAlive() throws Exception {
        CloudServer cloud = TestUtil.cloud();
        cloud.addDevice("SN5LIVE", "Car Live", 22.5, 114.0);
        cloud.bond("u_live", "SN5LIVE");
        TestUtil.signIn("u_live", "Live");
        // As the monitor page opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .setDataAndType(Uri.parse("p2p://living"), "video/*")
                .putExtra("key_living", true).putExtra("key_living_sn", "SN5LIVE");
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        GLMediaPlayer player = player(controller.get());
        TestUtil.waitFor("the live view playing", player::isPlaying);
        // On start exactly one command reaches the device: "preview 1".
        assertEquals(List.of("preview 1"), cloud.relayed("SN5LIVE"));

        // Moving the main looper ten seconds ahead lets the keep-alive run. It shows up as a
        // second relayed command, "livekeep".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestUtil.waitFor(() -> cloud.relayed("SN5LIVE").size() == 2);
        assertEquals("livekeep", cloud.relayed("SN5LIVE").get(1));

        // Pausing, stopping and destroying the activity sends "preview 0" as the third command and
        // stops the player.
        controller.pause().stop().destroy();
        TestUtil.waitFor(() -> cloud.relayed("SN5LIVE").size() == 3);
        assertEquals("preview 0", cloud.relayed("SN5LIVE").get(2));
        assertFalse(player.isPlaying());
    }
}
