/*
 * Watches one wallpaper directory and reports each .jpg that has been fully written or moved in to
 * MiuiWallpaperManagerService, giving the wallpaper slot taken from the file name and the type
 * taken from the directory path.
 */
package com.miui.miwallpaper.server;

import android.content.Context;
import android.os.FileObserver;

import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;

import miuix.util.Log;

public class MiuiWallpaperFileObserver extends FileObserver {
    private static final String TAG = "MiuiWallpaper-FileObserver";
    private final String mRootPath;
    private final Context mContext;
    private final Object mLock = new Object();
    private final MiuiWallpaperManagerService mMiuiWallpaperManagerService;

    public MiuiWallpaperFileObserver(Context context, String watchPath,
            MiuiWallpaperManagerService service) {
        // Deletions are subscribed to as well, but onEvent only forwards close-write and moved-to
        // events.
        super(watchPath, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO
                | FileObserver.DELETE | FileObserver.DELETE_SELF);
        mRootPath = watchPath;
        mContext = context;
        mMiuiWallpaperManagerService = service;
    }

    @Override
    public void onEvent(int event, String path) {
        // Events without a name, and files not ending in .jpg, are ignored before any locking.
        if (path == null || !path.endsWith(".jpg")) {
            return;
        }
        boolean isFileChanged = false;
        // A DELETE or DELETE_SELF event leaves isFileChanged false, so it passes the lock and does
        // nothing.
        switch (event) {
            case FileObserver.CLOSE_WRITE:
            case FileObserver.MOVED_TO:
                isFileChanged = true;
                break;
        }

        synchronized (mLock) {
            if (isFileChanged) {
                // The name is appended directly to the root path, so watchPath needs a trailing
                // separator for fullPath to be a valid file path.
                String fullPath = mRootPath + path;
                int which = MiuiWallpaperPathUtils.getWhichFromPathName(path);
                String type = MiuiWallpaperPathUtils.getTypeFromPath(mRootPath);
                Log.getFullLogger(mContext).info(TAG,
                        "receiver onEvent written type = " + type + ", which = " + which + " path: " + fullPath);
                mMiuiWallpaperManagerService.onWallpaperFileChangedOnHandler(which, type, fullPath);
            }
        }
    }
}
