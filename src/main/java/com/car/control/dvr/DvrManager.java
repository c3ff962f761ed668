package com.car.control.dvr;

import com.car.control.CarControlApplication;
import com.car.control.util.NetworkListener;

/**
 * The camera the phone is connected to, and the preview page that shows it.
 */
public class DvrManager implements NetworkListener.ServerListener {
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
}
