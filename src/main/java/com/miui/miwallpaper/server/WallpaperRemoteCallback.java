/*
 * Keeps one registered client's process id, wallpaper slot (which), package name and callback
 * binder together. The values are fixed when the object is built.
 */
package com.miui.miwallpaper.server;

import com.miui.miwallpaper.IMiuiWallpaperManagerCallback;

public class WallpaperRemoteCallback {
    private final int which;
    private final int pid;
    private final String packageName;
    private final IMiuiWallpaperManagerCallback callback;

    /**
     * The parameter order is pid and then which, the reverse of the field order.
     */
    public WallpaperRemoteCallback(int pid, int which, String packageName,
            IMiuiWallpaperManagerCallback callback) {
        this.which = which;
        this.pid = pid;
        this.packageName = packageName;
        this.callback = callback;
    }

    public int getWhich() {
        return which;
    }

    public IMiuiWallpaperManagerCallback getCallback() {
        return callback;
    }
    
    public int getPid() {
        return pid;
    }

    public String getPackageName() {
        return packageName;
    }
    
    @Override
    public String toString() {
        return "WallpaperRemoteCallback{" +
                "which=" + which +
                ", pid=" + pid +
                ", packageName=" + packageName +
                ", callback=" + callback +
                '}';
    }
}
