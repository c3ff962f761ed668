/*
 * Draws one textured quad per frame: either a video frame whose Y, U and V planes the
 * RendererCallback uploads into three textures (media type 0), or a bitmap passed to setBitmap and
 * uploaded on the GL thread during the next draw. onSurfaceCreated builds the shader program and
 * the YUV textures, and onDrawFrame skips drawing until a program and a frame or texture exist.
 * The gesture methods change the zoom and pan fields. On every draw, updateMatrix combines them
 * with the fit or stretch scale into the matrix the vertex shader uses.
 */
package com.media.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.media.tool.render.GlRenderer;
import com.media.tool.render.RendererCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws video frames (media type 0, YUV planes from the host) or a bitmap (any other type) flat
 * on the surface, fitted (mode 0) or stretched (mode 1), with pinch zoom and panning.
 */
public class TextureRenderer implements GlRenderer {
    private static final String TAG = "TextureRenderer";
    /**
     * Upper bound that onScale clamps zoom to; the lower bound is 1, which shows the whole image.
     */
    private static final float MAX_ZOOM = 4f;

    private static final String VERTEX = "uniform mat4 uMVPMatrix;"
            + "attribute vec4 aPosition;"
            + "attribute vec2 aTextureCoord;"
            + "varying mediump vec2 vTextureCoord;"
            + "void main() { gl_Position = uMVPMatrix * aPosition; vTextureCoord = aTextureCoord; }";
    /**
     * U and V are centred by subtracting 0.5 and Y is used as sampled, so every plane is read as
     * full range; each output channel is clamped to 0..1.
     */
    private static final String FRAGMENT_YUV = "varying mediump vec2 vTextureCoord;"
            + "uniform sampler2D SamplerY; uniform sampler2D SamplerU; uniform sampler2D SamplerV;"
            + "void main() {"
            + "highp float y = texture2D(SamplerY, vTextureCoord).r;"
            + "highp float u = texture2D(SamplerU, vTextureCoord).r - 0.5;"
            + "highp float v = texture2D(SamplerV, vTextureCoord).r - 0.5;"
            + "gl_FragColor = vec4(clamp(y + 1.402 * v, 0.0, 1.0),"
            + " clamp(y - 0.344 * u - 0.714 * v, 0.0, 1.0), clamp(y + 1.772 * u, 0.0, 1.0), 1.0);"
            + "}";
    private static final String FRAGMENT_RGB = "precision mediump float;"
            + "varying mediump vec2 vTextureCoord;"
            + "uniform sampler2D sTexture;"
            + "void main() { gl_FragColor = texture2D(sTexture, vTextureCoord); }";

    private final int mediaType;
    private RendererCallback listener;
    private GlProgram program;
    private int positionLoc, texCoordLoc, mvpLoc;
    /**
     * -1 marks a texture not created yet; release deletes only ids other than -1 and then sets all
     * four back to -1.
     */
    private int texY = -1, texU = -1, texV = -1, rgbTexture = -1;
    /**
     * Held until the next onDrawFrame, because the upload needs the GL thread's context; setBitmap
     * only stores it.
     */
    private Bitmap pendingBitmap;
    private final FloatBuffer quad;
    private final float[] mvpMatrix = new float[16];

    private int surfaceWidth, surfaceHeight, imageWidth, imageHeight;
    private int scaleMode = GLMediaPlayer.SCALE_MODE_BEST_FIT;
    private float zoom = 1f, panX, panY;
    /**
     * Set by enableInitialZoom; from then on every setBitmap starts the new image at 2x and
     * centred.
     */
    private boolean initialZoom;

    public TextureRenderer(Context context, int mediaType) {
        this.mediaType = mediaType;
        // x, y, u, v of a triangle strip covering the view; the image's top row at the top.
        float[] vertices = { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 };
        // Direct memory in native byte order, because glVertexAttribPointer reads it outside the
        // Java heap; the 16 floats take 64 bytes.
        quad = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(vertices).position(0);
    }

    @Override
    public void onSurfaceCreated(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // Type 0 pairs the vertex shader with the YUV fragment shader, and any other type pairs it
        // with the single-texture one.
        program = new GlProgram(VERTEX, mediaType == 0 ? FRAGMENT_YUV : FRAGMENT_RGB);
        positionLoc = program.attribLocation("aPosition");
        texCoordLoc = program.attribLocation("aTextureCoord");
        mvpLoc = program.uniformLocation("uMVPMatrix");
        if (mediaType == 0) {
            texY = GlUtil.createTexture(GLES20.GL_TEXTURE0);
            texU = GlUtil.createTexture(GLES20.GL_TEXTURE1);
            texV = GlUtil.createTexture(GLES20.GL_TEXTURE2);
        }
        // Black shows wherever the fitted or panned quad leaves the surface uncovered.
        GLES20.glClearColor(0, 0, 0, 1);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame() {
        // Cleared before any early return, so a frame with nothing to draw comes out black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (program == null) {
            return;
        }
        GLES20.glUseProgram(program.getProgramId());
        if (mediaType == 0) {
            // A result of 0 means no planes are ready, and that frame stays black.
            if (listener == null || listener.prepareYuvFrame(texY, texU, texV) == 0) {
                return;
            }
            // The samplers point at units 0, 1 and 2, the units passed when texY, texU and texV
            // were created.
            GLES20.glUniform1i(program.uniformLocation("SamplerY"), 0);
            GLES20.glUniform1i(program.uniformLocation("SamplerU"), 1);
            GLES20.glUniform1i(program.uniformLocation("SamplerV"), 2);
        } else {
            if (pendingBitmap != null) {
                // Created on the first bitmap, and created again after release has reset it to -1.
                if (rgbTexture == -1) {
                    rgbTexture = GlUtil.createTexture(GLES20.GL_TEXTURE0);
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pendingBitmap, 0);
                // The bitmap's own size drives the fit scale in updateMatrix.
                setImageSize(pendingBitmap.getWidth(), pendingBitmap.getHeight());
                pendingBitmap = null;
            }
            // No bitmap has been uploaded yet, so there is nothing to draw.
            if (rgbTexture == -1) {
                return;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture);
            GLES20.glUniform1i(program.uniformLocation("sTexture"), 0);
        }
        // Recomputed on every draw, so changes made by gesture and mode calls take effect on the
        // next frame.
        updateMatrix();
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);
        quad.position(0);
        // Stride 16 is one vertex of four 4-byte floats; the pointer starts at the buffer's
        // position, so position 0 gives x, y and position 2 gives u, v.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLoc);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("TextureRenderer.onDrawFrame");
    }

    /** Fit keeps the image's aspect inside the surface; full screen stretches it. */
    private void updateMatrix() {
        float sx = 1, sy = 1;
        // Example: a 1920x1080 image (aspect 1.778) on a 1080x1920 surface (aspect 0.5625) is
        // relatively wider, so sy = 0.5625 / 1.778 ≈ 0.316 and the quad fills the width and about
        // a third of the height. In full-screen mode, or before any size is known, both scales
        // stay 1.
        if (scaleMode == GLMediaPlayer.SCALE_MODE_BEST_FIT && imageWidth > 0 && imageHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
            float imageAspect = (float) imageWidth / imageHeight;
            float surfaceAspect = (float) surfaceWidth / surfaceHeight;
            if (imageAspect > surfaceAspect) {
                sy = surfaceAspect / imageAspect;
            } else {
                sx = imageAspect / surfaceAspect;
            }
        }
        Matrix.setIdentityM(mvpMatrix, 0);
        // Because the translation is applied after the scale, pan is in clip-space units and is
        // not multiplied by zoom.
        Matrix.translateM(mvpMatrix, 0, panX, panY, 0);
        Matrix.scaleM(mvpMatrix, 0, sx * zoom, sy * zoom, 1);
    }

    @Override
    public void release() {
        int[] textures = { texY, texU, texV, rgbTexture };
        for (int texture : textures) {
            if (texture != -1) {
                GLES20.glDeleteTextures(1, new int[] { texture }, 0);
            }
        }
        texY = texU = texV = rgbTexture = -1;
        if (program != null) {
            program.release();
            program = null;
        }
    }

    @Override
    public void onDestroy() {
        // Drops a bitmap that was never uploaded.
        pendingBitmap = null;
    }

    @Override
    public void setListener(RendererCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        pendingBitmap = bitmap;
        if (initialZoom) {
            zoom = 2f;
            panX = panY = 0;
        }
    }

    @Override
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    @Override
    public void enableInitialZoom() {
        initialZoom = true;
        zoom = 2f;
    }

    @Override
    public void onModeChanged(int mode) {
        scaleMode = mode;
    }

    /** A double tap zooms in to 2x, or back to the whole image. */
    @Override
    public void onTap(PointF tapPoint) {
        // Any zoom above 1 goes back to 1, and a zoom of 1 goes to 2; pan is re-centred in both
        // cases.
        zoom = zoom > 1f ? 1f : 2f;
        panX = panY = 0;
    }

    @Override
    public void onScroll(float dx, float dy) {
        // Panning applies only while zoomed in, and waits until the surface has a size, since the
        // lines below divide by it.
        if (zoom <= 1f || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        // Pan is kept within ±(zoom - 1), for example ±1 at 2x and ±3 at the maximum of 4x.
        float limit = zoom - 1f;
        // The surface spans 2 clip units, so a move of dx pixels shifts pan by 2 * dx /
        // surfaceWidth: 54 px on a 1080-wide surface is 0.1. The y term has the opposite sign
        // because clip-space y points up while screen y points down.
        panX = Math.max(-limit, Math.min(limit, panX - 2 * dx / surfaceWidth));
        panY = Math.max(-limit, Math.min(limit, panY + 2 * dy / surfaceHeight));
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
    }

    @Override
    public void onScale(float scaleFactor, PointF touchPoint) {
        // Example: zoom 3 times factor 1.5 gives 4.5, clamped to 4; any product at or below 1
        // becomes 1, and the image is then re-centred.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * scaleFactor));
        if (zoom == 1f) {
            panX = panY = 0;
        }
        Log.d(TAG, "onScale " + scaleFactor + " -> " + zoom);
    }

    @Override
    public void onRotate(int type, float rotRad, float tiltX, float tiltY) {
    }
}
