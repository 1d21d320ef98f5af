/*
 * Renders the lock-screen wallpaper through the parent animated-image renderer, using the keyguard
 * bitmap. The surface is set to exactly the size passed to onSurfaceChanged, with no widening for
 * scrolling, and reportSurfaceSize returns that stored size. getAnimatorProgram keeps or rebuilds
 * the effect animator that onSurfaceChanged and the status queries use.
 */
package com.miui.miwallpaper.container.openGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Size;

import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.SystemSettingUtils;

public class KeyguardAnimImageWallpaperRenderer extends AnimImageWallpaperRenderer {
    private Context context;

    public KeyguardAnimImageWallpaperRenderer(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Records the size before the parent call; reportSurfaceSize later returns this same rect.
        mSurfaceSize.set(0, 0, width, height);
        super.onSurfaceChanged(mSurfaceSize.width(), mSurfaceSize.height());
        mAnimator.onSurfaceChanged(width, height);
    }

    @Override
    public Size reportSurfaceSize() {
        return new Size(mSurfaceSize.width(), mSurfaceSize.height());
    }

    @Override
    protected Bitmap getBitmap() {
        return WallpaperServiceController.getInstance().getKeyguardBitmap();
    }

    @Override
    public AnimatorProgram getAnimatorProgram(Context context) {
        // Uses screen type 2 with the same keep-or-rebuild rule as the desktop renderer: the
        // animator is reused only when its effect type is not 5 and its shader id, effect type and
        // blur setting all match; otherwise its texture is released and glass animation reset
        // before a new one is made.
        int screenType = 2;
        int effectType = SystemSettingUtils.getWallpaperEffectType(screenType);
        int shaderId = MiuiWallpaperManagerService.getInstance().getShaderId(screenType);
        Log.d(TAG, "effectType: " + effectType + " mProgram=" + mAnimator + " this=" + this);
        WallpaperServiceController controller = WallpaperServiceController.getInstance();
        if (mAnimator != null) {
            int oldEffectType = mAnimator.getEffectType();
            int glassId = mAnimator.getGlassId();
            android.util.Log.d(TAG, "getAnimatorProgram: getEffectType=" + oldEffectType + "getGlassId: " + glassId + " shaderId: " + shaderId);
            if (oldEffectType != 5 && glassId == shaderId && oldEffectType == effectType && mAnimator.getIsTurnOnBlur() == controller.isEnableBlurWithGlass(screenType)) {
                Log.d(TAG, "mKeyguardAnimator not changed");
                return mAnimator;
            } else {
                mAnimator.disposeTexture();
                mAnimator.resetGlassAnim();
            }
        }

        AnimatorProgram lockScreenGlassAnimator = controller.getAnimatorProgramByEffectId(screenType, effectType, shaderId, context, getBitmap(), null);
        lockScreenGlassAnimator.setIsTurnOnBlur(WallpaperServiceController.getInstance().isEnableBlurWithGlass(screenType));
        lockScreenGlassAnimator.setCallBack(mCallback);
        // A new program starts in its light-screen end state while the keyguard is locked, else in
        // its hidden end state.
        if (controller.isKeyguardLocked()) {
            lockScreenGlassAnimator.setLightScreenEndState();
        } else {
            lockScreenGlassAnimator.setHideEndState();
        }

        return lockScreenGlassAnimator;
    }

    /**
     * Both status queries return false while no animator exists.
     */
    public boolean isHideAnimatorStatus() {
        return mAnimator != null && mAnimator.isHideAnimatorStatus();
    }

    public boolean isShowAnimatorStatus() {
        return mAnimator != null && mAnimator.isShowAnimatorStatus();
    }
}
