package com.miui.miwallpaper.opengl.render;

import android.graphics.Rect;

/**
 * What the home screen's image renderer adds to the renderer base: wallpaper and screen-on
 * updates, the mask state of its mini bitmap and the size it wants for its surface.
 */
public interface IDesktopImageWallpaperRender {

    void onWallpaperUpdate(String wallpaperPath, int screenType);

    void onScreenTurningOn(boolean lightReveal);

    void updateMiniBitmap();

    Rect getSurfaceSize(Rect desired);
}
