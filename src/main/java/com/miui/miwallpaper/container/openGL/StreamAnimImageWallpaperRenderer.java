/*
 * Draws a wallpaper whose lock-screen and home-screen images are both rendered by one linked
 * animator, chosen from four animator kinds by whether the two images, effects and blur states
 * match. The constructor builds a keyguard and a desktop sub-renderer and takes a program and a
 * bitmap from each. initStatus records the match flags, and initLinkAnimaGLProgram then builds
 * linkAnimGLProgram; this must happen before surface, draw and most other calls, since many of
 * them use the field without a null check. onWallpaperUpdate rebuilds one side on the worker
 * handler, rechecks the flags, and either rebuilds the linked animator or reinitialises its
 * animation.
 */
package com.miui.miwallpaper.container.openGL;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;
import android.util.Size;

import com.miui.miwallpaper.linkAnima.BaseLinkProgramAnimator;
import com.miui.miwallpaper.linkAnima.impl.MixBitmapAndProgramAnimGLProgram;
import com.miui.miwallpaper.linkAnima.impl.MixBitmapAndProgramAnimator;
import com.miui.miwallpaper.linkAnima.impl.MixBitmapLinkAnim;
import com.miui.miwallpaper.linkAnima.impl.MixBitmapLinkAnimator;
import com.miui.miwallpaper.linkAnima.impl.MixProgramLinkAnim;
import com.miui.miwallpaper.linkAnima.impl.MixProgramLinkAnimator;
import com.miui.miwallpaper.linkAnima.impl.SameBitmapAndProgramLinkAnimGLProgram;
import com.miui.miwallpaper.linkAnima.impl.SameBitmapAndProgramLinkAnimator;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.util.WorkerHandler;
import com.miui.miwallpaper.utils.EffectUtils;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;

public class StreamAnimImageWallpaperRenderer extends AnimImageWallpaperRenderer {

    private final String TAG = getClass().getSimpleName();
    private Handler mWorkerHandler;
    private KeyguardAnimImageWallpaperRenderer keyguardAnimImageWallpaperRenderer;
    private DesktopAnimImageWallpaperRenderer desktopAnimImageWallpaperRenderer;

    private AnimatorProgram desktopProgram;
    private AnimatorProgram keyguardProgram;
    private Bitmap keyguardBitmap;
    private Bitmap desktopBitmap;
    private WallpaperServiceController mWallpaperServiceController;
    private boolean mSameImageWallpaper;
    /**
     * Reassigned on the worker handler thread inside onWallpaperUpdate and read from other
     * threads; volatile makes each new reference visible to them.
     */
    private volatile BaseLinkProgramAnimator linkAnimGLProgram;
    /**
     * These three flags and mSameImageWallpaper are set only by initStatus, and onWallpaperUpdate
     * compares them with fresh controller values.
     */
    private boolean mSameEffectNotBlurState;
    private boolean mWallpaperEffectSame;
    private boolean mSameBlurState;

    public StreamAnimImageWallpaperRenderer(Context context) {
        super(context);
        // The same handler is passed to the desktop sub-renderer, and onWallpaperUpdate posts its
        // rebuild work to it.
        mWorkerHandler = WorkerHandler.getInstance().getHandler(1);
        keyguardAnimImageWallpaperRenderer = new KeyguardAnimImageWallpaperRenderer(context);
        desktopAnimImageWallpaperRenderer = new DesktopAnimImageWallpaperRenderer(context,mWorkerHandler);
        // The programs and bitmaps taken here stay in use until onWallpaperUpdate replaces one
        // side's pair.
        desktopProgram = getDesktopProgram(context);
        keyguardProgram = getKeyguardProgram(context);
        keyguardBitmap = keyguardAnimImageWallpaperRenderer.getBitmap();
        desktopBitmap = desktopAnimImageWallpaperRenderer.getBitmap();
        mWallpaperServiceController = WallpaperServiceController.getInstance();
    }

    /**
     * Picks the animator from the stored flags. When the images match and the blur states match,
     * sameEffectNotBlurState chooses SameBitmapAndProgram (true) or MixProgram (false). Otherwise
     * it chooses MixBitmap (true) or MixBitmapAndProgram (false). For example, the same image with
     * differing blur makes isNeedMixBitmap true and uses the mixed-bitmap branch.
     */
    public void initLinkAnimaGLProgram() {
        if (mSameImageWallpaper && !isNeedMixBitmap()) {
            if (mSameEffectNotBlurState) {
                linkAnimGLProgram = new SameBitmapAndProgramLinkAnimator(new SameBitmapAndProgramLinkAnimGLProgram(mContext, keyguardProgram, desktopProgram, keyguardBitmap, desktopBitmap));
            } else {
                linkAnimGLProgram = new MixProgramLinkAnimator(new MixProgramLinkAnim(mContext, keyguardProgram, desktopProgram, keyguardBitmap, desktopBitmap));
            }
        } else {
            if( !mSameEffectNotBlurState){
                linkAnimGLProgram = new MixBitmapAndProgramAnimator(new MixBitmapAndProgramAnimGLProgram(mContext, keyguardProgram, desktopProgram, keyguardBitmap, desktopBitmap));
            } else {
                linkAnimGLProgram = new MixBitmapLinkAnimator(new MixBitmapLinkAnim(mContext, keyguardProgram, desktopProgram, keyguardBitmap, desktopBitmap));
            }
            
        }
        // Gives the new animator the current callback, so a rebuild keeps drawing through it.
        linkAnimGLProgram.setCallBack(mCallback);
        Log.d(TAG, "initLinkAnimaGLProgram: " + linkAnimGLProgram);
    }

    @Override
    protected Bitmap getBitmap() {
        // Only the desktop bitmap is reported as this renderer's bitmap.
        return desktopBitmap;
    }

    @Override
    public void onSurfaceCreated() {
        // Order matters: select the program, then bind attributes, uniforms and textures, then let
        // the animator finish its own setup.
        linkAnimGLProgram.useGLProgram();
        linkAnimGLProgram.setUpGLAttUniUITex();
        linkAnimGLProgram.onSurfaceCreated();
    }


    @Override
    public void onSurfaceChanged(int width, int height) {
        // Marks a redraw and records the new size before forwarding, so the next frame uses the
        // new dimensions.
        setIsNeedRedraw(true);
        mSurfaceSize.set(new Rect(0, 0, width, height));
        linkAnimGLProgram.onSurfaceChanged(width, height);
    }

    public BaseLinkProgramAnimator getLinkAnimatorProgram(Context context) {
        return linkAnimGLProgram;
    }

    public AnimatorProgram getKeyguardProgram(Context context) {
        return keyguardAnimImageWallpaperRenderer.getAnimatorProgram(context);
    }

    public AnimatorProgram getDesktopProgram(Context context) {
        return desktopAnimImageWallpaperRenderer.getAnimatorProgram(context);
    }

    /**
     * Only stores the flags and logs old and new values; the animator changes only when
     * initLinkAnimaGLProgram runs afterwards.
     */
    public void initStatus(boolean sameImageWallpaper, boolean sameEffectNotBlurState, boolean wallpaperEffectSame, boolean sameBlurState) {
        Log.d(TAG, "initStatus: sameImageWallpaper " + sameImageWallpaper + " mSameImageWallpaper: " + mSameImageWallpaper + " sameEffectNotBlurState: " + sameEffectNotBlurState + " mSameEffectNotBlurState: " + mSameEffectNotBlurState + " wallpaperEffectSame: " + wallpaperEffectSame + " mWallpaperEffectSame: " + mWallpaperEffectSame + " mSameBlurState: " + mSameBlurState + " sameBlurState: " + sameBlurState);
        this.mSameImageWallpaper = sameImageWallpaper;
        this.mSameEffectNotBlurState = sameEffectNotBlurState;
        this.mWallpaperEffectSame = wallpaperEffectSame;
        this.mSameBlurState = sameBlurState;
    }

    @Override
    public void disposeTexture() {
        linkAnimGLProgram.disposeTexture();
    }

    @Override
    public void finish() {
        linkAnimGLProgram.finish();
    }

    public void startLinkAnim() {
        linkAnimGLProgram.startLinkAnim();
    }

    @Override
    public void onDrawFrame() {
        // Clears to opaque black so areas the linked program leaves undrawn show no stale pixels.
        GLES20.glClearColor(0, 0, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        linkAnimGLProgram.onDrawFrame();
    }

    /**
     * Reapplies the stored callback to the current animator without changing it.
     */
    public void setAnimatorBack() {
        linkAnimGLProgram.setCallBack(mCallback);
    }

    @Override
    public void startGlassAnim() {
        linkAnimGLProgram.startGlassAnim();
    }

    /**
     * Glass reset and reveal are no-ops for this renderer.
     */
    @Override
    public void resetGlassAnim() {

    }

    @Override
    public void startRevealAnim(boolean isShrink) {

    }

    @Override
    public void setCallBack(AnimImageWallpaperRenderer.CallBack callback) {
        // Stored first, so that programs and animators created later in onWallpaperUpdate or
        // initLinkAnimaGLProgram get the same callback.
        mCallback = callback;
        linkAnimGLProgram.setCallBack(callback);
        keyguardProgram.setCallBack(callback);
        desktopProgram.setCallBack(callback);
    }

    public void resetLinkAnimator() {
        linkAnimGLProgram.resetLinkAnimator();
    }

    public void onWallpaperUpdate(int type, boolean available) {
        // Runs on the caller's thread before the rebuild is posted to the worker handler.
        resetLinkAnimator();
        mWorkerHandler.post(() -> {
            // FLAG_LOCK rebuilds the keyguard side, and any other type rebuilds the desktop side.
            // The old program's texture is released before the replacement program is fetched.
            if (type == WallpaperManager.FLAG_LOCK) {
                keyguardBitmap = keyguardAnimImageWallpaperRenderer.getBitmap();
                keyguardProgram.disposeTexture();
                keyguardProgram = keyguardAnimImageWallpaperRenderer.getAnimatorProgram(mContext);
                keyguardProgram.setCallBack(mCallback);
            } else {
                desktopBitmap = desktopAnimImageWallpaperRenderer.getBitmap();
                desktopProgram.disposeTexture();
                // The scroll setting is pushed before the new desktop program is built, so that
                // program reflects it.
                desktopAnimImageWallpaperRenderer.setEnableScroll(SystemSettingUtils.isScrollWithScreen());
                desktopProgram = desktopAnimImageWallpaperRenderer.getAnimatorProgram(mContext);
                desktopProgram.setCallBack(mCallback);
            }
            // Hands the new bitmaps and programs to the current animator, even if the check below
            // then replaces it.
            linkAnimGLProgram.onWallpaperUpdate(keyguardBitmap, desktopBitmap, keyguardProgram, desktopProgram);

            // If any stored flag differs from the controller's current value, the flags are
            // re-stored and a new animator is built. If none differ, only the existing animator's
            // animation is reinitialised.
            if (mWallpaperServiceController.isSameImageWallpaperButEffect() != mSameImageWallpaper || mSameEffectNotBlurState != EffectUtils.isSameEffect() || mWallpaperEffectSame != mWallpaperServiceController.isWallpaperEffectSame() || mSameBlurState != mWallpaperServiceController.isSameBlurState()) {
                initStatus(mWallpaperServiceController.isSameImageWallpaperButEffect(), WallpaperServiceController.isSameEffectNotBlurState(), mWallpaperServiceController.isWallpaperEffectSame(), mWallpaperServiceController.isSameBlurState());
                initLinkAnimaGLProgram();
            }else {
                linkAnimGLProgram.initFolmeAnim();
            }
            Log.d(TAG, "onWallpaperUpdate: " + type + " keyguard: " + keyguardProgram + " " + desktopProgram);
            // Set on whichever animator is current after the branch above.
            linkAnimGLProgram.mBaseLinkAnimGLProgram.mIsNeedRedraw = true;
            // The mix factor is reset according to whether the keyguard is locked now.
            if (mWallpaperServiceController.isKeyguardLocked()) {
                linkAnimGLProgram.resetMixFactor(true);
            } else {
                linkAnimGLProgram.resetMixFactor(false);
            }
            // Reruns GL setup on the current animator so the new textures are bound; a refresh is
            // requested only when available is true.
            onSurfaceCreated();
            if (available) {
                refresh(false);
            }
        });
    }

    /**
     * This overload does nothing; the two-argument form does the work.
     */
    public void hideKeyguardWallpaper() {

    }

    public void hideKeyguardWallpaper(boolean isShowAnim, int screenOnStatus) {
        if (linkAnimGLProgram != null) {
            linkAnimGLProgram.hideKeyguardWallpaper(isShowAnim, screenOnStatus);
        }
    }

    public void setEnableScroll(boolean enableScroll) {
        if (desktopAnimImageWallpaperRenderer != null) {
            desktopAnimImageWallpaperRenderer.setEnableScroll(enableScroll);
        }

    }

    @Override
    public Size reportSurfaceSize() {
        // Reports the full screen size, not the size stored in mSurfaceSize.
        final Rect screenRect = ScreenUtils.getScreenRect(mContext);
        return new Size(screenRect.width(), screenRect.height());
    }

    @Override
    public void destroyGLResource() {
        // Releases only the two side programs' textures; the linked animator's own textures are
        // released through disposeTexture.
        if (keyguardProgram != null) {
            keyguardProgram.disposeTexture();
        }
        if (desktopProgram != null) {
            desktopProgram.disposeTexture();
        }
    }

    public void startGlassFSAodAnim(boolean isSetUiVisibilityTag) {

        // Cancels the pending frame draw before the AOD glass animation starts.
        if (mCallback != null) {
            mCallback.onCancelDrawFrame();
        }
        if (linkAnimGLProgram != null) {
            linkAnimGLProgram.startGlassFSAodAnim(isSetUiVisibilityTag);
        }
    }

    public void resetFSAodStatus(boolean isAnimToFSAod) {
        if (linkAnimGLProgram != null) {
            // Writes the flag straight into the animator's base program.
            linkAnimGLProgram.mBaseLinkAnimGLProgram.isAnimToFSAod = isAnimToFSAod;
        }
    }

    /**
     * Bitmaps need mixing when the two sides' blur states differ; this feeds the branch in
     * initLinkAnimaGLProgram.
     */
    private boolean isNeedMixBitmap() {
        return !mSameBlurState;
    }

    @Override
    public Size sizeWhenUseScrollScreen(boolean isFoldChanage) {
        // Delegates to the desktop sub-renderer and falls back to the superclass if it is null.
        return desktopAnimImageWallpaperRenderer != null ? desktopAnimImageWallpaperRenderer.sizeWhenUseScrollScreen(isFoldChanage) : super.sizeWhenUseScrollScreen(isFoldChanage);
    }

    /**
     * Null-safe, so it is a no-op before the linked animator has been built.
     */
    public void setIsNeedRedraw(boolean isNeedRedraw) {
        if (linkAnimGLProgram != null) {
            linkAnimGLProgram.mBaseLinkAnimGLProgram.mIsNeedRedraw = isNeedRedraw;
        }
    }

    public void notifyFSAODAnimStart() {
        if (linkAnimGLProgram != null) {
            linkAnimGLProgram.notifyFSAODAnimStart();
        }
    }

    /**
     * No null check, so the linked animator must already be built.
     */
    public void resetLinkState() {
        linkAnimGLProgram.resetLinkState();
    }

    /**
     * Cancels drawing only through the callback and does nothing when none is set.
     */
    public void cancelDrawMessage() {
        if (mCallback != null) {
            mCallback.onCancelDrawFrame();
        }
    }

    /**
     * Forwards only once the linked animator exists.
     */
    public void onScreenOrientationChanged() {
        if (linkAnimGLProgram != null) {
            linkAnimGLProgram.onScreenOrientationChanged();
        }
    }

    /**
     * Forwards only once the linked animator exists.
     */
    public void onSwitchScreen() {
        if (linkAnimGLProgram != null) {
            linkAnimGLProgram.onSwitchScreen();
        }
    }
}
