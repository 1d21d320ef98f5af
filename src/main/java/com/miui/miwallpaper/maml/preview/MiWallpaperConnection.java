/*
 * Implements the wallpaper connection binder stub with callbacks that do nothing, so a preview can
 * attach an engine without handling any events. The overloads taking a type or which argument drop
 * it and delegate to the single-argument public methods, which a subclass can override.
 * setWallpaper returns null, so no file descriptor is handed back.
 */
package com.miui.miwallpaper.maml.preview;

import android.app.WallpaperColors;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;

public class MiWallpaperConnection extends IWallpaperConnection.Stub {
    public void attachEngine(IWallpaperEngine engine) throws RemoteException {
    }

    @Override
    public void attachEngine(IWallpaperEngine engine, int type) throws RemoteException {
        attachEngine(engine);
    }

    public void onWallpaperColorsChanged(WallpaperColors colors) throws RemoteException {
    }

    @Override
    public void onWallpaperColorsChanged(WallpaperColors colors, int which) throws RemoteException {
        onWallpaperColorsChanged(colors);
    }

    @Override
    public void engineShown(IWallpaperEngine engine) throws RemoteException {
    }

    @Override
    public ParcelFileDescriptor setWallpaper(String extra) throws RemoteException {
        return null;
    }

    @Override
    public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int which) throws RemoteException {
    }
}
