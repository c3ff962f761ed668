/*
 * Small GL ES 2.0 helpers for creating textures and draining errors, both needing a current GL
 * context on the calling thread.
 */
package com.media.tool;

import android.opengl.GLES20;
import android.util.Log;

public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Makes a linear, edge-clamped 2D texture on the given unit (GLES20.GL_TEXTURE0 + n) and
     * leaves it bound there.
     */
    public static int createTexture(int textureUnit) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // Selecting the unit first is what leaves the new texture bound on that unit for the
        // caller.
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("createTexture");
        return ids[0];
    }

    public static void checkGlError(String op) {
        int error;
        // glGetError reports one flag per call, so the loop drains every pending error, including
        // ones left by calls made before this operation.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
