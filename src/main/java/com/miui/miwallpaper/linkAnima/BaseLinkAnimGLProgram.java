/*
 * Pairs a keyguard and a desktop AnimatorProgram with their bitmaps, and gives each one its own
 * screen-sized off-screen FBO to render into. onSurfaceCreate creates both animators and binds
 * FBO1 to the keyguard side and FBO2 to the desktop side. onSurfaceChange rebuilds both FBOs at
 * the new size and binds them again. onWallpaperUpdate swaps in new bitmaps and animators, then
 * updates the MVP matrix only for the side now on screen, which it picks from the controller's
 * keyguard-locked state. All shared state is held in public fields that other link classes read
 * and write directly.
 */
package com.miui.miwallpaper.linkAnima;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import effect_engine.utils.FBO;

public class BaseLinkAnimGLProgram {
    public final Context mContext;
    public Rect mScreenRect;
    /**
     * Volatile, so animators swapped in by onWallpaperUpdate on one thread are seen by readers on
     * another thread.
     */
    public volatile AnimatorProgram mKeyguardAnimator;
    public volatile AnimatorProgram mDesktopAnimator;
    public FBO mResultFBO1;
    public FBO mResultFBO2;
    public Bitmap mKeyguardBitmap;
    public Bitmap mDesktopBitmap;
    public volatile boolean mIsNeedRedraw;
    public AnimImageWallpaperRenderer.CallBack mCallBack;
    public WallpaperServiceController mWallpaperServiceController;

    public volatile boolean isFastUnLockLinkAnim = false;
    public volatile boolean isAnimToFSAod;

    /**
     * True only on a high-end device that is not a pad.
     */
    public final boolean IS_HIGH_END_DEVICE = SystemSettingUtils.isHighEndDevice() && !SystemSettingUtils.IS_PAD_DEVICE;
    public final String TAG = getClass().getSimpleName();

    public BaseLinkAnimGLProgram(Context context, AnimatorProgram keyguardAnimator, AnimatorProgram desktopAnimator,
                                 Bitmap keyguardBitmap, Bitmap desktopBitmap) {
        mContext = context;
        mScreenRect = ScreenUtils.getScreenRect(context);
        mKeyguardAnimator = keyguardAnimator;
        mDesktopAnimator = desktopAnimator;
        mKeyguardBitmap = keyguardBitmap;
        mDesktopBitmap = desktopBitmap;
        mWallpaperServiceController = WallpaperServiceController.getInstance();
    }


    /**
     * Old FBOs are destroyed before new ones are made, so a repeated surface creation does not
     * keep the earlier buffers alive.
     */
    public void onSurfaceCreate() {
        if (mResultFBO1 != null) {
            mResultFBO1.destroy();
        }
        if (mResultFBO2 != null) {
            mResultFBO2.destroy();
        }
        mResultFBO1 = new FBO(mScreenRect.width(), mScreenRect.height(), false);
        mResultFBO2 = new FBO(mScreenRect.width(), mScreenRect.height(), false);
        if (mKeyguardAnimator != null) {
            mKeyguardAnimator.onSurfaceCreated(mKeyguardBitmap);
            mKeyguardAnimator.setResultFBO(mResultFBO1);
        }

        if (mDesktopAnimator != null) {
            mDesktopAnimator.onSurfaceCreated(mDesktopBitmap);
            mDesktopAnimator.setResultFBO(mResultFBO2);
        }
    }

    public void onSurfaceChange(int width, int height) {
        // Only the FBOs are rebuilt and bound again here, and the animators' onSurfaceCreated is
        // not called. For example, a change from 1080x2400 to 2400x1080 leaves both FBOs at
        // 2400x1080.
        mScreenRect.set(new Rect(0, 0, width, height));
        if (mResultFBO1 != null) {
            mResultFBO1.destroy();
        }
        if (mResultFBO2 != null) {
            mResultFBO2.destroy();
        }
        mResultFBO1 = new FBO(mScreenRect.width(), mScreenRect.height(), false);
        mResultFBO2 = new FBO(mScreenRect.width(), mScreenRect.height(), false);
        if (mKeyguardAnimator != null) {
            mKeyguardAnimator.setResultFBO(mResultFBO1);
        }

        if (mDesktopAnimator != null) {
            mDesktopAnimator.setResultFBO(mResultFBO2);
        }
    }

    public void onDrawFrame() {
    }

    public void disposeTexture() {
    }

    public void onWallpaperUpdate(Bitmap keyguardBitmap, Bitmap desktopBitmap, AnimatorProgram keyguardAnimator, AnimatorProgram desktopAnimator) {
        mKeyguardBitmap = keyguardBitmap;
        mDesktopBitmap = desktopBitmap;
        mKeyguardAnimator = keyguardAnimator;
        mDesktopAnimator = desktopAnimator;
        // Unlike the other methods, this one has no null check, so the animator and bitmap for the
        // visible side must be non-null. The source rect is the full bitmap, for example
        // 0,0,1440,3200.
        if (isKeyguardLock()) {
            mKeyguardAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(),
                    new Rect(0, 0, mKeyguardBitmap.getWidth(), mKeyguardBitmap.getHeight()));
        } else {
            mDesktopAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(),
                    new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));

        }
    }

    public boolean isKeyguardLock() {
        return mWallpaperServiceController.isStreamingIsKeyguardLocked();
    }


    /**
     * Both animators must be non-null here, because neither one is checked.
     */
    public void resetLinkAnimator() {
        mKeyguardAnimator.resetGlassAnim();
        mDesktopAnimator.resetGlassAnim();
    }

    public void resetLinkState() {
    }

    public void setCallBack(AnimImageWallpaperRenderer.CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    /**
     * Each side is set up from its own bitmap, with a TextureConfig built from that animator's
     * glass id.
     */
    public void setUpGLAttUniUITex() {
        if (mKeyguardAnimator != null) {
            mKeyguardAnimator.setup(mKeyguardBitmap, new TextureConfig(mKeyguardAnimator.getGlassId(),
                    true));
        }

        if (mDesktopAnimator != null) {
            mDesktopAnimator.setup(mDesktopBitmap, new TextureConfig(mDesktopAnimator.getGlassId(),
                    true));
        }

    }

    public void resetMixFactor(boolean isUnLockScene) {

    }

    public void useGLProgram() {
        if (mKeyguardAnimator != null) {
            mKeyguardAnimator.useGLProgram();
        }

        if (mDesktopAnimator != null) {
            mDesktopAnimator.useGLProgram();
        }
    }

    public boolean isFolmeLinkAnimIsRuning() {
        // Returns false whenever either side is missing, even if the other side is still
        // animating.
        if (mKeyguardAnimator == null || mDesktopAnimator == null) {
            return false;
        }
        return mKeyguardAnimator.getIsFolmeAnimIsRuning() || mDesktopAnimator.getIsFolmeAnimIsRuning();
    }

    protected void initProgramAnimState() {
    }

    public void resetFastUnlockState() {
    }

    public void onScreenOrientationChanged() {
        // Both animators must exist, or neither one is told about the rotation.
        if (mKeyguardAnimator != null && mDesktopAnimator != null) {
            mKeyguardAnimator.onScreenOrientationChanged();
            mDesktopAnimator.onScreenOrientationChanged();
        }
    }
}
