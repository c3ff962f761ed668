/*
 * The camera tab: it plays the connected camera's live stream, holds the ADAS overlay, and feeds a
 * small track map. DvrManager pushes camera changes through onServerChanged, which sets the stream
 * address. Playback runs only when a camera is known, the preview is shown and the view itself is
 * visible. GPS records in the stream's location info go to the quick track map. The page lifecycle
 * drives everything: resume shows and starts the preview, pause hides and pauses it, and destroy
 * unhooks the player, the map, the overlay and the manager.
 */
package com.car.control.dvr;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.car.control.CarControlActivity;
import com.car.control.IPagerView;
import com.car.control.R;
import com.car.control.adas.AdasController;
import com.car.control.util.NetworkListener;
import com.media.tool.GLMediaPlayer;
import com.media.tool.GpsData;
import com.media.tool.MediaUtils;
import com.media.tool.base.PlayerCallback;

/**
 * The camera tab: the connected camera's live video with the ADAS overlay above it, and a small
 * map that follows the GPS records carried in the stream.
 */
public class CameraPreviewView extends IPagerView {
    private static final String TAG = "Car_CameraPreviewView";
    private static final int MENU_ADAS_CALIBRATION = 1;

    private final View previewContainer;
    private final GLMediaPlayer player;
    private final QuickTrackFragment quickTrack;
    /**
     * The last camera from DvrManager, or null; kept so that a later setPreviewVisible(true) knows
     * whether it can start.
     */
    private NetworkListener.ServerConfig server;
    private boolean previewVisible;

    private final PlayerCallback playerCallback = new PlayerCallback() {
        @Override
        public void onInfo(int what, int arg1, int arg2, byte[] data) {
            // Only location info with a payload is parsed, and a record that is not valid never
            // reaches the map.
            if (what == GLMediaPlayer.MEDIAPLAYER_INFO_LOCATION && data != null) {
                GpsData gps = MediaUtils.parseHeader(data);
                if (gps.isValid()) {
                    quickTrack.handleFrame(gps);
                }
            }
        }
    };

    public CameraPreviewView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.camera_preview_view, this);
        previewContainer = findViewById(R.id.preview_container);
        player = (GLMediaPlayer) findViewById(R.id.preview_player);
        player.registerCallback(playerCallback);
        quickTrack = (QuickTrackFragment) findViewById(R.id.quick_track);
        AdasController.getInstance(context).setSVDrawView(findViewById(R.id.adas_overlay));
        // This must come last: DvrManager calls onServerChanged on this view right away, and that
        // uses the player.
        DvrManager.getInstance().setCameraPreview(this);
    }

    /** Plays the camera's live stream, or stops when the camera is gone. */
    void onServerChanged(NetworkListener.ServerConfig server) {
        // The server is stored even when it is null, so a later setPreviewVisible(true) will not
        // start a player without a camera.
        this.server = server;
        if (server == null) {
            player.stop();
            return;
        }
        Log.i(TAG, "preview of " + server.name);
        player.setDataSource("http://" + server.host + ":" + NetworkListener.HTTP_PORT + "/live", true);
        // A source set while hidden is not started here; setPreviewVisible(true) starts it later.
        if (previewVisible && getVisibility() == View.VISIBLE) {
            player.start();
        }
    }

    /** Shows or hides the live video; it plays only while shown and this tab is on show. */
    public void setPreviewVisible(boolean visible) {
        previewVisible = visible;
        previewContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            // Hiding pauses rather than stops, so the data source stays set for the next show.
            player.pause();
        } else if (server != null && getVisibility() == View.VISIBLE) {
            player.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        quickTrack.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The player resumes before setPreviewVisible(true) may start it, and onPause pauses
        // playback before the player itself.
        player.onResume();
        quickTrack.resumeMap(true);
        setPreviewVisible(true);
        CarControlActivity.showFirstGuide(this, R.id.preview_cling);
    }

    @Override
    public void onPause() {
        setPreviewVisible(false);
        player.onPause();
        quickTrack.pauseMap();
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered first so no location frame reaches the map after
        // destroyMap.
        player.unregisterCallback(playerCallback);
        player.stop();
        quickTrack.destroyMap();
        AdasController.getInstance(getContext()).clearInstance();
        // Clearing the manager's reference stops camera changes from reaching this destroyed view.
        DvrManager.getInstance().setCameraPreview(null);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.tab_camera_preview);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, MENU_ADAS_CALIBRATION, Menu.NONE, R.string.adas_calibration);
        return true;
    }

    /** Calibration starts here and ends with the overlay's OK button. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADAS_CALIBRATION) {
            AdasController controller = AdasController.getInstance(getContext());
            // Both flags are set to true, as the code passes them.
            controller.setCalibration(true);
            controller.saveCalibration(true);
            return true;
        }
        // Any other item is left for the caller to handle.
        return false;
    }
}
