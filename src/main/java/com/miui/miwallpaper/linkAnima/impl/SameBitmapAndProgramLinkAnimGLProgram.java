/*
 * Renders the desktop/keyguard link animation through one animator program, the desktop one, drawn
 * from the desktop bitmap. The base class holds both animators and both bitmaps. This subclass
 * points mCurrentAnimator at the desktop animator after construction and after each wallpaper
 * update. It sets that animator's end state when the surface is created, then forwards matrix
 * updates, surface changes and frame drawing to it.
 */
package com.miui.miwallpaper.linkAnima.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;

/**
 * 使用同Bitmap、同Program实现Link动画
 */
public class SameBitmapAndProgramLinkAnimGLProgram extends BaseLinkAnimGLProgram {
    /**
     * Every surface and draw call goes to this animator; it is reassigned from mDesktopAnimator
     * whenever the wallpaper changes.
     */
    private AnimatorProgram mCurrentAnimator;

    public SameBitmapAndProgramLinkAnimGLProgram(Context context, AnimatorProgram desktopAnimator, AnimatorProgram keyguardAnimator,
                                                 Bitmap desktopBitmap, Bitmap keyguardBitmap) {
        super(context, desktopAnimator, keyguardAnimator, desktopBitmap, keyguardBitmap);
        mCurrentAnimator = mDesktopAnimator;
    }

    @Override
    public void onWallpaperUpdate(Bitmap desktopBitmap, Bitmap keyguardBitmap, AnimatorProgram desktopAnimator, AnimatorProgram keyguardAnimator) {
        super.onWallpaperUpdate(desktopBitmap, keyguardBitmap, desktopAnimator, keyguardAnimator);
        mCurrentAnimator = mDesktopAnimator;
    }

    @Override
    protected void initProgramAnimState() {
        if (mCurrentAnimator != null) {
            // A locked keyguard takes the light-screen end state and an unlocked one the link-next
            // end state, so the program starts out matching the current lock state.
            if (isKeyguardLock()) {
                mCurrentAnimator.setLightScreenEndState();
            } else {
                mCurrentAnimator.setLinkNextEndState();
            }
        }
    }

    @Override
    public void onSurfaceCreate() {
        super.onSurfaceCreate();
        initProgramAnimState();
        // The source rect spans the whole desktop bitmap, e.g. a 1080x2400 bitmap gives Rect(0, 0,
        // 1080, 2400), which is mapped against the screen width and height.
        mCurrentAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(),
                new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));
    }

    @Override
    public void onSurfaceChange(int width, int height) {
        super.onSurfaceChange(width, height);
        mCurrentAnimator.updateMVPMatrix(width, height, new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));
        mCurrentAnimator.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame() {
        mCurrentAnimator.onDrawFrame();
    }
}
