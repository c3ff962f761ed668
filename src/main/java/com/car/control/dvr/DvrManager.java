package com.car.control.dvr;

import android.util.Log;

import com.car.control.CarControlApplication;
import com.car.control.util.NetworkListener;
import com.car.control.util.TrackParser;
import com.media.tool.GpsData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The camera the phone is connected to, the preview page that shows it, and the camera's GPS
 * files.
 */
public class DvrManager implements NetworkListener.ServerListener {
    private static final String TAG = "Car_DvrManager";
    private static DvrManager instance;

    private final NetworkListener networkListener;
    private CameraPreviewView cameraPreview;

    private DvrManager() {
        networkListener = new NetworkListener(CarControlApplication.getInstance(), this);
        networkListener.start();
    }

    public static synchronized DvrManager getInstance() {
        if (instance == null) {
            instance = new DvrManager();
        }
        return instance;
    }

    public static CameraPreviewView getCameraPreview() {
        return getInstance().cameraPreview;
    }

    /** The camera found on the phone's network, or null. */
    public static NetworkListener.ServerConfig getCurrentServer() {
        return getInstance().networkListener.getCurrentServer();
    }

    /** Looks for a camera to add on the phone's network now, rather than at the next change. */
    public void setAddDeviceEnabled(boolean enabled) {
        if (enabled) {
            networkListener.refresh();
        }
    }

    void setCameraPreview(CameraPreviewView view) {
        cameraPreview = view;
        if (view != null) {
            view.onServerChanged(networkListener.getCurrentServer());
        }
    }

    @Override
    public void onServerChanged(NetworkListener.ServerConfig server) {
        if (cameraPreview != null) {
            cameraPreview.onServerChanged(server);
        }
    }

    /**
     * Reads a GPS file from the camera, records in file order. Returns null when the file cannot
     * be read.
     */
    public static List<GpsData> parseGpsData(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return TrackParser.parse(out.toByteArray(), false, false, false);
        } catch (IOException e) {
            Log.w(TAG, "parseGpsData " + path + ": " + e);
            return null;
        }
    }
}
