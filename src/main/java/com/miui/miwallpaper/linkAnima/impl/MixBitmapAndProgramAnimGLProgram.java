/*
 * Renders the lock-to-desktop link animation by chaining three GL programs. A MixTextureAnimator
 * blends the keyguard bitmap with the desktop bitmap into an FBO. The keyguard animator draws that
 * texture into its own FBO, and the desktop animator draws the result to the screen. While locked,
 * or when a redraw is pending, only one animator draws its own bitmap straight to the screen. The
 * reset methods keep the show/hide glass states of the mixer and both animators consistent with
 * the current lock state.
 */
package com.miui.miwallpaper.linkAnima.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram;
import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.geo.GeometryAnimatorProgram;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.mix.MixTextureAnimator;
import com.miui.miwallpaper.opengl.mix.MixTextureProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;

/**
 * Link animation program that mixes the keyguard and desktop bitmaps and
 * passes the result through the keyguard and desktop animator programs.
 */
public class MixBitmapAndProgramAnimGLProgram extends BaseLinkAnimGLProgram {

    /**
     * Field initializers run after the base constructor returns, so mContext here is whatever the
     * base class set during super(...).
     */
    protected final MixTextureAnimator mixTextureProgram = new MixTextureAnimator(new MixTextureProgram(mContext), IS_HIGH_END_DEVICE);
    /**
     * The mixer is reversed only when the keyguard animator is not a BlurGlassAnimatorProgram; any
     * blur animator on either side has its own reversal switched off.
     */
    public MixBitmapAndProgramAnimGLProgram(Context context, AnimatorProgram keyguardAnimatorProgram, AnimatorProgram desktopAnimatorProgram, Bitmap srcBitmap, Bitmap dstBitmap) {
        super(context, keyguardAnimatorProgram, desktopAnimatorProgram, srcBitmap, dstBitmap);

        //In the case of blur, there is no need to reverse
        mixTextureProgram.setIsNeedReverse(!(mKeyguardAnimator instanceof BlurGlassAnimatorProgram));
        if (mKeyguardAnimator instanceof BlurGlassAnimatorProgram) {
            ((BlurGlassAnimatorProgram) mKeyguardAnimator).setIsNeedReverse(false);
        }
        if (mDesktopAnimator instanceof BlurGlassAnimatorProgram) {
            ((BlurGlassAnimatorProgram) mDesktopAnimator).setIsNeedReverse(false);
        }
    }

    @Override
    public void onSurfaceCreate() {
        // initGLProgram uploads the textures before the mixer is pointed at mResultFBO2 and its UV
        // locations are refreshed.
        super.onSurfaceCreate();
        initGLProgram();
        initProgramAnimState();
        mixTextureProgram.setResultFBO(mResultFBO2);
        this.mixTextureProgram.updateMixUVLocation();
        // Reset the MVP matrix
        mixTextureProgram.setIdentityMVPMatrix();
        mKeyguardAnimator.setIdentityMVPMatrix();
        this.mDesktopAnimator.setIdentityMVPMatrix();
    }

    /**
     * The desktop bitmap becomes the mixer's destination texture, frosted with the radius of the
     * desktop glass when blur is on, and the keyguard bitmap is passed to onSurfaceCreated.
     */
    public void initGLProgram() {
        // Load the desktop wallpaper, frosted when blur is on
        if (this.mDesktopAnimator.getIsTurnOnBlur()) {
            mixTextureProgram.mProgram.makeFrostingForLoadDst(mDesktopBitmap, MoruGlassParam.getValueByIndex(mDesktopAnimator.getGlassId()).blurRadius,mixTextureProgram);
        } else {
            mixTextureProgram.loadDstTexture(mDesktopBitmap);
        }
        mixTextureProgram.onSurfaceCreated(mKeyguardBitmap);
        // Reset the state left by a fast unlock animation
        if (isFastUnLockLinkAnim) {
            if (IS_HIGH_END_DEVICE) {
                mKeyguardAnimator.resetLinkAnimProgramState();
                mixTextureProgram.resetLinkAnimProgramState();
            } else {
                mKeyguardAnimator.resetHideGlassStatus();
                mDesktopAnimator.resetShowGlassStatus();
                mixTextureProgram.resetLinkAnimProgramState();
            }
            isFastUnLockLinkAnim = false;
        }
    }

    @Override
    public void onSurfaceChange(int width, int height) {
        super.onSurfaceChange(width, height);
        this.mixTextureProgram.setResultFBO(mResultFBO2);
        // Reset the MVP matrix
        this.mixTextureProgram.setIdentityMVPMatrix();
        this.mKeyguardAnimator.setIdentityMVPMatrix();
        this.mDesktopAnimator.setIdentityMVPMatrix();

        // Both animators are resized before the mixer, after their matrices were set back to
        // identity.
        mKeyguardAnimator.onSurfaceChanged(width, height);
        mDesktopAnimator.onSurfaceChanged(width, height);

        mixTextureProgram.onSurfaceChanged(width, height);
    }

    /**
     * Render a frame
     */
    @Override
    public void onDrawFrame() {
        // Direct path: e.g. locked and not heading to AOD draws the keyguard, and unlocked with
        // mIsNeedRedraw set draws the desktop once. When isAnimToFSAod is set, the chained path
        // always runs.
        if ((isKeyguardLock() || mIsNeedRedraw) && !isAnimToFSAod) {
            // Draw the current wallpaper straight to the screen with its own MVP matrix
            if (isKeyguardLock()) {
                // The MVP is fitted from the screen size to the bitmap's full rect, then set back
                // to identity so later FBO passes stay full-frame.
                mKeyguardAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(), new Rect(0, 0, mKeyguardBitmap.getWidth(), mKeyguardBitmap.getHeight()));
                mKeyguardAnimator.onDrawFrame();
                mKeyguardAnimator.setIdentityMVPMatrix();
            } else {
                mDesktopAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(), new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));
                mDesktopAnimator.onDrawFrame();
                mDesktopAnimator.setIdentityMVPMatrix();
            }
            // Clearing the flag means an unlocked screen redraws directly only once per request;
            // the next frames take the chained path.
            mIsNeedRedraw = false;
        } else {
            // Link animation: mix into an FBO, then pass it through both animators
            if (mKeyguardAnimator instanceof GeometryAnimatorProgram) {
                ((GeometryAnimatorProgram) mKeyguardAnimator).resetGlassScale();
            }
            if (mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mKeyguardAnimator).resetMoruGlassScale();
            }
            // The order matters: mixer FBO, then keyguard FBO, then desktop to screen; each step
            // reads the texture written by the previous one.
            mixTextureProgram.onDrawFrameToFBO();
            // The desktop animator draws the final result to the screen
            mKeyguardAnimator.onDrawFrameToFBOUseTexture(mixTextureProgram.getFBOTexture());
            mDesktopAnimator.onDrawFrameScreenUseTexture(mKeyguardAnimator.getFBOTexture());
        }
    }

    @Override
    public void disposeTexture() {
        // The base textures are released first, then the mixer's texture, and then finish() is
        // called on the mixer.
        super.disposeTexture();
        if (mixTextureProgram != null) {
            mixTextureProgram.disposeTexture();
            mixTextureProgram.finish();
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
        //Carry out UI texture binding
        super.setUpGLAttUniUITex();
        if (mixTextureProgram != null) {
            //Blur enabled: frost the keyguard bitmap
            if (mKeyguardAnimator.getIsTurnOnBlur()) {
                // With blur on, the keyguard bitmap is frosted using the blur radius of its glass
                // id; otherwise it is set up plainly through TextureConfig(0, true).
                mixTextureProgram.mProgram.makeFrosting(mKeyguardBitmap,MoruGlassParam.getValueByIndex(mKeyguardAnimator.getGlassId()).blurRadius);
            } else {
                mixTextureProgram.setup(mKeyguardBitmap,new TextureConfig(0, true));
            }
        }
    }

    @Override
    public boolean isFolmeLinkAnimIsRuning() {
        if (this.mixTextureProgram != null) {
            // The link animation counts as running if either the base programs or the mixer's
            // Folme animation is still active.
            return super.isFolmeLinkAnimIsRuning() || this.mixTextureProgram.getIsFolmeAnimIsRuning();
        }
        return super.isFolmeLinkAnimIsRuning();
    }

    @Override
    public void setCallBack(AnimImageWallpaperRenderer.CallBack callBack) {
        super.setCallBack(callBack);
        // The mixer receives the same callback as the base programs.
        mixTextureProgram.setCallBack(callBack);
    }

@Override
public void onWallpaperUpdate(Bitmap keyguardBitmap, Bitmap desktopBitmap, AnimatorProgram keyguardAnimProgram, AnimatorProgram desktopAnimProgram) {
    // The base call swaps in the new bitmaps and animators first, so the reverse flag is
    // recomputed against the new keyguard animator.
    super.onWallpaperUpdate(keyguardBitmap, desktopBitmap, keyguardAnimProgram, desktopAnimProgram);
    //Glass effect, no need to reverse it
    mixTextureProgram.setIsNeedReverse(!(mKeyguardAnimator instanceof BlurGlassAnimatorProgram));
}

@Override
protected void initProgramAnimState() {
    // Nothing to prepare until both animators exist.
    if (this.mKeyguardAnimator == null || this.mDesktopAnimator == null) {
        return;
    }
    // Locked puts the keyguard animator in its light-screen end state; unlocked hides its glass.
    if (isKeyguardLock()) {
        mKeyguardAnimator.setLightScreenEndState();
    } else {
        mKeyguardAnimator.resetHideGlassStatus();
    }
}

@Override
public void resetFastUnlockState() {
    if (isFastUnLockLinkAnim) {
        // High-end devices reset link state on the keyguard animator and the mixer, and show the
        // desktop glass only for a blur desktop animator. Other devices hide the keyguard glass
        // and show the desktop glass directly.
        if (IS_HIGH_END_DEVICE) {
            mKeyguardAnimator.resetLinkAnimProgramState();
            mixTextureProgram.resetLinkAnimProgramState();
            if (mDesktopAnimator instanceof BlurGlassAnimatorProgram) {
                mDesktopAnimator.resetShowGlassStatus();
            }
        } else {
            mKeyguardAnimator.resetHideGlassStatus();
            mDesktopAnimator.resetShowGlassStatus();
            mixTextureProgram.resetLinkAnimProgramState();
        }
        isFastUnLockLinkAnim = false;
    }
}

@Override
public void resetLinkState() {
    super.resetLinkState();
    if (mixTextureProgram != null) {
        // The mixer shows its glass when locked and hides it when unlocked, matching the keyguard
        // animator below.
        if (isKeyguardLock()) {
            mixTextureProgram.resetShowGlassStatus();
        } else {
            mixTextureProgram.resetHideGlassStatus();
        }
    }
    if (mKeyguardAnimator == null || mDesktopAnimator == null) {
        return;
    }
    // Locked: keyguard shown, desktop hidden, keyguard Moru scale set to its glass's scaleX,
    // desktop scale 1. Unlocked mirrors this.
    if (isKeyguardLock()) {
        mKeyguardAnimator.resetShowGlassStatus();
        mDesktopAnimator.resetHideGlassStatus();
        if (mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
            ((MoruGlassAnimatorProgram) mKeyguardAnimator).resetMoruTexScale(MoruGlassParam.getValueByIndex(mKeyguardAnimator.getGlassId()).scaleX);
        }
        if (mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
            ((MoruGlassAnimatorProgram) mDesktopAnimator).resetMoruTexScale(1f);
        }
    } else {
        mKeyguardAnimator.resetHideGlassStatus();
        mDesktopAnimator.resetShowGlassStatus();
        if (mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
            ((MoruGlassAnimatorProgram) mKeyguardAnimator).resetMoruTexScale(1f);
        }
        if (mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
            ((MoruGlassAnimatorProgram) mDesktopAnimator).resetMoruTexScale(MoruGlassParam.getValueByIndex(mDesktopAnimator.getGlassId()).scaleX);
        }
    }
}

@Override
public void resetMixFactor(boolean onTop) {
    // Returns without a change if any of the three programs is missing.
    if (this.mixTextureProgram == null || this.mKeyguardAnimator == null || this.mDesktopAnimator == null) {
        return;
    }
    // onTop = true gives the same states as the locked case of resetLinkState (mixer and keyguard
    // shown, desktop hidden), without the Moru scale resets.
    if (onTop) {
        this.mixTextureProgram.resetShowGlassStatus();
        this.mKeyguardAnimator.resetShowGlassStatus();
        this.mDesktopAnimator.resetHideGlassStatus();
    } else {
        this.mixTextureProgram.resetHideGlassStatus();
        this.mKeyguardAnimator.resetHideGlassStatus();
        this.mDesktopAnimator.resetShowGlassStatus();
    }
}

@Override
public void onScreenOrientationChanged() {
    super.onScreenOrientationChanged();
    // The mixer is told about the orientation change after the base programs.
    if (mixTextureProgram != null) {
        mixTextureProgram.onScreenOrientationChanged();
    }
}

}
