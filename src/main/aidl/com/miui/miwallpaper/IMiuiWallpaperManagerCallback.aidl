package com.miui.miwallpaper;

import android.app.WallpaperColors;

/**
 * A listener registered through IMiuiWallpaperManagerService: told of each wallpaper change of the
 * whiches it asked for.
 */
oneway interface IMiuiWallpaperManagerCallback {
    void onWallpaperChanged(in WallpaperColors colors, String serverType, int which);
    void onDrawFrameEnd();
    void onPartColorComputeComplete(in Map colorScheme, in Map partIsDeep, int which);
    void onWallpaperFirstFrameRendered(int which);
}
