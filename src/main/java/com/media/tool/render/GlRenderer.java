package com.media.tool.render;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Draws a player's frames on the GL thread and turns gestures and sensor readings into the view.
 */
public interface GlRenderer {

    void onSurfaceCreated(int width, int height);

    void onSurfaceChanged(int width, int height);

    void onDrawFrame();

    /** Frees the GL objects; call on the GL thread. */
    void release();

    void onDestroy();

    void setListener(RendererCallback listener);

    /** The RGB image to show instead of video frames. */
    void setBitmap(Bitmap bitmap);

    /** Size of the video frames or image, in pixels. */
    void setImageSize(int width, int height);

    void onModeChanged(int mode);

    void onTap(PointF tapPoint);

    void onScroll(float dx, float dy);

    /** A fling with the given velocities, in pixels per second. */
    void onFling(float velocityX, float velocityY);

    void onScale(float scaleFactor, PointF touchPoint);

    /** type is GLMediaPlayer.SENSOR_ON, SENSOR_CHANGED or SENSOR_OFF. */
    void onRotate(int type, float rotRad, float tiltX, float tiltY);

    /** Shows the next image zoomed in; a renderer without zoom ignores it. */
    default void enableInitialZoom() {
    }
}
