/*
 * Declares the lifecycle a GL wallpaper renderer answers to: surface creation and resize,
 * per-frame drawing, surface size reporting, a SurfaceControl, teardown and a diagnostic dump.
 */
package com.miui.miwallpaper.opengl;

import android.util.Size;
import android.view.SurfaceControl;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface GLWallpaperRenderer {

    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void finish();

    Size reportSurfaceSize();

    void setSurfaceControl(SurfaceControl control);

    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    void onDrawFrame();
}
