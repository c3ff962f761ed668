/*
 * Keeps three matrices in play for the current photo and combines them in updateMatrix. baseMatrix
 * fits the photo to the view, suppMatrix holds zoom and pan, and slideX is a horizontal drag
 * offset. While a swipe is under way, onDraw also paints the previous or next photo, fitted the
 * same way, just beside the current one. A release past a quarter of the width reports a move to
 * the listener, which is expected to load the new photos. Zoom is animated on the main thread, and
 * keepInside holds the zoomed photo against the view's edges.
 */
package com.car.control.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows one photo fitted to the view, with its neighbours beside it: a horizontal swipe drags the
 * photos along and, past a quarter of the width, moves to the previous or next one. Zoomed in, a
 * drag pans the photo instead.
 */
public class ImageViewTouchBase extends ImageView {

    public interface BitmapMoveListener {
        void onMovePrevious(ImageViewTouchBase imageView);

        void onMoveNext(ImageViewTouchBase imageView);
    }

    /**
     * Fit-to-view transform for the current bitmap, recomputed on each update from the bitmap and
     * the view size.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * User zoom and pan. It is an identity matrix when the photo is shown fitted.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final Matrix sideMatrix = new Matrix();
    /**
     * Scratch array that getScale reads suppMatrix into. It is shared, so getScale must stay on
     * the UI thread.
     */
    private final float[] values = new float[9];
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Bitmap bitmap;
    private Bitmap prevBitmap;
    private Bitmap nextBitmap;
    private BitmapMoveListener moveListener;
    /**
     * Horizontal drag offset in view pixels, kept between -width and +width. It is nonzero only
     * during an unzoomed swipe.
     */
    private float slideX = 0;
    private float lastX, lastY;

    public ImageViewTouchBase(Context context) {
        super(context);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        // The constructors leave the scale type alone, and ImageView uses the image matrix only
        // with MATRIX. init must therefore run before the matrices here have any effect.
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnBitmapMoveListener(BitmapMoveListener listener) {
        moveListener = listener;
    }

    /** Shows bitmap fitted to the view; reset also drops the zoom and pan. */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean reset) {
        this.bitmap = bitmap;
        if (reset) {
            suppMatrix.reset();
        }
        // A new bitmap always cancels a swipe in progress, even when the zoom is kept.
        slideX = 0;
        super.setImageBitmap(bitmap);
        updateMatrix();
    }

    public void setPrevImageBitmap(Bitmap bitmap) {
        prevBitmap = bitmap;
    }

    public void setNextImageBitmap(Bitmap bitmap) {
        nextBitmap = bitmap;
    }

    public float getScale() {
        suppMatrix.getValues(values);
        // Scale changes to suppMatrix are always uniform and otherwise only translate, so its x
        // scale is the zoom factor, with 1 meaning fitted.
        return values[Matrix.MSCALE_X];
    }

    public void zoomIn(float scale, float durationMs) {
        zoomTo(scale, durationMs);
    }

    public void zoomOut(float scale, float durationMs) {
        zoomTo(scale, durationMs);
    }

    /** Zooms about the view's centre to scale (1 = fitted) over durationMs. */
    private void zoomTo(final float scale, final float durationMs) {
        final float from = getScale();
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // t runs from 0 to 1 over the duration. The target scale moves linearly from the
                // start scale toward the requested one.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                float target = from + (scale - from) * t;
                // postScale multiplies, so the step is the ratio needed to reach the target from
                // the current scale. For example, going from 1.5 to a target of 2 needs a step of
                // 2 / 1.5 ≈ 1.33.
                float step = target / getScale();
                suppMatrix.postScale(step, step, getWidth() / 2f, getHeight() / 2f);
                if (t < 1f) {
                    // The next frame is scheduled after about 16 ms until the duration has passed.
                    handler.postDelayed(this, 16);
                } else if (scale <= 1f) {
                    // Ending at or below 1 clears any leftover pan as well, so the photo returns
                    // exactly to fitted.
                    suppMatrix.reset();
                }
                keepInside();
                updateMatrix();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getX() - lastX;
            float dy = event.getY() - lastY;
            lastX = event.getX();
            lastY = event.getY();
            // Zoomed in, a drag pans the photo. At the fitted size it only moves the swipe offset.
            if (getScale() > 1f) {
                suppMatrix.postTranslate(dx, dy);
                keepInside();
            } else {
                // Clamping stops a neighbour being dragged past fully into view. For example, with
                // width 1080 and slideX at 1000, a move of 200 gives 1080.
                slideX = Math.max(-getWidth(), Math.min(getWidth(), slideX + dx));
            }
            updateMatrix();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            float moved = slideX;
            // The photo springs back to its place on every release before the listener is told, so
            // the listener starts from an unslid view.
            slideX = 0;
            updateMatrix();
            if (moveListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The threshold is a quarter of the width, 270 px for a 1080 px view. A drag right
                // reveals the previous photo, and a move is reported only when that neighbour was
                // set. A cancel never moves.
                if (moved > getWidth() / 4f && prevBitmap != null) {
                    moveListener.onMovePrevious(this);
                } else if (moved < -getWidth() / 4f && nextBitmap != null) {
                    moveListener.onMoveNext(this);
                }
            }
            break;
        }
        // Always claims the event, so the view receives the whole gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so nothing is drawn until a live bitmap is set.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        super.onDraw(canvas);
        if (slideX > 0) {
            // A drag to the right shows the previous photo ending where the current one starts.
            // For example, with width 1000 and slideX 300, it is drawn shifted to -700.
            drawSide(canvas, prevBitmap, slideX - getWidth());
        } else if (slideX < 0) {
            drawSide(canvas, nextBitmap, slideX + getWidth());
        }
    }

    private void drawSide(Canvas canvas, Bitmap side, float offset) {
        if (side == null || side.isRecycled()) {
            return;
        }
        fitMatrix(side, sideMatrix);
        sideMatrix.postTranslate(offset, 0);
        canvas.drawBitmap(side, sideMatrix, null);
    }

    private void fitMatrix(Bitmap b, Matrix m) {
        m.reset();
        int w = getWidth();
        int h = getHeight();
        // With no bitmap or no size yet, the matrix is left as identity. onSizeChanged recomputes
        // it once the view has been laid out.
        if (b == null || w == 0 || h == 0) {
            return;
        }
        // The smaller ratio keeps the whole photo visible, and the leftover space is split evenly.
        // For example, a 4000x3000 photo in a 1080x1920 view scales by 0.27 to 1080x810, offset
        // 555 px down.
        float scale = Math.min(w * 1f / b.getWidth(), h * 1f / b.getHeight());
        m.setScale(scale, scale);
        m.postTranslate((w - b.getWidth() * scale) / 2f, (h - b.getHeight() * scale) / 2f);
    }

    /** Keeps a zoomed photo covering the view where it is larger than the view, centred where not. */
    private void keepInside() {
        if (bitmap == null) {
            return;
        }
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);
        float dx = 0, dy = 0;
        // Where the photo is no wider than the view it is centred. For example, in a 1000 px view,
        // a photo 800 px wide at left 50 moves by 50 to left 100. A wider photo is only pulled
        // back so that no gap shows at either edge.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    private void updateMatrix() {
        fitMatrix(bitmap, baseMatrix);
        // The order matters: fit, then zoom and pan, then the swipe offset in plain view pixels,
        // so a swipe moves the photo the same distance at any zoom.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        displayMatrix.postTranslate(slideX, 0);
        setImageMatrix(displayMatrix);
        invalidate();
    }
}
