package com.miui.miwallpaper;

import android.widget.RemoteViews;

/**
 * The system UI's side, handed over through bindSystemUIProxy: shows the magazine's remote views
 * on the lock screen.
 */
oneway interface IMiuiKeyguardWallpaperCallback {
    void onRemoteViewChange(in RemoteViews remoteView, in RemoteViews expanded);
}
