/*
 * Contract for an animated GL program: unlock and keyguard wallpaper show/hide notifications,
 * teardown through finish, and a state dump.
 */
package com.miui.miwallpaper.opengl;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface IAnimGLProgram {
    void onUserUnlock();

    void hideKeyguardWallpaper();

    void showKeyguardWallpaper(boolean wallpaperContains, int orientation);

    void finish();

    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
