package com.miui.miwallpaper.keyguard;

import com.miui.miwallpaper.manager.WallpaperServiceController;

/**
 * From Android V the system shows the lock-screen wallpaper service itself, so there is no window of
 * our own to add or hide: the keyguard is connected while that service runs
 * (WallpaperServiceController.setKeyguardConnect).
 */
public class MiuiVKeyguardWallpaperWindowController implements KeyguardWallpaperWindowController {

    @Override
    public boolean isConnected() {
        return !WallpaperServiceController.getInstance().noKeyguard();
    }
}
