/*
 * Plays one video full screen through GLMediaPlayer and closes when playback ends. A local file is
 * played directly. A live view first sends the device a preview request through the cloud socket
 * and starts the stream only when the reply succeeds. After that, a keep message is repeated every
 * ten seconds until the activity is destroyed, and a preview request with 0 in place of 1 is then
 * sent.
 */
package com.car.control.browser;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.R;
import com.media.tool.GLMediaPlayer;
import com.media.tool.base.PlayerCallback;

import org.json.JSONObject;

/**
 * Plays the video in the Intent's data. With key_living the data names the live view of the device
 * key_living_sn: the device is asked through the cloud to start it, and kept at it while it plays.
 */
public class VideoActivity extends BaseActivity {
    private static final String TAG = "Car_VideoActivity";
    /**
     * The delay between live keep messages, in milliseconds.
     */
    private static final long LIVE_KEEP_INTERVAL = 10 * 1000;

    private GLMediaPlayer player;
    private Uri uri;
    private String liveSn;
    private final Handler handler = new Handler();

    /**
     * Reschedules itself each time it runs, so it repeats until onDestroy removes it.
     */
    private final Runnable liveKeep = new Runnable() {
        @Override
        public void run() {
            WebSocketUtil.getInstance().sendLiveKeep(liveSn, null);
            handler.postDelayed(this, LIVE_KEEP_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uri = getIntent().getData();
        if (uri == null) {
            // Without data there is nothing to play. player stays null, which the lifecycle
            // methods check for.
            finish();
            return;
        }
        player = new GLMediaPlayer(this);
        setContentView(player);
        player.registerCallback(new PlayerCallback() {
            @Override
            public void onPlaybackComplete() {
                finish();
            }
        });
        if (getIntent().getBooleanExtra("key_living", false)) {
            liveSn = getIntent().getStringExtra("key_living_sn");
            startLive();
        } else {
            // A file Uri is passed as a plain path, and any other scheme is passed as the full Uri
            // string.
            player.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString(), false);
            player.start();
        }
    }

    private void startLive() {
        // The peer device id is set before the preview request so the stream can be opened as soon
        // as the reply arrives.
        player.setParameter(GLMediaPlayer.P2P_PEER_DEVICE_ID, liveSn);
        WebSocketUtil.getInstance().sendPreview(liveSn, 1, uri.toString(), 0, new WebSocketUtil.ReplyCallback() {
            @Override
            public void onReply(int errCode, JSONObject object, byte[] data) {
                // The reply can arrive after the user has left, in which case it is ignored.
                if (isFinishing()) {
                    return;
                }
                // Only error code 100 together with a ret of 0 in the reply counts as success.
                // Anything else, including a missing object, shows a toast and closes.
                if (errCode == 100 && object != null && object.optInt("ret", -1) == 0) {
                    player.setDataSource(uri.toString(), true);
                    player.start();
                    // The first keep message goes out one interval after playback starts, not
                    // immediately.
                    handler.postDelayed(liveKeep, LIVE_KEEP_INTERVAL);
                } else {
                    Log.w(TAG, "preview refused: " + errCode + " " + object);
                    Toast.makeText(VideoActivity.this, R.string.live_preview_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callbacks first means no keep message follows the closing request.
        handler.removeCallbacks(liveKeep);
        if (player != null) {
            // The 0 in place of the 1 used when starting is sent only for a live view that got as
            // far as creating the player.
            if (liveSn != null) {
                WebSocketUtil.getInstance().sendPreview(liveSn, 0, uri.toString(), 0, null);
            }
            player.stop();
        }
        super.onDestroy();
    }
}
