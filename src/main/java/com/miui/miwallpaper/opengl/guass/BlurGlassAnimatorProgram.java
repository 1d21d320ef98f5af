/*
 * Animates the blur-glass GL program's two values, blur radius and shadow ratio, between a shown
 * state (radius 76, shadow 0) and a hidden state (radius 0, shadow 1). Its own animations run on
 * one Folme value target with eases from its configs, whose listener copies each frame's values
 * into the GL program and redraws. Animations driven elsewhere get the same eases, start values
 * and end values through the setLink* and setFastUnlock* methods, with a listener that copies
 * values without redrawing. Other methods snap the GL program straight to an end state, or read
 * its radius to report which state it is in.
 */
package com.miui.miwallpaper.opengl.guass;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;
import com.miui.miwallpaper.opengl.WallpaperScenarioRecognition;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

/**
 * High blur mirror animation program
 */
public class BlurGlassAnimatorProgram extends GlassAnimatorProgram {
    private final String TAG = getClass().getSimpleName();
    private final String TEXTURE_BLUR = "texBlur";
    private final String SHADOW_RATIO = "shadowRatio";

    /**
     * Listener added to all four of this class's own configs. Begin sets isFolmeAnimIsRuning and
     * raises the WALLPAPER_UNLOCK_JANK_2 scenario state, and complete clears both. Cancel clears
     * only the scenario state.
     */
    private final TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
            // Each name is looked up and null-checked separately because an update list need not
            // carry both values.
            if (UpdateInfo.findByName(updateList, TEXTURE_BLUR) != null) {
                mBlurGlassAnimGLProgram.setRadius(UpdateInfo.findByName(updateList, TEXTURE_BLUR).getFloatValue());
            }
            if (UpdateInfo.findByName(updateList, SHADOW_RATIO) != null) {
                mBlurGlassAnimGLProgram.setShadowRatio(UpdateInfo.findByName(updateList, SHADOW_RATIO).getFloatValue());
            }
            refresh();
        }

        @Override
        public void onBegin(Object toTag) {
            super.onBegin(toTag);
            isFolmeAnimIsRuning = true;
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_UNLOCK_JANK_2, true);
        }

        @Override
        public void onComplete(Object toTag) {
            super.onComplete(toTag);
            isFolmeAnimIsRuning = false;
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_UNLOCK_JANK_2, false);
        }

        @Override
        public void onCancel(Object toTag) {
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_UNLOCK_JANK_2, false);
        }
    };
    /**
     * Copies values the same way as transitionListener, but calls no refresh and touches no
     * scenario state, so this listener itself triggers no redraw.
     */
    private final TransitionListener transitionListenerNoRefresh = new TransitionListener() {
        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
            if (UpdateInfo.findByName(updateList, TEXTURE_BLUR) != null) {
                mBlurGlassAnimGLProgram.setRadius(UpdateInfo.findByName(updateList, TEXTURE_BLUR).getFloatValue());
            }
            if (UpdateInfo.findByName(updateList, SHADOW_RATIO) != null) {
                mBlurGlassAnimGLProgram.setShadowRatio(UpdateInfo.findByName(updateList, SHADOW_RATIO).getFloatValue());
            }
        }
    };
    private final AnimConfig screenOnConfig;
    private final AnimConfig showConfig;
    private final AnimConfig hideConfig;
    private final AnimConfig fastConfig;
    /**
     * Shown and hidden radii. isShowAnimatorStatus, isHideAnimatorStatus and startGlassAnim
     * compare the GL radius to these with exact float equality, so a radius only counts as shown
     * when it was set to exactly 76f.
     */
    private final float SHOW_RADIUS = 76f;
    private final float HIDE_RADIUS = 0f;
    /**
     * Keyframes for this class's own animations: blur and shadow move in opposite directions, with
     * full blur paired with no shadow.
     */
    private final AnimState showBlurState = new AnimState().add(TEXTURE_BLUR, SHOW_RADIUS).add(SHADOW_RATIO, 0f);
    private final AnimState hideBlurState = new AnimState().add(TEXTURE_BLUR, HIDE_RADIUS).add(SHADOW_RATIO, 1f);
    private WallpaperScenarioRecognition mWallpaperScenarioRecognition;
    private final BlurGlassAnimGLProgram mBlurGlassAnimGLProgram;
    private IStateStyle allFolmeAnim;

    public BlurGlassAnimatorProgram(BlurGlassAnimGLProgram blurGlassAnimGLProgram) {
        super(blurGlassAnimGLProgram);
        mWallpaperScenarioRecognition = WallpaperScenarioRecognition.getInstance();
        mBlurGlassAnimGLProgram = blurGlassAnimGLProgram;
        // The timestamp suffix makes the Folme target key differ between instances created at
        // different milliseconds.
        allFolmeAnim = Folme.useValue("allFolmeAnim" + System.currentTimeMillis());
        screenOnConfig = new AnimConfig();
        // Every config gets transitionListener, so any animation run with one of them redraws on
        // each frame.
        screenOnConfig.setEase(EaseManager.getStyle(-2, 1.0, 1.4));
        screenOnConfig.addListeners(transitionListener);
        showConfig = new AnimConfig();
        showConfig.setEase(EaseManager.getStyle(-2, 1.0f, 0.5f));
        showConfig.addListeners(transitionListener);
        hideConfig = new AnimConfig();
        hideConfig.setEase(EaseManager.getStyle(-2, 0.95, 0.4));
        hideConfig.addListeners(transitionListener);
        fastConfig = new AnimConfig();
        fastConfig.setEase(EaseManager.getStyle(-2, 1.0, 1.4));
        fastConfig.addListeners(transitionListener);
    }

    @Override
    public void startGlassAnim() {
        mWallpaperScenarioRecognition.notifyScenarioChanged(WallpaperScenarioRecognition.SCREEN_ON_SCENARIO);
        // Jump straight to the fully blurred state if it is not already shown.
        if (mBlurGlassAnimGLProgram.getBlurRadius() != SHOW_RADIUS) {
            mBlurGlassAnimGLProgram.setRadius(SHOW_RADIUS);
            mBlurGlassAnimGLProgram.setShadowRatio(0f);
            refresh(false);
        }
    }


    @Override
    public void diffEffectShowAnim() {
        // Cancelling first stops any running animation from competing with the new one. setTo
        // jumps to the hidden values without animating, so the show always starts from radius 0,
        // whatever the GL program held before.
        resetGlassAnim();
        allFolmeAnim.setTo(hideBlurState).to(showBlurState, showConfig);
    }

    @Override
    public void diffEffectHideAnim() {
        resetGlassAnim();
        // Mirror of diffEffectDiffShowAnim's pattern: the hide always starts from radius 76 and
        // shadow 0.
        allFolmeAnim.setTo(showBlurState).to(hideBlurState, hideConfig);
    }

    @Override
    public void startGlassFSAodAnim() {
        // The same snap to the shown state as startGlassAnim, but without notifying the screen-on
        // scenario.
        if (mBlurGlassAnimGLProgram.getBlurRadius() != SHOW_RADIUS) {
            mBlurGlassAnimGLProgram.setRadius(SHOW_RADIUS);
            mBlurGlassAnimGLProgram.setShadowRatio(0f);
            refresh(false);
        }
    }

    @Override
    public void fastUnlockAnim() {
        // Only cancels. The values stay wherever the cancelled animation left them.
        resetGlassAnim();
    }

    @Override
    public void resetGlassAnim() {
        if (allFolmeAnim != null) {
            allFolmeAnim.cancel();
        }
    }

    @Override
    public float[] getMatrix(Bitmap bitmap, int mWeight, int mHeight) {
        // Rebuilds the MVP matrix from the target size and a rect covering the whole bitmap, then
        // returns the GL program's matrix. The bitmap must be non-null.
        mBlurGlassAnimGLProgram.updateMVPMatrix(mWeight, mHeight, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        return mBlurGlassAnimGLProgram.getMVPMatrix();
    }

    @Override
    public float[] getTranslateXY() {
        return mBlurGlassAnimGLProgram.getTranslateXY();
    }

    @Override
    public float[] getScaleXY() {
        return mBlurGlassAnimGLProgram.getScaleXY();
    }

    @Override
    public void startSameEffectLinkAnim() {
        // No operation required
    }

    public void setIsNeedReverse(boolean isNeedReverse) {
        mBlurGlassAnimGLProgram.setIsNeedReverse(isNeedReverse);
    }

    @Override
    public void resetHideGlassStatus() {
        // The reset methods set only the radius and leave the shadow ratio as it was, unlike
        // setHideEndState and setShowEndState, which set both values.
        mBlurGlassAnimGLProgram.setRadius(HIDE_RADIUS);
    }

    @Override
    public void resetShowGlassStatus() {
        mBlurGlassAnimGLProgram.setRadius(SHOW_RADIUS);
    }

    @Override
    public void resetLinkAnimProgramState() {
        mBlurGlassAnimGLProgram.setRadius(HIDE_RADIUS);
    }

    @Override
    public void setLinkHideSpecial(AnimConfig config) {
        // Puts the hide ease on both named values of the caller's config, so a linked hide moves
        // blur and shadow on the same curve as diffEffectHideAnim. Each call adds the no-refresh
        // listener to that config again.
        config.setSpecial(TEXTURE_BLUR, hideConfig.ease)
                .setSpecial(SHADOW_RATIO, hideConfig.ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkShowSpecial(AnimConfig config) {
        config.setSpecial(TEXTURE_BLUR, showConfig.ease)
                .setSpecial(SHADOW_RATIO, showConfig.ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setFastUnlockSpecial(AnimConfig config) {
        config.setSpecial(TEXTURE_BLUR, fastConfig.ease)
                .setSpecial(SHADOW_RATIO, fastConfig.ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkHideState(AnimState preState, AnimState endState) {
        // The pre and end values match the shown and hidden keyframes, so a linked hide goes from
        // radius 76 and shadow 0 to radius 0 and shadow 1.
        preState.add(TEXTURE_BLUR, SHOW_RADIUS).add(SHADOW_RATIO, 0f);
        endState.add(TEXTURE_BLUR, HIDE_RADIUS).add(SHADOW_RATIO, 1f);
    }

    @Override
    public void setLinkShowState(AnimState preState, AnimState endState) {
        preState.add(TEXTURE_BLUR, HIDE_RADIUS).add(SHADOW_RATIO, 1f);
        endState.add(TEXTURE_BLUR, SHOW_RADIUS).add(SHADOW_RATIO, 0f);
    }

    @Override
    public void setFastUnlockState(AnimState preState, AnimState endState) {
        // The pre and end states are equal, so a linked fast unlock holds radius 76 and shadow 0
        // instead of changing them.
        preState.add(TEXTURE_BLUR, SHOW_RADIUS).add(SHADOW_RATIO, 0f);
        endState.add(TEXTURE_BLUR, SHOW_RADIUS).add(SHADOW_RATIO, 0f);
    }

    @Override
    public void setLightScreenEndState() {
        mBlurGlassAnimGLProgram.setRadius(SHOW_RADIUS);
        mBlurGlassAnimGLProgram.setShadowRatio(0f);
    }

    @Override
    public void setLinkNextEndState() {
        mBlurGlassAnimGLProgram.setRadius(SHOW_RADIUS);
        mBlurGlassAnimGLProgram.setShadowRatio(0f);
    }

    @Override
    public void setShowEndState() {
        mBlurGlassAnimGLProgram.setRadius(SHOW_RADIUS);
        mBlurGlassAnimGLProgram.setShadowRatio(0f);
    }

    @Override
    public void setHideEndState() {
        mBlurGlassAnimGLProgram.setRadius(HIDE_RADIUS);
        mBlurGlassAnimGLProgram.setShadowRatio(1f);
    }

    @Override
    public boolean isHideAnimatorStatus() {
        // Because the comparison is exact, a mid-animation radius such as 38 makes both this
        // method and isShowAnimatorStatus return false.
        return mBlurGlassAnimGLProgram.getBlurRadius() == HIDE_RADIUS;
    }

    @Override
    public boolean isShowAnimatorStatus() {
        return mBlurGlassAnimGLProgram.getBlurRadius() == SHOW_RADIUS;
    }

    @Override
    public void addTransitionListener(TransitionListener listener) {
        if (hideConfig == null || showConfig == null) {
            return;
        }
        // The caller's listener goes only on the hide and show configs, so it gets callbacks from
        // diffEffectHideAnim and diffEffectShowAnim but not from animations using the screen-on or
        // fast configs.
        hideConfig.addListeners(listener);
        showConfig.addListeners(listener);
    }

    @Override
    public int getEffectType() {
        return 3;
    }
}
