/*
 * Animates three named values (a mix factor, a blur radius and a blur clear-down) and feeds each
 * update to MixTextureProgram through updateMixtextureStatus. The latest mix and blur values live
 * in nowMixFactor and nowBlurRadius, so an update to one channel is sent together with the last
 * value of the other. Blur-to-clear hand-offs run as delayed posts on a private HandlerThread.
 * Before anything new starts, resetGlassAnim and startMixLinkAnim drop pending posts and cancel
 * all three targets. The link hooks let an outside AnimConfig and AnimState drive the same value
 * names through the listener that does not refresh, and finish quits the worker thread, ending the
 * delayed hand-offs.
 */
package com.miui.miwallpaper.opengl.mix;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class MixTextureAnimator extends GlassAnimatorProgram {
    private final MixTextureProgram mixTextureProgram;
    /**
     * Volatile because animation callbacks write these fields while the delayed runnables on the
     * worker thread read nowBlurRadius.
     */
    private volatile float nowMixFactor;
    private volatile float nowBlurRadius;

    /**
     * Started in the constructor and quit in finish. Its handler carries only the 200 ms blur
     * hand-offs.
     */
    private HandlerThread mWorker;
    private Handler mWorkerHandler;

    private IStateStyle mixWallpaperAnimTarget;
    private IStateStyle blurWallpaperAnimTarget;
    private IStateStyle clearBlurWallpaperAnimTarget;

    /**
     * Set from the constructor argument; it decides whether setLinkHideState animates blur.
     */
    private boolean IS_HIGH_END = false;

    private EaseManager.EaseStyle mixWallpaperEaseStyle = EaseManager.getStyle(-2, 0.9f, 0.5f);
    private final EaseManager.EaseStyle blurWallpaperEaseStyle = EaseManager.getStyle(-2, 0.9f, 0.35f);
    private final EaseManager.EaseStyle clearBlurWallpaperEaseStyle = EaseManager.getStyle(-2, 1.0f, 0.45f);

    private final AnimConfig mixTextureAnimConfig;
    private final AnimConfig blurTextureAnimConfig;
    private final AnimConfig clearBlurTextureAnimConfig;

    /**
     * Listener for the animations started in this class. It tracks the running flag and asks for a
     * redraw after every update batch.
     */
    private TransitionListener mTransitionListener = new TransitionListener() {

        @Override
        public void onBegin(Object tag) {
            super.onBegin(tag);
            isFolmeAnimIsRuning = true;
        }

        @Override
        public void onUpdate(Object tag, Collection<UpdateInfo> updateList) {
            super.onUpdate(tag, updateList);
            // Each value name is checked separately. A batch holding several names pushes the
            // state once per name, each time with both current values.
            if (UpdateInfo.findByName(updateList, "mixWallpaperAnimTarget") != null) {
                nowMixFactor = UpdateInfo.findByName(updateList, "mixWallpaperAnimTarget").getFloatValue();
                mixTextureProgram.updateMixtextureStatus(nowMixFactor, nowBlurRadius, true);
            }

            if (UpdateInfo.findByName(updateList, "blurWallpaperAnimTarget") != null) {
                // Blur and clear-blur both write nowBlurRadius, so the hand-off cancels the blur
                // before starting clear-blur, leaving one writer at a time.
                nowBlurRadius = UpdateInfo.findByName(updateList, "blurWallpaperAnimTarget").getFloatValue();
                mixTextureProgram.updateMixtextureStatus(nowMixFactor, nowBlurRadius, true);
            }

            if (UpdateInfo.findByName(updateList, "clearBlurWallpaperAnimTarget") != null) {
                nowBlurRadius = UpdateInfo.findByName(updateList, "clearBlurWallpaperAnimTarget").getFloatValue();
                mixTextureProgram.updateMixtextureStatus(nowMixFactor, nowBlurRadius, true);
            }
            // Runs once per update batch, even when none of the three names is in it.
            refresh();
        }

        @Override
        public void onComplete(Object tag) {
            super.onComplete(tag);
            isFolmeAnimIsRuning = false;
        }

        @Override
        public void onCancel(Object tag) {
            super.onCancel(tag);
            isFolmeAnimIsRuning = false;
        }
    };

    /**
     * Does the same value tracking without refresh; it is the listener the link config hooks below
     * attach.
     */
    private TransitionListener mTransitionListenerNoRefresh = new TransitionListener() {

        @Override
        public void onBegin(Object tag) {
            super.onBegin(tag);
            isFolmeAnimIsRuning = true;
        }

        @Override
        public void onUpdate(Object tag, Collection<UpdateInfo> updateList) {
            super.onUpdate(tag, updateList);
            if (UpdateInfo.findByName(updateList, "mixWallpaperAnimTarget") != null) {
                nowMixFactor = UpdateInfo.findByName(updateList, "mixWallpaperAnimTarget").getFloatValue();
                mixTextureProgram.updateMixtextureStatus(nowMixFactor, nowBlurRadius, true);
            }

            if (UpdateInfo.findByName(updateList, "blurWallpaperAnimTarget") != null) {
                nowBlurRadius = UpdateInfo.findByName(updateList, "blurWallpaperAnimTarget").getFloatValue();
                mixTextureProgram.updateMixtextureStatus(nowMixFactor, nowBlurRadius, true);
            }

            if (UpdateInfo.findByName(updateList, "clearBlurWallpaperAnimTarget") != null) {
                nowBlurRadius = UpdateInfo.findByName(updateList, "clearBlurWallpaperAnimTarget").getFloatValue();
                mixTextureProgram.updateMixtextureStatus(nowMixFactor, nowBlurRadius, true);
            }
        }

        @Override
        public void onComplete(Object tag) {
            super.onComplete(tag);
            isFolmeAnimIsRuning = false;
        }
    };

    public MixTextureAnimator(MixTextureProgram mixTextureProgram, boolean isHighEndDevice) {
        super(mixTextureProgram);

        mWorker = new HandlerThread(getClass().getSimpleName());
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());

        this.mixTextureProgram = mixTextureProgram;
        this.IS_HIGH_END = isHighEndDevice;
        // Passes the device class on to the program as well.
        mixTextureProgram.setIsHighEndDevice(isHighEndDevice);

        // Each target key gets a time suffix so keys differ per instance. The value names set
        // inside stay plain, because the listeners look them up by those exact strings.
        mixWallpaperAnimTarget = Folme.useValue("mixWallpaperAnimTarget" + System.currentTimeMillis());
        blurWallpaperAnimTarget = Folme.useValue("blurWallpaperAnimTarget" + System.currentTimeMillis());
        clearBlurWallpaperAnimTarget = Folme.useValue("clearBlurWallpaperAnimTarget" + System.currentTimeMillis());

        // Mix starts at 0 while the keyguard is locked and at 1 otherwise.
        mixWallpaperAnimTarget.setTo("mixWallpaperAnimTarget", mKeyguardManager.isKeyguardLocked() ? 0f : 1.0f);
        blurWallpaperAnimTarget.setTo("blurWallpaperAnimTarget", 0.0F);
        clearBlurWallpaperAnimTarget.setTo("clearBlurWallpaperAnimTarget", 0.0F);

        mixTextureAnimConfig = new AnimConfig();
        // All three configs share mTransitionListener, so any of them triggers redraws.
        mixTextureAnimConfig.setEase(mixWallpaperEaseStyle).addListeners(mTransitionListener);

        blurTextureAnimConfig = new AnimConfig();
        blurTextureAnimConfig.setEase(blurWallpaperEaseStyle).addListeners(mTransitionListener);

        clearBlurTextureAnimConfig = new AnimConfig();
        clearBlurTextureAnimConfig.setEase(clearBlurWallpaperEaseStyle).addListeners(mTransitionListener);
    }

    @Override
    public void resetGlassAnim() {
        // Drops a pending blur hand-off so it cannot start clear-blur after the reset.
        mWorkerHandler.removeCallbacksAndMessages(null);
        mixWallpaperAnimTarget.cancel();
        blurWallpaperAnimTarget.cancel();
        clearBlurWallpaperAnimTarget.cancel();
        resetFrameCount();
    }

    @Override
    public void finish() {
        super.finish();
        mWorkerHandler.removeCallbacksAndMessages(null);
        mixWallpaperAnimTarget.cancel();
        blurWallpaperAnimTarget.cancel();
        clearBlurWallpaperAnimTarget.cancel();
        // Quits the worker looper, so delayed posts made after this never run.
        mWorker.quit();
    }

    @Override
    public void onUserUnlock() {
        super.onUserUnlock();
    }

    public void loadDstTexture(Bitmap bitmap) {
        mixTextureProgram.loadDstTexture(bitmap);
    }

    public void onDrawMixFBO(float mixFactor, boolean isBlur) {
        // Draws one frame to the framebuffer object at the given mix factor, with zero blur and a
        // zoom of 1.
        mixTextureProgram.updateMixtextureStatus(mixFactor, 0.0f, true);
        mixTextureProgram.updateMixtextureScale(1.0f);
        mixTextureProgram.onDrawFrameToFBO();
    }

    public void setIsNeedReverse(boolean isNeedReverse) {
        mixTextureProgram.setIsNeedReverse(isNeedReverse);
    }

    public void startMixLinkAnim(boolean needBlur) {
        // Clears leftovers from an earlier run so two sequences never overlap.
        mWorkerHandler.removeCallbacksAndMessages(null);
        mixWallpaperAnimTarget.cancel();
        blurWallpaperAnimTarget.cancel();
        clearBlurWallpaperAnimTarget.cancel();
        // Mix snaps to 0 and then eases to 1, regardless of its current value.
        mixWallpaperAnimTarget.setTo("mixWallpaperAnimTarget", 0.0f).to("mixWallpaperAnimTarget", 1.0f,
                mixTextureAnimConfig);
        if (needBlur) {
            blurWallpaperAnimTarget.setTo("blurWallpaperAnimTarget", 0.0F)
                    .to("blurWallpaperAnimTarget", 60.0f, blurTextureAnimConfig);
            // After 200 ms the rising blur is cut, and clear-blur starts from the radius it
            // reached (say 35) and falls to 0. The radius therefore rises and then falls with no
            // jump.
            mWorkerHandler.postDelayed(() -> {
                blurWallpaperAnimTarget.cancel();
                clearBlurWallpaperAnimTarget.setTo("clearBlurWallpaperAnimTarget", nowBlurRadius)
                        .to("clearBlurWallpaperAnimTarget", 0.0F, clearBlurTextureAnimConfig);
            }, 200);
        }
    }

    @Override
    public void onDrawFrameToFBO() {
        if (mixTextureProgram != null) {
            mixTextureProgram.onDrawFrameToFBO();
        }
    }

    @Override
    public void startGlassFSAodAnim() {
        // Mix eases from its current value to 0, without first snapping to a start value as
        // startMixLinkAnim does.
        mixWallpaperAnimTarget.to("mixWallpaperAnimTarget", 0.0f, mixTextureAnimConfig);

        // Blur restarts from the last reported radius rather than from 0, then takes the same 200
        // ms hand-off to clear-blur.
        blurWallpaperAnimTarget.setTo("blurWallpaperAnimTarget", nowBlurRadius)
                .to("blurWallpaperAnimTarget", 60.0f, blurTextureAnimConfig);
        mWorkerHandler.postDelayed(() -> {
            blurWallpaperAnimTarget.cancel();
            clearBlurWallpaperAnimTarget.setTo("clearBlurWallpaperAnimTarget", nowBlurRadius).to("clearBlurWallpaperAnimTarget", 0.0F, clearBlurTextureAnimConfig);
        }, 200);
    }

    @Override
    public void resetLinkAnimProgramState() {
        // Sets full mix and no blur.
        mixTextureProgram.updateMixtextureStatus(1.0f, 0.0f, true);
    }

    @Override
    public void setLinkHideSpecial(AnimConfig animConfig) {
        // Attaches per-name easing and the no-refresh listener to a config supplied by the caller.
        animConfig.setSpecial("mixWallpaperAnimTarget",
                mixWallpaperEaseStyle)
                .setSpecial("blurWallpaperAnimTarget",
                        blurWallpaperEaseStyle).addListeners(mTransitionListenerNoRefresh);
    }

    @Override
    public void setLinkShowSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("mixWallpaperAnimTarget",
                mixWallpaperEaseStyle)
                .setSpecial("blurWallpaperAnimTarget",
                        blurWallpaperEaseStyle).addListeners(mTransitionListenerNoRefresh);
    }

    @Override
    public void setLinkHideState(AnimState from, AnimState to) {
        from.add("mixWallpaperAnimTarget", 0.0f);
        to.add("mixWallpaperAnimTarget", 1.0f);
        // Blur rises with the hide only on high-end devices, while setLinkShowState always
        // animates blur from 0 to 60.
        if (IS_HIGH_END) {
            from.add("blurWallpaperAnimTarget", 0.0f);
            to.add("blurWallpaperAnimTarget", 60.0f);
        }
    }

    @Override
    public void setLinkShowState(AnimState from, AnimState to) {
        from.add("mixWallpaperAnimTarget", 1.0f).add("blurWallpaperAnimTarget", 0.0f);
        to.add("mixWallpaperAnimTarget", 0.0f).add("blurWallpaperAnimTarget", 60.0f);
    }

    public void setLinkDelayHideState(AnimState from, AnimState to) {
        // Sets only target values and leaves from unchanged. Hide ends at full mix and no blur.
        to.add("mixWallpaperAnimTarget", 1.0f).add("blurWallpaperAnimTarget", 0.0f);
    }

    public void setLinkDelayShowState(AnimState from, AnimState to) {
        // Show ends at no mix and no blur.
        to.add("mixWallpaperAnimTarget", 0.0f).add("blurWallpaperAnimTarget", 0.0f);
    }

    public void setLinkDelayAnimConfig(AnimConfig animConfig) {
        // Gives the blur name the clear-blur easing, paired with the delay states, which only move
        // blur to 0.
        animConfig.setSpecial("mixWallpaperAnimTarget", mixWallpaperEaseStyle)
        .setSpecial("blurWallpaperAnimTarget", clearBlurWallpaperEaseStyle).addListeners(mTransitionListenerNoRefresh);
    }

    public void updateMixUVLocation() {
        mixTextureProgram.updateMixUVLocation();
    }

    @Override
    public void resetHideGlassStatus() {
        // Sets the state directly, without animation, passing false as the third argument where
        // the animation path passes true.
        mixTextureProgram.updateMixtextureStatus(1.0f, 1.0f, false);
    }

    @Override
    public void resetShowGlassStatus() {
        // Sets the show rest state directly: no mix and no blur.
        mixTextureProgram.updateMixtextureStatus(0.0f, 0.0f, false);
    }

    @Override
    public void onSwitchScreen() {
        mixTextureProgram.onSwitchScreen();
    }
}
