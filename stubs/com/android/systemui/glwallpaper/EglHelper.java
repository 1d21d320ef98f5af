/*
 * Stand-in for SystemUI's EGL helper of the image wallpaper (platform code, not served): an
 * EGL14 display, an OpenGL ES 3 context and a window surface on the wallpaper's SurfaceHolder,
 * after the AOSP class, plus setFromWhich, which tags its log with the wallpaper flag.
 */
package com.android.systemui.glwallpaper;

import static android.opengl.EGL14.EGL_ALPHA_SIZE;
import static android.opengl.EGL14.EGL_BLUE_SIZE;
import static android.opengl.EGL14.EGL_CONFIG_CAVEAT;
import static android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION;
import static android.opengl.EGL14.EGL_DEFAULT_DISPLAY;
import static android.opengl.EGL14.EGL_DEPTH_SIZE;
import static android.opengl.EGL14.EGL_EXTENSIONS;
import static android.opengl.EGL14.EGL_GREEN_SIZE;
import static android.opengl.EGL14.EGL_NONE;
import static android.opengl.EGL14.EGL_NO_CONTEXT;
import static android.opengl.EGL14.EGL_NO_DISPLAY;
import static android.opengl.EGL14.EGL_NO_SURFACE;
import static android.opengl.EGL14.EGL_RED_SIZE;
import static android.opengl.EGL14.EGL_RENDERABLE_TYPE;
import static android.opengl.EGL14.EGL_STENCIL_SIZE;
import static android.opengl.EGL14.EGL_SUCCESS;
import static android.opengl.EGL14.eglChooseConfig;
import static android.opengl.EGL14.eglCreateContext;
import static android.opengl.EGL14.eglCreateWindowSurface;
import static android.opengl.EGL14.eglDestroyContext;
import static android.opengl.EGL14.eglDestroySurface;
import static android.opengl.EGL14.eglGetDisplay;
import static android.opengl.EGL14.eglGetError;
import static android.opengl.EGL14.eglInitialize;
import static android.opengl.EGL14.eglMakeCurrent;
import static android.opengl.EGL14.eglQueryString;
import static android.opengl.EGL14.eglSwapBuffers;
import static android.opengl.EGL14.eglTerminate;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sets up and tears down EGL for one wallpaper surface. The constructor connects the default
 * display and caches its extension list. init then initializes the display and builds the config,
 * context and window surface in that order, returning false with a log line at the first step that
 * fails, and it reconnects a display that finish has terminated. The extension list decides
 * whether a Display-P3 surface is requested. The surface and context can be destroyed and rebuilt
 * while the display stays connected. finish releases all three and clears the ready flag that dump
 * reports.
 */
public class EglHelper {
    private static final String TAG = "EglHelper";
    private static final int OPENGLES_VERSION = 3;
    private static final int EGL_GL_COLORSPACE_KHR = 0x309D;
    private static final int EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT = 0x3490;
    private static final String KHR_GL_COLOR_SPACE = "EGL_KHR_gl_colorspace";
    private static final String EXT_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH =
            "EGL_EXT_gl_colorspace_display_p3_passthrough";

    private EGLDisplay mEglDisplay;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private final int[] mEglVersion = new int[2];
    private boolean mEglReady;
    private final Set<String> mExts = new HashSet<>();
    private String mTag = TAG;

    public EglHelper() {
        connectDisplay();
    }

    /**
     * Tags the log with the wallpaper's flag (system or lock).
     */
    public void setFromWhich(int which) {
        mTag = TAG + "-" + which;
    }

    private boolean connectDisplay() {
        mExts.clear();
        mEglDisplay = eglGetDisplay(EGL_DEFAULT_DISPLAY);
        if (!hasEglDisplay()) {
            Log.w(mTag, "eglGetDisplay failed: " + GLUtils.getEGLErrorString(eglGetError()));
            return false;
        }
        final String queryString = eglQueryString(mEglDisplay, EGL_EXTENSIONS);
        if (!TextUtils.isEmpty(queryString)) {
            Collections.addAll(mExts, queryString.split(" "));
        }
        return true;
    }

    /**
     * Connects the display, picks an RGBA8888 config and makes a context and a window surface
     * current. wideColorGamut asks for a Display-P3 surface where the display offers one.
     */
    public boolean init(SurfaceHolder surfaceHolder, boolean wideColorGamut) {
        if (!hasEglDisplay() && !connectDisplay()) {
            Log.w(mTag, "Can not connect display, abort!");
            return false;
        }
        if (!eglInitialize(mEglDisplay, mEglVersion, 0, mEglVersion, 1)) {
            Log.w(mTag, "eglInitialize failed: " + GLUtils.getEGLErrorString(eglGetError()));
            return false;
        }
        mEglConfig = chooseEglConfig();
        if (mEglConfig == null) {
            Log.w(mTag, "eglConfig not initialized!");
            return false;
        }
        if (!createEglContext()) {
            Log.w(mTag, "Can't create EGLContext!");
            return false;
        }
        if (!createEglSurface(surfaceHolder, wideColorGamut)) {
            Log.w(mTag, "Can't create EGLSurface!");
            return false;
        }
        mEglReady = true;
        return true;
    }

    private EGLConfig chooseEglConfig() {
        final int[] configsCount = new int[1];
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] configSpec = {
                EGL_RED_SIZE, 8,
                EGL_GREEN_SIZE, 8,
                EGL_BLUE_SIZE, 8,
                EGL_ALPHA_SIZE, 8,
                EGL_DEPTH_SIZE, 0,
                EGL_STENCIL_SIZE, 0,
                EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL_CONFIG_CAVEAT, EGL_NONE,
                EGL_NONE
        };
        if (!eglChooseConfig(mEglDisplay, configSpec, 0, configs, 0, 1, configsCount, 0)) {
            Log.w(mTag, "eglChooseConfig failed: " + GLUtils.getEGLErrorString(eglGetError()));
            return null;
        }
        if (configsCount[0] <= 0) {
            Log.w(mTag, "eglChooseConfig failed, invalid configs count: " + configsCount[0]);
            return null;
        }
        return configs[0];
    }

    /**
     * Makes a window surface on the holder and makes it current with the context.
     */
    public boolean createEglSurface(SurfaceHolder surfaceHolder, boolean wideColorGamut) {
        if (!hasEglDisplay()) {
            Log.w(mTag, "mEglDisplay is null");
            return false;
        }
        int[] attrs = null;
        if (wideColorGamut && mExts.contains(KHR_GL_COLOR_SPACE)
                && mExts.contains(EXT_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH)) {
            attrs = new int[]{EGL_GL_COLORSPACE_KHR, EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT, EGL_NONE};
        }
        try {
            mEglSurface = eglCreateWindowSurface(mEglDisplay, mEglConfig, surfaceHolder, attrs, 0);
        } catch (IllegalArgumentException e) {
            Log.w(mTag, "createEglSurface: " + e);
            mEglSurface = EGL_NO_SURFACE;
        }
        if (!hasEglSurface()) {
            Log.w(mTag, "createWindowSurface failed: " + GLUtils.getEGLErrorString(eglGetError()));
            return false;
        }
        if (!eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            Log.w(mTag, "eglMakeCurrent failed: " + GLUtils.getEGLErrorString(eglGetError()));
            return false;
        }
        return true;
    }

    public void destroyEglSurface() {
        if (hasEglSurface()) {
            eglMakeCurrent(mEglDisplay, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
            eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL_NO_SURFACE;
        }
    }

    public boolean hasEglSurface() {
        return mEglSurface != null && mEglSurface != EGL_NO_SURFACE;
    }

    public boolean createEglContext() {
        final int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, OPENGLES_VERSION, EGL_NONE};
        mEglContext = eglCreateContext(mEglDisplay, mEglConfig, EGL_NO_CONTEXT, attribList, 0);
        if (!hasEglContext()) {
            Log.w(mTag, "eglCreateContext failed: " + GLUtils.getEGLErrorString(eglGetError()));
            return false;
        }
        return true;
    }

    public void destroyEglContext() {
        if (hasEglContext()) {
            eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL_NO_CONTEXT;
        }
    }

    public boolean hasEglContext() {
        return mEglContext != null && mEglContext != EGL_NO_CONTEXT;
    }

    private boolean hasEglDisplay() {
        return mEglDisplay != null && mEglDisplay != EGL_NO_DISPLAY;
    }

    public boolean swapBuffer() {
        final boolean status = eglSwapBuffers(mEglDisplay, mEglSurface);
        final int error = eglGetError();
        if (error != EGL_SUCCESS) {
            Log.w(mTag, "eglSwapBuffers failed: " + GLUtils.getEGLErrorString(error));
        }
        return status;
    }

    /**
     * Releases the surface, the context and the display.
     */
    public void finish() {
        destroyEglSurface();
        destroyEglContext();
        if (hasEglDisplay()) {
            eglTerminate(mEglDisplay);
            mEglDisplay = EGL_NO_DISPLAY;
        }
        mEglReady = false;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter out, String[] args) {
        out.println(prefix + mTag + ": mEglReady=" + mEglReady + ", mEglVersion="
                + mEglVersion[0] + "." + mEglVersion[1] + ", hasContext=" + hasEglContext()
                + ", hasSurface=" + hasEglSurface() + ", mEglConfig=" + mEglConfig);
    }
}
