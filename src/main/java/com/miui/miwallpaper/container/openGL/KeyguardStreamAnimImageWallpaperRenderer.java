/*
 * Supplies the keyguard bitmap to the parent animated-image renderer but overrides the
 * surface-created and surface-changed callbacks with empty bodies that never call super, so the
 * parent's handling of those events does not run.
 */
package com.miui.miwallpaper.container.openGL;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;

public class KeyguardStreamAnimImageWallpaperRenderer extends AnimImageWallpaperRenderer {
    public KeyguardStreamAnimImageWallpaperRenderer(Context context) {
        super(context);
    }

    @Override
    public void onSurfaceChanged(int w, int h) {
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    protected Bitmap getBitmap() {
        return WallpaperServiceController.getInstance().getKeyguardBitmap();
    }
}
