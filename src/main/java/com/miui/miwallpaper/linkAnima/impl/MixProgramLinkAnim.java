/*
 * Drives a keyguard and a desktop AnimatorProgram, each with its own bitmap, as one GL renderer.
 * When the surface is created, both programs get their bitmaps and are put into end states that
 * match whether the keyguard is locked. onDrawFrame draws a single program straight to screen when
 * the keyguard is locked or a redraw is pending. Otherwise it renders the keyguard into an FBO and
 * lets the desktop program draw that texture. The reset methods always put the two programs in
 * opposite glass show/hide states; resetLinkState also gives a Moru program its glass scaleX when
 * shown and 1.0 when hidden. MixProgramLinkAnimator calls updateMVPMatrix and sets the
 * isFastUnLockLinkAnim flag that this class clears.
 */
package com.miui.miwallpaper.linkAnima.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.linkAnima.BaseLinkAnimGLProgram;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;

public class MixProgramLinkAnim extends BaseLinkAnimGLProgram {

    public MixProgramLinkAnim(Context context, AnimatorProgram keyguardAnimator, AnimatorProgram desktopAnimator, Bitmap keyguardBitmap, Bitmap desktopBitmap){
        super(context, keyguardAnimator, desktopAnimator, keyguardBitmap, desktopBitmap);
        // When only the keyguard uses blur glass, its reverse flag starts as true;
        // onWallpaperUpdate later replaces it with the controller's same-image-but-effect answer.
        if (mKeyguardAnimator instanceof BlurGlassAnimatorProgram && !(mDesktopAnimator instanceof  BlurGlassAnimatorProgram) ) {
            BlurGlassAnimatorProgram blurGlassAnimatorProgram = ((BlurGlassAnimatorProgram) mKeyguardAnimator);
            blurGlassAnimatorProgram.setIsNeedReverse(true);
        }
    }

    @Override
    public void onSurfaceCreate() {
        super.onSurfaceCreate();
        // Order matters: initProgram must create both programs before initProgramAnimState sets
        // their states. The keyguard then gets an identity matrix, the one the FBO path of
        // onDrawFrame also uses, while the desktop is fitted to the screen.
        initProgram();
        initProgramAnimState();
        mKeyguardAnimator.setIdentityMVPMatrix();
        mDesktopAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(), new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));
    }

    /**
     * Does nothing if either program is null. A fast-unlock link animation flagged earlier is
     * applied here once both programs exist, and the flag is then cleared so it runs only once. On
     * high-end devices only the keyguard link state is reset; on other devices the keyguard glass
     * is hidden and the desktop glass is shown.
     */
    public void initProgram() {
        if (mKeyguardAnimator == null || mDesktopAnimator == null) {
            return;
        }
        mKeyguardAnimator.onSurfaceCreated(mKeyguardBitmap);
        mDesktopAnimator.onSurfaceCreated(mDesktopBitmap);
        if (isFastUnLockLinkAnim) {
            if (IS_HIGH_END_DEVICE) {
                mKeyguardAnimator.resetLinkAnimProgramState();
            } else {
                mKeyguardAnimator.resetHideGlassStatus();
                mDesktopAnimator.resetShowGlassStatus();
            }
            isFastUnLockLinkAnim = false;
        }
    }

    @Override
    public void onSurfaceChange(int width, int height) {
        // Passes the new size to each program that exists; a null program is skipped.
        super.onSurfaceChange(width, height);
        if (mKeyguardAnimator != null) {
            mKeyguardAnimator.onSurfaceChanged(width, height);
        }
        if (mDesktopAnimator != null) {
            mDesktopAnimator.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame() {
        // Example: unlocked, mIsNeedRedraw true, not animating to full-screen AOD gives true, so
        // the desktop is drawn directly for one frame. Any frame while isAnimToFSAod is set uses
        // the FBO path, even when locked.
        boolean needDrawOnScreen = (isKeyguardLock() || mIsNeedRedraw) && !isAnimToFSAod;
        if (needDrawOnScreen) {
            if (isKeyguardLock()) {
                // The matrix is rebuilt every frame from the current mScreenRect and the bitmap's
                // own size, not cached from onSurfaceCreate.
                mKeyguardAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(),new Rect(0, 0, mKeyguardBitmap.getWidth(), mKeyguardBitmap.getHeight()));
                mKeyguardAnimator.onDrawFrame();
            } else {
                mDesktopAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(), new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));
                mDesktopAnimator.onDrawFrame();
            }
            // Clears the one-shot redraw request, so the next unlocked frame goes back to the FBO
            // composite.
            mIsNeedRedraw = false;
        } else {
            // Render the keyguard into an FBO and let the desktop program draw it as a texture
            mKeyguardAnimator.setIdentityMVPMatrix();
            mDesktopAnimator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(),new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));
            // The keyguard must fill its FBO before the desktop reads getFBOTexture in the same
            // frame; swapping these two calls would sample stale or empty texture contents.
            mKeyguardAnimator.onDrawFrameToFBO();
            mDesktopAnimator.onDrawFrameScreenUseTexture(mKeyguardAnimator.getFBOTexture());
        }
    }

    @Override
    protected void initProgramAnimState() {
        if (mKeyguardAnimator == null || mDesktopAnimator == null) {
            return;
        }
        // Locked: the keyguard jumps to its light-screen end state and the desktop glass is
        // hidden. Unlocked: the keyguard glass is hidden and the desktop is at its show end state.
        if (isKeyguardLock()) {
            mKeyguardAnimator.setLightScreenEndState();
            mDesktopAnimator.resetHideGlassStatus();
        } else {
            mKeyguardAnimator.resetHideGlassStatus();
            mDesktopAnimator.setShowEndState();
        }
    }

    /**
     * Chooses the desktop bitmap size only when animator is the desktop program by reference; any
     * other animator gets the keyguard bitmap size. MixProgramLinkAnimator calls this before the
     * light-screen and keyguard full-screen AOD animations.
     */
    protected void updateMVPMatrix(AnimatorProgram animator) {
        if (animator == mDesktopAnimator) {
            animator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(), new Rect(0, 0, mDesktopBitmap.getWidth(), mDesktopBitmap.getHeight()));
        } else {
            animator.updateMVPMatrix(mScreenRect.width(), mScreenRect.height(), new Rect(0, 0, mKeyguardBitmap.getWidth(), mKeyguardBitmap.getHeight()));
        }
    }

    @Override
    public void onWallpaperUpdate(Bitmap keyguardBitmap, Bitmap desktopBitmap, AnimatorProgram keyguardAnimator, AnimatorProgram desktopAnimator) {
        super.onWallpaperUpdate(keyguardBitmap, desktopBitmap, keyguardAnimator, desktopAnimator);
        // Runs after super so it checks the newly installed programs rather than the old ones.
        if (mKeyguardAnimator instanceof BlurGlassAnimatorProgram && !(mDesktopAnimator instanceof  BlurGlassAnimatorProgram) ) {
            BlurGlassAnimatorProgram blurGlassAnimatorProgram = ((BlurGlassAnimatorProgram) mKeyguardAnimator);
            blurGlassAnimatorProgram.setIsNeedReverse(mWallpaperServiceController.isSameImageWallpaperButEffect());
        }
    }

    @Override
    public void resetFastUnlockState() {
        // Acts only while the fast-unlock flag is set and clears it afterwards. It matches
        // initProgram, except that on high-end devices a blur-glass desktop also has its glass
        // shown.
        if (isFastUnLockLinkAnim) {
            if (IS_HIGH_END_DEVICE) {
                mKeyguardAnimator.resetLinkAnimProgramState();
                if (mDesktopAnimator instanceof BlurGlassAnimatorProgram) {
                    mDesktopAnimator.resetShowGlassStatus();
                }
            } else {
                mKeyguardAnimator.resetHideGlassStatus();
                mDesktopAnimator.resetShowGlassStatus();
            }
            isFastUnLockLinkAnim = false;
        }
    }

    @Override
    public void resetLinkState() {
        super.resetLinkState();
        if (mKeyguardAnimator == null || mDesktopAnimator == null) {
            return;
        }
        // The shown program's Moru texture scale is its glass param scaleX and the hidden one's is
        // 1.0, the same values the link animations end on.
        if (isKeyguardLock()) {
            mKeyguardAnimator.resetShowGlassStatus();
            mDesktopAnimator.resetHideGlassStatus();
            if (mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mKeyguardAnimator).resetMoruTexScale(MoruGlassParam.getValueByIndex(mKeyguardAnimator.getGlassId()).scaleX);
            }
            if (mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mDesktopAnimator).resetMoruTexScale(1.0f);
            }
        } else {
            mKeyguardAnimator.resetHideGlassStatus();
            mDesktopAnimator.resetShowGlassStatus();
            if (mKeyguardAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mKeyguardAnimator).resetMoruTexScale(1.0f);
            }
            if (mDesktopAnimator instanceof MoruGlassAnimatorProgram) {
                ((MoruGlassAnimatorProgram) mDesktopAnimator).resetMoruTexScale(MoruGlassParam.getValueByIndex(mDesktopAnimator.getGlassId()).scaleX);
            }
        }
    }

    @Override
    public void resetMixFactor(boolean isKeyguardShow) {
        if (mKeyguardAnimator == null || mDesktopAnimator == null) {
            return;
        }
        // Uses the same opposite show/hide pairing as resetLinkState, but the side is chosen by
        // the argument instead of the lock state, and texture scales are left alone.
        if (isKeyguardShow) {
            mKeyguardAnimator.resetShowGlassStatus();
            mDesktopAnimator.resetHideGlassStatus();
        } else {
            mKeyguardAnimator.resetHideGlassStatus();
            mDesktopAnimator.resetShowGlassStatus();
        }
    }
}
