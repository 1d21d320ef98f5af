package com.miui.miwallpaper.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES30;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A GL program built from a vertex and a fragment shader read from raw resources. Its attribute
 * and uniform handles are looked up by name.
 */
public class ImageGLProgram {
    private static final String TAG = "ImageGLProgram";

    public final Context mContext;
    /**
     * 0 until useGLProgram links a program, or when compiling or linking failed.
     */
    protected int mProgramHandle;

    public ImageGLProgram(Context context) {
        mContext = context;
    }

    private String getShaderResource(int shaderId) {
        final Resources res = mContext.getResources();
        final StringBuilder code = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(res.openRawResource(shaderId)))) {
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                code.append(nextLine).append("\n");
            }
        } catch (IOException | Resources.NotFoundException ex) {
            Log.w(TAG, "Can not read the shader source " + shaderId, ex);
            return "";
        }
        return code.toString();
    }

    private int getShaderHandle(int type, String src) {
        final int shader = GLES30.glCreateShader(type);
        if (shader == 0) {
            Log.w(TAG, "Create shader failed, type=" + type);
            return 0;
        }
        GLES30.glShaderSource(shader, src);
        GLES30.glCompileShader(shader);
        final int[] status = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.w(TAG, "Compile shader failed, type=" + type + ": " + GLES30.glGetShaderInfoLog(shader));
            GLES30.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private int getProgramHandle(int vertexResId, int fragmentResId) {
        final int vertexHandle = getShaderHandle(GLES30.GL_VERTEX_SHADER, getShaderResource(vertexResId));
        final int fragmentHandle = getShaderHandle(GLES30.GL_FRAGMENT_SHADER, getShaderResource(fragmentResId));
        if (vertexHandle == 0 || fragmentHandle == 0) {
            GLES30.glDeleteShader(vertexHandle);
            GLES30.glDeleteShader(fragmentHandle);
            return 0;
        }
        final int program = GLES30.glCreateProgram();
        if (program == 0) {
            Log.w(TAG, "Can not create OpenGL ES program");
            GLES30.glDeleteShader(vertexHandle);
            GLES30.glDeleteShader(fragmentHandle);
            return 0;
        }
        GLES30.glAttachShader(program, vertexHandle);
        GLES30.glAttachShader(program, fragmentHandle);
        GLES30.glLinkProgram(program);
        // The linked program keeps the code; the shader objects are no longer needed.
        GLES30.glDeleteShader(vertexHandle);
        GLES30.glDeleteShader(fragmentHandle);
        final int[] status = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.w(TAG, "Link program failed: " + GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Builds the program from the two raw shader resources and makes it current. Returns false
     * when a shader does not compile or the program does not link.
     */
    public boolean useGLProgram(int vertexResId, int fragmentResId) {
        mProgramHandle = getProgramHandle(vertexResId, fragmentResId);
        GLES30.glUseProgram(mProgramHandle);
        return mProgramHandle != 0;
    }

    public int getAttributeHandle(String name) {
        return GLES30.glGetAttribLocation(mProgramHandle, name);
    }

    public int getUniformHandle(String name) {
        return GLES30.glGetUniformLocation(mProgramHandle, name);
    }
}
