package com.miui.miwallpaper.keyguard;

import com.miui.miwallpaper.IMiuiKeyguardWallpaperCallback;

/**
 * The keyguard's binder to the wallpaper app, returned by MiuiKeyguardWallpaperRemoteService.
 */
interface IMiuiKeyguardWallpaperService {
    void bindSystemUIProxy(IMiuiKeyguardWallpaperCallback callback);
    void showWallpaperScreenOnAnim(boolean isScreenOn);
    void updateKeyguardWallpaperState(boolean active);
    void updateKeyguardWallpaperRatio(float maxRatio, long startTime);
    void showWallpaperUnlockAnim();
}
