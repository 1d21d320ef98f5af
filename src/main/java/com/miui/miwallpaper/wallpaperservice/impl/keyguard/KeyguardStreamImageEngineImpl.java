/*
 * Builds a lock-screen image engine whose drawing comes from the stream animation renderer
 * returned by getRendererInstance. Most keyguard hooks are empty: screen on and off, show and hide
 * calls, wallpaper updates and mini-bitmap updates do nothing, and setAlphaCallback discards its
 * argument. The engine turns off wide color gamut and never asks to be shown on creation.
 */
package com.miui.miwallpaper.wallpaperservice.impl.keyguard;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.animation.KeyguardUnlockIAnimationRenderer;
import com.miui.miwallpaper.container.openGL.KeyguardStreamAnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ImageWallpaperRenderer;
import com.miui.miwallpaper.wallpaperservice.impl.ImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.AlphaCallback;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;

public class KeyguardStreamImageEngineImpl extends ImageEngineImpl implements KeyguardEngineService {

    public KeyguardStreamImageEngineImpl(Context context) {
        super(context);
        mIAnimationWallpaperRenderer = new KeyguardUnlockIAnimationRenderer(mContext);
    }

    @Override
    protected boolean needSupportWideColorGamut() {
        return false;
    }

    @Override
    protected void updateMiniBitmap(Bitmap bitmap) {
    }

    @Override
    public void onWallpaperUpdate(String which, int rotation) {
    }

    @Override
    public void onScreenTurningOn() {
    }

    @Override
    public void onScreenTurningOff() {
    }

    @Override
    public void showKeyguardWallpaper() {
    }

    @Override
    public void showKeyguardWallpaper(boolean needAnim, int effectType) {
    }

    @Override
    public void hideKeyguardWallpaper() {
    }

    @Override
    public void hideKeyguardWallpaper(boolean needAnim, int effectType) {
    }

    @Override
    public void setAlphaCallback(AlphaCallback callback) {
    }

    @Override
    public boolean needShowKeyguardWhenCreate() {
        return false;
    }

    @Override
    protected ImageWallpaperRenderer getRendererInstance() {
        return new KeyguardStreamAnimImageWallpaperRenderer(mContext);
    }
}
