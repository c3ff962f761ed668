/*
 * A QR scanner that decodes the camera's preview frames until one holds a QR code, then returns
 * its text as the "result" extra and finishes. The camera opens only once the preview surface
 * exists and the camera permission is granted. Whichever of onResume, surfaceCreated or the
 * permission result comes last is the one that succeeds. Frames come in one at a time through a
 * one-shot preview callback that is set again after each failed decode. The camera is released on
 * pause.
 */
package com.car.control.cloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.car.control.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The QR scanner: decodes the camera's preview frames until one holds a QR code and returns its
 * text as the "result" extra.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CarSvc_MipcaActivityCapture";
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Whether the preview surface exists. It outlives pause and resume, and only surfaceDestroyed
     * resets it.
     */
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scan);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera is not opened here; a grant reaches openCamera through
            // onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = surfaceView.getHolder();
        // A surface kept from before a pause can be used at once; otherwise opening waits for
        // surfaceCreated.
        if (hasSurface) {
            openCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        // Without a surface, the callback added in onResume is removed so that the next onResume
        // does not add it twice. With a surface it stays, so surfaceDestroyed can still reset the
        // flag.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The results are not read; openCamera checks the permission again itself, so a denial
        // leaves the camera closed.
        if (hasSurface) {
            openCamera(surfaceView.getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void openCamera(SurfaceHolder holder) {
        // The null check stops a second open when surfaceCreated and the permission result both
        // arrive.
        if (camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            // This turns only the on-screen preview; the frames passed to decode keep the sensor's
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // One-shot: only the next frame is delivered, so a slow decode never has frames piling
            // up behind it.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Log.w(TAG, "camera not available", e);
            Toast.makeText(this, R.string.notsupported, Toast.LENGTH_SHORT).show();
            // This releases a camera that opened but failed a later step, such as setting the
            // preview display.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so that no frame reaches onPreviewFrame
            // after release.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text == null) {
            // No code in this frame; the callback is set again so that the next frame is tried.
            cam.setOneShotPreviewCallback(this);
            return;
        }
        Log.i(TAG, "decoded " + text);
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }

    /** The text of the QR code in an NV21 frame (its first width*height bytes are luminance), or null. */
    private String decode(byte[] frame, int width, int height) {
        // The crop is the whole frame, from 0,0 at full width and height, and the image is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // A frame with no readable code gives null, and the caller then waits for the next
            // frame.
            return null;
        } finally {
            // The reset runs after every attempt, successful or not, so that the reader carries no
            // state from one frame to the next.
            reader.reset();
        }
    }
}
