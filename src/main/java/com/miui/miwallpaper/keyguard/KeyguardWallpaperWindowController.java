/*
 * Window contract for the keyguard wallpaper in which only isConnected must be implemented; every
 * other method defaults to doing nothing.
 */
package com.miui.miwallpaper.keyguard;

public interface KeyguardWallpaperWindowController {

    boolean isConnected();

    default void updateWallpaperType(String wallpaperType) {}

    default void createAndAdd() {}

    default void update() {}

    default void hide() {}

    default void onDestroy() {}

    default void resetWallpaperWindow(int displayId) {}
}
