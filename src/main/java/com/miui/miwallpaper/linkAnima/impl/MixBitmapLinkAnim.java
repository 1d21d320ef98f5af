/*
 * Blends the keyguard and desktop wallpapers through a MixTextureAnimator that renders into an
 * offscreen buffer, and one chosen animator (targetAnimator) then draws that buffer's texture to
 * the screen. The target is picked when the object is built and again on each wallpaper update.
 * Surface creation loads the desktop bitmap as the destination texture (frosted when desktop blur
 * is on) and the keyguard bitmap as the source. It then sets the end states and wires the result
 * FBO, UVs and identity matrices. Each frame renders the mix into the FBO first and then hands its
 * texture to targetAnimator.
 */
package com.miui.miwallpaper.linkAnima.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.mix.MixTextureAnimator;
import com.miui.miwallpaper.opengl.mix.MixTextureProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;

/**
 * Link animation program that mixes the keyguard and desktop wallpapers into one texture
 * and draws it through a single target animator.
 */
public class MixBitmapLinkAnim extends BaseLinkAnimGLProgram {
    /**
     * Created in the constructor and protected so MixBitmapLinkAnimator can reach it through a
     * cast; the methods below still null-check it before use.
     */
    protected MixTextureAnimator mixTextureProgram;
    /**
     * One of the two animators passed in, never a third; it is reassigned by initTargetAnimator on
     * every wallpaper update.
     */
    private AnimatorProgram targetAnimator;
    private Context mContext;

    public MixBitmapLinkAnim(Context context, AnimatorProgram keyguardAnimator , AnimatorProgram desktopAnimator, Bitmap keyguardBitmap, Bitmap desktopBitmap) {
        super(context, keyguardAnimator, desktopAnimator, keyguardBitmap, desktopBitmap);
        mContext = context;
        mixTextureProgram = new MixTextureAnimator(new MixTextureProgram(mContext), IS_HIGH_END_DEVICE);
        mWallpaperServiceController = WallpaperServiceController.getInstance();
        // Must come after super, because the selection reads mKeyguardAnimator and
        // mDesktopAnimator.
        initTargetAnimator();
    }

    /**
     * When the two sides differ in blur, the side with blur on wins; otherwise the keyguard
     * animator is used. Example: keyguard blur off and desktop blur on with differing states gives
     * mDesktopAnimator, and both blurred gives mKeyguardAnimator.
     */
    private void initTargetAnimator() {
        boolean isSameBlurState = WallpaperServiceController.getInstance().isSameBlurState();
        if (!isSameBlurState) {
            if (mKeyguardAnimator.getIsTurnOnBlur()) {
                targetAnimator = mKeyguardAnimator;
            } else {
                targetAnimator = mDesktopAnimator;
            }
        } else {
            targetAnimator = mKeyguardAnimator;
        }
    }

    @Override
    public void onSurfaceCreate() {
        super.onSurfaceCreate();
        // Textures are loaded before the end states are applied, and FBO wiring comes last so it
        // binds the freshly created program.
        initProgram();
        initProgramAnimState();
        mixTextureProgram.setResultFBO(mResultFBO2);
        mixTextureProgram.updateMixUVLocation();
        mixTextureProgram.setIdentityMVPMatrix();
        targetAnimator.setIdentityMVPMatrix();
    }

    private void initProgram() {
        // The desktop bitmap is the mix destination; with blur on it is frosted with the blur
        // radius of the desktop animator's glass entry.
        if(mDesktopAnimator.getIsTurnOnBlur()) {
            mixTextureProgram.mProgram.makeFrostingForLoadDst(mDesktopBitmap, MoruGlassParam.getValueByIndex(mDesktopAnimator.getGlassId()).blurRadius, mixTextureProgram);
        }else{
            mixTextureProgram.loadDstTexture(mDesktopBitmap);
        }
        mixTextureProgram.onSurfaceCreated(mKeyguardBitmap);
        // The fast-unlock flag is consumed once here (as in resetFastUnlockState), so a later
        // surface creation does not reset the program state again.
        if (isFastUnLockLinkAnim) {
            mixTextureProgram.resetLinkAnimProgramState();
            isFastUnLockLinkAnim = false;
        }
    }

    @Override
    public void onSurfaceChange(int width, int height) {
        super.onSurfaceChange(width, height);
        // The FBO binding, UVs and matrices are set again before the new size reaches both the mix
        // program and the target.
        mixTextureProgram.setResultFBO(mResultFBO2);
        mixTextureProgram.updateMixUVLocation();
        mixTextureProgram.setIdentityMVPMatrix();
        mixTextureProgram.onSurfaceChanged(width, height);
        targetAnimator.setIdentityMVPMatrix();
        targetAnimator.onSurfaceChanged(width, height);
    }
    @Override
    public void disposeTexture() {
        super.disposeTexture();
        // Runs after the base disposal; the mix program's textures are released before it is
        // finished.
        if (mixTextureProgram != null) {
            mixTextureProgram.disposeTexture();
            mixTextureProgram.finish();
        }
    }

    @Override
    public void onDrawFrame() {
        // By operator precedence this reads (unlocked and no redraw pending) or animating to full
        // screen AOD. Example: locked and not toward AOD takes the else branch with
        // onDrawMixFBO(0, true), while unlocked with mIsNeedRedraw set uses onDrawMixFBO(1, true).
        if (!isKeyguardLock() && !mIsNeedRedraw || isAnimToFSAod) {
            mixTextureProgram.onDrawFrameToFBO();
            targetAnimator.onDrawFrameScreenUseTexture(mixTextureProgram.getFBOTexture());
        } else {
            if (isKeyguardLock()) {
                mixTextureProgram.onDrawMixFBO(0, true);
            } else {
                mixTextureProgram.onDrawMixFBO(1, true);
            }
            targetAnimator.onDrawFrameScreenUseTexture(mixTextureProgram.getFBOTexture());
            // Clearing the flag makes the forced redraw one-shot, so the next unlocked frame goes
            // back to onDrawFrameToFBO.
            mIsNeedRedraw = false;
        }
    }

    @Override
    public void setCallBack(AnimImageWallpaperRenderer.CallBack callBack) {
        super.setCallBack(callBack);
        // The callback is forwarded so the mix program can report through the same renderer
        // callback.
        mixTextureProgram.setCallBack(callBack);
    }

    @Override
    public void resetLinkAnimator() {
        super.resetLinkAnimator();
        if (mixTextureProgram != null) {
            mixTextureProgram.resetGlassAnim();
        }
    }

    @Override
    public void useGLProgram() {
        super.useGLProgram();
        if (mixTextureProgram != null) {
            mixTextureProgram.useGLProgram();
        }
    }

    @Override
    public void setUpGLAttUniUITex() {
        super.setUpGLAttUniUITex();
        if (mixTextureProgram != null) {
            // The keyguard bitmap is the mix source; it is frosted with the keyguard glass blur
            // radius when keyguard blur is on, and otherwise set up with TextureConfig(0, true).
            if (mKeyguardAnimator.getIsTurnOnBlur()) {
                mixTextureProgram.setUpMixFrost(mKeyguardBitmap, MoruGlassParam.getValueByIndex(mKeyguardAnimator.getGlassId()).blurRadius);
            } else {
                mixTextureProgram.setup(mKeyguardBitmap, new TextureConfig(0, true));
            }
        }
    }

    @Override
    public boolean isFolmeLinkAnimIsRuning() {
        if (mixTextureProgram != null) {
            // The link counts as running while either the base animation or the mix program's
            // animation is still running.
            return super.isFolmeLinkAnimIsRuning() || mixTextureProgram.getIsFolmeAnimIsRuning();
        }
        return super.isFolmeLinkAnimIsRuning();
    }

    @Override
    protected void initProgramAnimState() {
        // Locked screens start from the light-screen end state; unlocked ones start from the
        // link-next end state.
        if (targetAnimator != null) {
            if (isKeyguardLock()) {
                targetAnimator.setLightScreenEndState();
            } else {
                targetAnimator.setLinkNextEndState();
            }
        }

        boolean isSameBlurState = mWallpaperServiceController.isSameBlurState();
        // The saturn status is reset only when blur differs between the sides, using the blur flag
        // of the side now shown.
        if (!isSameBlurState) {
            if(targetAnimator instanceof MoruGlassAnimatorProgram) {
                boolean isTurnOnBlur = isKeyguardLock()? mKeyguardAnimator.getIsTurnOnBlur():mDesktopAnimator.getIsTurnOnBlur();
                ((MoruGlassAnimatorProgram)targetAnimator).resetSaturnStatus(isTurnOnBlur);
            }
        }
    }

    @Override
    public void resetFastUnlockState() {
        // This does the same one-shot reset as initProgram, for callers outside surface creation.
        if(isFastUnLockLinkAnim) {
            mixTextureProgram.resetLinkAnimProgramState();
            isFastUnLockLinkAnim = false;
        }
    }

    @Override
    public void resetLinkState() {
        super.resetLinkState();
        if (mixTextureProgram != null) {
            // Locked screens reset the mix to its shown-glass status, and unlocked ones to its
            // hidden-glass status.
            if (isKeyguardLock()) {
                mixTextureProgram.resetShowGlassStatus();
            } else {
                mixTextureProgram.resetHideGlassStatus();
            }
        }
    }

    @Override
    public void onWallpaperUpdate(Bitmap keyguardBitmap, Bitmap desktopBitmap, AnimatorProgram keyguardAnimator , AnimatorProgram desktopAnimator) {
        super.onWallpaperUpdate(keyguardBitmap, desktopBitmap, keyguardAnimator, desktopAnimator);
        // The animators may have changed, so the target is picked again. Unlike
        // initProgramAnimState, the saturn reset here does not depend on isSameBlurState.
        initTargetAnimator();
        if(targetAnimator instanceof MoruGlassAnimatorProgram) {
            boolean isTurnOnBlur = isKeyguardLock()? mKeyguardAnimator.getIsTurnOnBlur():mDesktopAnimator.getIsTurnOnBlur();
            ((MoruGlassAnimatorProgram)targetAnimator).resetSaturnStatus(isTurnOnBlur);
        }
    }

    public void resetSaturnStatus() {
        // This is the same conditional saturn reset as initProgramAnimState, exposed without
        // touching the end states.
        boolean isSameBlurState = mWallpaperServiceController.isSameBlurState();
        if (!isSameBlurState) {
            if(targetAnimator instanceof MoruGlassAnimatorProgram) {
                boolean isTurnOnBlur = isKeyguardLock() ? mKeyguardAnimator.getIsTurnOnBlur() : mDesktopAnimator.getIsTurnOnBlur();
                ((MoruGlassAnimatorProgram) targetAnimator).resetSaturnStatus(isTurnOnBlur);
            }
        }
    }

    @Override
    public void resetMixFactor(boolean isKeyguard) {
        if (mixTextureProgram != null) {
           if (isKeyguard) {
               mixTextureProgram.resetShowGlassStatus();
           } else {
               mixTextureProgram.resetHideGlassStatus();
           }
        }
    }

    @Override
    public void onScreenOrientationChanged() {
        super.onScreenOrientationChanged();
        // The orientation change reaches the mix program after the base class has handled it.
        if (mixTextureProgram != null) {
            mixTextureProgram.onScreenOrientationChanged();
        }
    }
}
