/*
 * Builds a GL ES 2.0 program from two shader sources and wraps lookups on it. Compile and link
 * failures are logged, not thrown, so the object exists even when the program is unusable. Every
 * call needs a current GL context on the calling thread.
 */
package com.media.tool;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A linked vertex and fragment shader pair.
 */
public class GlProgram {
    private static final String TAG = "GlProgram";
    private int programId;

    public GlProgram(String vertexSource, String fragmentSource) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertex);
        GLES20.glAttachShader(programId, fragment);
        GLES20.glLinkProgram(programId);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(programId));
        }
        // The program keeps the shaders it was linked from.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
    }

    /**
     * Returns the shader handle even when compilation fails, and a program linked from a failed
     * shader then fails to link as well.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public int getProgramId() {
        return programId;
    }

    public int attribLocation(String name) {
        // GL returns -1 for a name that is not an active attribute of the linked program.
        return GLES20.glGetAttribLocation(programId, name);
    }

    public int uniformLocation(String name) {
        return GLES20.glGetUniformLocation(programId, name);
    }

    /**
     * Setting programId to 0 makes a second release do nothing and leaves getProgramId returning
     * 0.
     */
    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
