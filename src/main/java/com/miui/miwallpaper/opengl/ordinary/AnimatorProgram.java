/*
 * Wraps an AnimImageGLProgram and forwards nearly all GL work (setup, textures, matrices, drawing,
 * FBOs) to it, while itself driving the reveal value used for wake and sleep transitions. A
 * ValueAnimator writes each animated value into the program's mRevealValue and asks the renderer
 * callback to redraw; on 120 Hz screens only every other update redraws. When the screen-off
 * reveal flag is set, going to sleep posts a delayed main-thread reset to full reveal instead of
 * animating. The many empty methods and constant getters do nothing in this class.
 */
package com.miui.miwallpaper.opengl.ordinary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.Interpolator;

import com.miui.miwallpaper.opengl.AnimImageWallpaperRenderer;
import com.miui.miwallpaper.opengl.IAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimGLProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.util.ScreenUtils;
import com.miui.miwallpaper.util.SystemUtil;

import effect_engine.utils.FBO;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;

public class AnimatorProgram implements IAnimGLProgram {
    /**
     * Reveal runs from START (1) to END (0) when waking, and from 0 toward 1 when sleeping.
     */
    protected static final float ANIMATION_REVEAL_END = 0.0f;
    protected static final float ANIMATION_REVEAL_START = 1.0f;
    protected static final int AWAKE_ANIMATION_DURATION = 800;
    protected static final Interpolator CUBIC_EASE_OUT = new AnimImageWallpaperRenderer.CubicEaseOutInterpolator();
    protected static final int SLEEP_ANIMATION_DURATION = 200;
    /**
     * Static, so the suffix that setFromWhich appends is seen by every instance.
     */
    private static String TAG = "MiuiWallpaper-AnimatorProgram";
    protected AnimImageWallpaperRenderer.CallBack mCallback;
    private int mWhich;
    /**
     * Frame counter for 120 Hz throttling. It starts at 2 and is reset to 2, so the first update
     * after a reset always redraws.
     */
    private int mFrame = 2;
    private final int mInterval = 2;
    /**
     * Bound to the main looper, so the delayed reveal reset runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    public AnimImageGLProgram mProgram;
    /**
     * Stays null unless the screen-off reveal flag was set at construction.
     */
    private Runnable mResetRevealRunnable;
    private final ValueAnimator mRevealAnimator;
    private final int HIGH_REFRESH_RATE = 120;

    public AnimatorProgram(AnimImageGLProgram program) {
        this.mProgram = program;
        ValueAnimator animator = new ValueAnimator();
        this.mRevealAnimator = animator;
        // Starts at the awake duration; startRevealAnim sets the duration again before every
        // start.
        animator.setDuration(800L);
        animator.setInterpolator(CUBIC_EASE_OUT);
        animator.addUpdateListener(valueAnimator -> {
            float value = (float) valueAnimator.getAnimatedValue();
            this.mProgram.mRevealValue = value;
            // At exactly 120 Hz only every other update redraws. With mFrame at 2 the update
            // redraws and sets it to 1; the next update finds 1, bumps it to 2 and skips, and so
            // on. A value of 0.0 always redraws, so the final awake frame is shown. Other refresh
            // rates redraw on every update.
            if (ScreenUtils.getRefreshRate(this.mProgram.mContext) == HIGH_REFRESH_RATE) {
                int i = this.mFrame;
                if (i % 2 == 0 || value == 0.0f) {
                    this.mFrame = 1;
                    refresh();
                    return;
                } else {
                    this.mFrame = i + 1;
                    return;
                }
            }
            refresh();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "mRevealAnimator end. reveal = " + mProgram.mRevealValue);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "mRevealAnimator start. reveal = " + mProgram.mRevealValue);
            }
        });
        if (SystemUtil.IS_REVEAL_OFF_WHEN_SCREEN_OFF) {
            // Sets the reveal to its start value and redraws with isUnlock false.
            this.mResetRevealRunnable = () -> {
                this.mProgram.mRevealValue = ANIMATION_REVEAL_START;
                refresh(false);
            };
        }
    }

    protected void refresh() {
        refresh(true);
    }

    /**
     * Does nothing before setCallBack or after finish has cleared the callback.
     */
    protected void refresh(boolean isUnlock) {
        AnimImageWallpaperRenderer.CallBack cb = this.mCallback;
        if (cb != null) {
            cb.onRefresh(isUnlock);
        }
    }

    protected void cancelDrawFrame() {
        AnimImageWallpaperRenderer.CallBack cb = this.mCallback;
        if (cb != null) {
            cb.onCancelDrawFrame();
        }
    }

    @Override
    public void finish() {
        // Drops any pending reset first, so it cannot overwrite the zero set below once finishing.
        if (SystemUtil.IS_REVEAL_OFF_WHEN_SCREEN_OFF) {
            this.mHandler.removeCallbacks(this.mResetRevealRunnable);
        }
        this.mProgram.mRevealValue = 0.0f;
        this.mRevealAnimator.cancel();
        // Later refresh calls, including one from an animator update, become no-ops.
        this.mCallback = null;
    }

    public void onDrawFrame() {
        this.mProgram.onDrawFrame();
    }

    public void onDrawFrameToFBOUseTexture(int textureId) {
        this.mProgram.onDrawFrameToFBOUseTexture(textureId);
    }

    public void useGLProgram() {
        this.mProgram.useGLProgram();
    }

    public void setup(Bitmap bitmap, TextureConfig config) {
        // A Moru glass program with blur on builds a frosted texture, using the blur radius of the
        // glass param at its glass id, instead of the regular setup. Every other case uses setup.
        if (this.mProgram instanceof MoruGlassAnimGLProgram) {
            if (this.mProgram.mIsTurnOnBlur) {
                AnimImageGLProgram animImageGLProgram = this.mProgram;
                animImageGLProgram.makeFrosting(bitmap, MoruGlassParam.getValueByIndex(animImageGLProgram.mGlassId).blurRadius);
                return;
            }
            this.mProgram.setup(bitmap, config);
            return;
        }
        this.mProgram.setup(bitmap, config);
    }

    public void setUpMixFrost(Bitmap bitmap, int blurRadius) {
        this.mProgram.makeFrosting(bitmap, blurRadius);
    }

    public void useTexture(int textureId, boolean deleteOld) {
        this.mProgram.useTexture(textureId, deleteOld);
    }

    public void draw() {
        this.mProgram.draw();
    }

    public void updateMVPMatrix(int canvasWidth, int canvasHeight, Rect rect) {
        this.mProgram.updateMVPMatrix(canvasWidth, canvasHeight, rect);
    }

    public void updateMaskLayerStatus(boolean isSleep, boolean direct) {
        this.mProgram.updateMaskLayerStatus(isSleep, direct);
    }

    public void onSurfaceCreated(Bitmap bitmap) {
        this.mProgram.onSurfaceCreated(bitmap);
    }

    public void onSurfaceChanged(int width, int height) {
        this.mProgram.onSurfaceChanged(width, height);
    }

    public void setCallBack(AnimImageWallpaperRenderer.CallBack callBack) {
        this.mCallback = callBack;
    }

    public int getFBOTexture() {
        return this.mProgram.getFBOTexture();
    }

    public int getGlassId() {
        return this.mProgram.mGlassId;
    }

    public void recycleLastEffectBitmap() {
        // Only clears the program's reference to the bitmap.
        if (this.mProgram.mBitmap != null) {
            this.mProgram.mBitmap = null;
        }
    }

    public void startRevealAnim(boolean awake) {
        int duration;
        float endValue;
        // Returns without any change for OS version codes of 2 or more; reveal animation only
        // applies below that.
        if (SystemUtil.getOsMiuiVersionCode() >= 2) {
            return;
        }
        // Cancels a running animation so the new one starts from a freshly set value.
        if (this.mRevealAnimator.isRunning()) {
            this.mRevealAnimator.cancel();
        }
        if (awake) {
            // Waking cancels a pending screen-off reset so it cannot jump the reveal back to 1
            // mid-animation. The animation then runs from 1 to 0 over 800 ms.
            if (SystemUtil.IS_REVEAL_OFF_WHEN_SCREEN_OFF) {
                this.mHandler.removeCallbacks(this.mResetRevealRunnable);
            }
            this.mProgram.mRevealValue = ANIMATION_REVEAL_START;
            endValue = ANIMATION_REVEAL_END;
            duration = AWAKE_ANIMATION_DURATION;
        } else {
            // With the flag set, sleep skips the animation entirely: after 200 ms the runnable
            // sets the reveal to 1 and redraws.
            if (SystemUtil.IS_REVEAL_OFF_WHEN_SCREEN_OFF) {
                this.mHandler.postDelayed(this.mResetRevealRunnable, 200L);
                return;
            }
            // Otherwise sleep animates from 0 to 1 over 200 ms.
            this.mProgram.mRevealValue = ANIMATION_REVEAL_END;
            endValue = ANIMATION_REVEAL_START;
            duration = SLEEP_ANIMATION_DURATION;
        }
        // A start equal to the target needs no animation, only a redraw.
        if (this.mProgram.mRevealValue == endValue) {
            refresh(false);
            return;
        }
        Log.d(TAG, "startRevealAnim: awake = " + awake);
        this.mRevealAnimator.setDuration((long) duration);
        // Uses the mRevealValue just set above as the start.
        this.mRevealAnimator.setFloatValues(this.mProgram.mRevealValue, endValue);
        this.mRevealAnimator.start();
    }

    /**
     * Jumps straight to a reveal end state without animating: isShow true gives 1, false gives 0.
     * The throttle counter is reset so the next animation redraws on its first update. No redraw
     * is requested here.
     */
    public void resetRevealAnim(boolean isShow) {
        if (SystemUtil.getOsMiuiVersionCode() >= 2) {
            return;
        }
        Log.d(TAG, "resetRevealAnim: dark = " + isShow);
        if (this.mRevealAnimator.isRunning()) {
            this.mRevealAnimator.cancel();
        }
        this.mProgram.mRevealValue = isShow ? ANIMATION_REVEAL_START : ANIMATION_REVEAL_END;
        resetFrameCount();
    }

    public void resetFrameCount() {
        this.mFrame = 2;
    }

    public void onSwitchScreen() {
        this.mProgram.onSwitchScreen();
    }

    public void onScreenOrientationChanged() {
        this.mProgram.onScreenOrientationChanged();
    }

    /**
     * Interface hooks with no behaviour in this class.
     */
    @Override
    public void hideKeyguardWallpaper() {

    }

    @Override
    public void onUserUnlock() {

    }

    @Override
    public void showKeyguardWallpaper(boolean b, int clickX) {

    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {

    }

    public float[] getScaleXY() {
        // Returns a new two-element array on each call, so writing to it does not change the
        // program.
        return new float[]{this.mProgram.mScaleX, this.mProgram.mScaleY};
    }

    public float[] getTranslateXY() {
        return new float[]{this.mProgram.mTranslateX, this.mProgram.mTranslateY};
    }

    public void setTranslate(float transX, float transY) {
        this.mProgram.setTranslate(transX, transY);
    }

    public void setScale(float scaleX, float scaleY) {
        this.mProgram.setScale(scaleX, scaleY);
    }

    public float[] getMatrix(Bitmap bitmap, int width, int height) {
        // The rect covers the whole bitmap from the origin. The returned array is the program's
        // own mMVPMatrix field, so later matrix updates change its contents.
        updateMVPMatrix(width, height, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        return this.mProgram.mMVPMatrix;
    }

    public void setIsTurnOnBlur(boolean isTurnOnBlur) {
        this.mProgram.mIsTurnOnBlur = isTurnOnBlur;
    }

    public boolean getIsTurnOnBlur() {
        return this.mProgram.mIsTurnOnBlur;
    }

    public void disposeTexture() {
        this.mProgram.disposeTexture();
    }

    public void disposeMainTexture() {
        this.mProgram.disposeMainTexture();
    }

    public void onDrawFrameToFBO() {
        this.mProgram.onDrawFrameToFBO();
    }

    public void onDrawFrameScreenUseTexture(int textureId) {
        this.mProgram.onDrawFrameScreenUseTexture(textureId);
    }

    /**
     * These three forward only when a program is set; the other forwarders assume mProgram is
     * non-null.
     */
    public void setIdentityMVPMatrix() {
        AnimImageGLProgram program = this.mProgram;
        if (program != null) {
            program.setIdentityMVPMatrix();
        }
    }

    public void setResultFBO(FBO fbo) {
        AnimImageGLProgram program = this.mProgram;
        if (program != null) {
            program.setResultFBO(fbo);
        }
    }

    public void setUpUniformAndAttr() {
        AnimImageGLProgram program = this.mProgram;
        if (program != null) {
            program.setUpUniformAndAttr();
        }
    }

    /**
     * From here on, the state, config and animation methods do nothing, and the boolean and int
     * getters return fixed values (false, 0).
     */
    public void setShowEndState() {

    }

    public void setHideEndState() {

    }

    public void setFastUnlockState(AnimState a, AnimState b) {

    }

    public void setFastUnlockSpecial(AnimConfig animConfig) {

    }

    public void diffEffectHideAnim() {

    }

    public void diffEffectShowAnim() {

    }

    public void setFromWhich(int which) {
        this.mWhich = which;
        // Appends "-which" to the shared TAG unless it already ends with those digits. With which
        // 1 the tag gains "-1" once and repeated calls add nothing, but a later call with 2 makes
        // it end in "-1-2".
        if (!TAG.endsWith(String.valueOf(which))) {
            TAG += "-" + this.mWhich;
        }
    }

    /**
     * Always false in this class.
     */
    public boolean getIsFolmeAnimIsRuning() {
        return false;
    }

    public void startSameEffectLinkAnim() {

    }

    public void resetLinkAnimProgramState() {

    }

    public int getEffectType() {
        return 0;
    }

    public void setLinkShowState(AnimState a, AnimState b) {

    }

    public void setLinkShowSpecial(AnimConfig animConfig) {

    }

    public void setLinkHideState(AnimState a, AnimState b) {

    }

    public void setLinkHideSpecial(AnimConfig animConfig) {

    }

    public void startGlassAnim() {

    }

    public void resetGlassAnim() {

    }

    public void setLinkNextState(AnimState a, AnimState b) {

    }

    public void setLinkNextSpecial(AnimConfig animConfig) {

    }

    public void setLinkNextEndState() {

    }

    public void resetHideGlassStatus() {

    }

    public void resetShowGlassStatus() {

    }

    public void startGlassFSAodAnim() {

    }

    public void setFSAodState(AnimState a, AnimState b) {

    }

    public void setFSAodSpecial(AnimConfig animConfig) {

    }

    public void fastUnlockAnim() {

    }

    public void addTransitionListener(TransitionListener transitionListener) {

    }

    public boolean isHideAnimatorStatus() {
        return false;
    }

    public boolean isShowAnimatorStatus() {
        return false;
    }

    public void setLightScreenAnimState(AnimState a, AnimState b) {

    }

    public void setLightScreenSpecial(AnimConfig animConfig) {

    }

    public void setLightScreenEndState() {

    }
}
