/*
 * Drives the geometry glass wallpaper effect by animating two values with Folme: a looping
 * position "posT" and a reveal "progress". Every frame is pushed into a GeometryAnimGLProgram.
 * Transitions started here run on one shared value target, whose listener also redraws and flags
 * the screen-on scenario. Linked transitions driven elsewhere are prepared through the set*Special
 * and set*State methods, which use a progress name suffixed with mHashCode and a listener that
 * does not redraw. Both listeners keep the latest values in nowPos and nowProgress, and each new
 * transition starts from them, so the effect continues where the last one stopped.
 */
package com.miui.miwallpaper.opengl.geo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.opengl.GlassAnimatorProgram;
import com.miui.miwallpaper.opengl.WallpaperScenarioRecognition;
import com.miui.miwallpaper.util.EffectSystemSettingUtils;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.property.ValueProperty;
import miuix.animation.utils.EaseManager;

public class GeometryAnimatorProgram extends GlassAnimatorProgram {
    private final EaseManager.EaseStyle mDefaultEaseStyle = EaseManager.getStyle(-2, 0.95f, 0.5f);

    private final GeometryAnimGLProgram mGeometryAnimGLProgram;


    /**
     * Shared Folme value target for the transitions started in this class. The current time in
     * milliseconds is appended to its name, so instances created at different times use different
     * names.
     */
    private IStateStyle allEffectLinkAnimTarget;
    private final AnimConfig screenOnConfig;
    private final AnimConfig showConfig;
    private final AnimConfig hideConfig;
    private final AnimConfig fastConfig;
    private final AnimConfig nextConfig;
    /**
     * Progress values sent to the GL program: 1 is the hidden end and 0 the shown end, as the
     * end-state setters and the status checks use them.
     */
    private final float HIDE_IOR = 1;
    private final float SHOW_IOR = 0;
    /**
     * Passed as the minimum visible change of every ValueProperty here. freshNowPos also uses it
     * as the posT start value when it restarts the loop.
     */
    private final float MIN_VISIBLE_CHANGE = 0.0001f;
    /**
     * Last posT and progress reported by either listener; each new transition starts from these so
     * the effect does not jump.
     */
    private float nowPos;
    private float nowProgress;
    private WallpaperScenarioRecognition mWallpaperScenarioRecognition;

    public GeometryAnimatorProgram(GeometryAnimGLProgram geometryAnimGLProgram) {
        super(geometryAnimGLProgram);
        mWallpaperScenarioRecognition = WallpaperScenarioRecognition.getInstance();
        mGeometryAnimGLProgram = geometryAnimGLProgram;
        allEffectLinkAnimTarget = Folme.useValue("allEffectLinkAnimTarget" + System.currentTimeMillis());
        // Field initializers run before this constructor body, so transitionListener already
        // exists when it is added below. Each config gives posT and progress their own ease, and
        // all of them route frames through transitionListener.
        screenOnConfig = new AnimConfig();
        screenOnConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 1.6f))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 0.5f));
        screenOnConfig.addListeners(transitionListener);
        showConfig = new AnimConfig();
        showConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 1))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 0.5f));
        showConfig.addListeners(transitionListener);
        hideConfig = new AnimConfig();
        hideConfig.setSpecial("posT", EaseManager.getStyle(-2, 0.95, 0.43))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 0.35f));
        hideConfig.addListeners(transitionListener);
        fastConfig = new AnimConfig();
        fastConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 0.8f))
                .setSpecial("progress", EaseManager.getStyle(-2,1f, 0.5f));
        fastConfig.addListeners(transitionListener);
        nextConfig = new AnimConfig();
        nextConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 0.8f))
                .setSpecial("progress", EaseManager.getStyle(-2,1f, 0.8f));
        nextConfig.addListeners(transitionListener);
    }

    /**
     * Listener for transitions on allEffectLinkAnimTarget. It forwards each updated value to the
     * GL program, then calls refresh() once per frame, even when neither value is in the update
     * list.
     */
    private final TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
            super.onUpdate(toTag, updateList);
            if (UpdateInfo.findByName(updateList, "posT") != null) {
                nowPos = UpdateInfo.findByName(updateList, "posT").getFloatValue();
                // keep the position within [0, 1)
                if (nowPos > 2147483648.0f) {
                    nowPos = 0;
                }
                // One subtraction wraps values in [1, 2); for example, 1.03 becomes 0.03 before it
                // reaches the GL program.
                if (nowPos >= 1) {
                    nowPos -= 1;
                }
                mGeometryAnimGLProgram.animateGeoPos(nowPos);
            }
            if (UpdateInfo.findByName(updateList, "progress") != null) {
                nowProgress = UpdateInfo.findByName(updateList, "progress").getFloatValue();
                mGeometryAnimGLProgram.animateGeoIOR(nowProgress);
            }

            refresh();
        }

        @Override
        public void onBegin(Object toTag) {
            // The jank scenario flag is raised here and cleared in onComplete and onCancel, so it
            // stays set only while a transition on the shared target is running.
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_SCREEN_ON_JANK_1, true);
            mWallpaperScenarioRecognition.notifyScenarioChanged(WallpaperScenarioRecognition.SCREEN_ON_SCENARIO);
        }

        @Override
        public void onComplete(Object toTag) {
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_SCREEN_ON_JANK_1, false);
        }

        @Override
        public void onCancel(Object toTag) {
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_SCREEN_ON_JANK_1, false);
        }
    };

    /**
     * Listener added to AnimConfigs passed in by callers. It reads progress under the
     * mHashCode-suffixed name written by the set*State methods. It neither refreshes nor changes
     * the scenario state, leaving redraws to whoever drives that transition.
     */
    private final TransitionListener transitionListenerNoRefresh = new TransitionListener() {
        @Override
        public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
            super.onUpdate(toTag, updateList);
            if (UpdateInfo.findByName(updateList, "posT") != null) {
                nowPos = UpdateInfo.findByName(updateList, "posT").getFloatValue();
                // keep the position within [0, 1)
                if (nowPos > 2147483648.0f) {
                    nowPos = 0;
                }
                if (nowPos >= 1) {
                    nowPos -= 1;
                }
                mGeometryAnimGLProgram.animateGeoPos(nowPos);
            }
            if (UpdateInfo.findByName(updateList, "progress" + mHashCode) != null) {
                nowProgress = UpdateInfo.findByName(updateList, "progress" + mHashCode).getFloatValue();
                mGeometryAnimGLProgram.animateGeoIOR(nowProgress);
            }
        }
    };

    @Override
    public void startGlassAnim() {
        // Cancelling first stops the previous transition from rewriting nowPos and nowProgress
        // while this one reads them as its start.
        resetGlassAnim();
        // setTo finishes before the to() arguments are evaluated, so a loop restart made inside
        // freshNowPos overrides the nowPos start. Progress stays at SHOW_IOR while posT advances
        // by 0.1.
        allEffectLinkAnimTarget
                .setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                        .add("progress", SHOW_IOR))
                .to(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), freshNowPos(0.1f))
                        .add("progress", SHOW_IOR), screenOnConfig);
    }

    @Override
    public void finish() {
        super.finish();
        // Also cancels the shared target, so it stops animating after the program finishes.
        resetGlassAnim();
    }

    @Override
    public void resetGlassAnim() {
        if (allEffectLinkAnimTarget != null) {
            allEffectLinkAnimTarget.cancel();
        }
    }

    @Override
    public void onUserUnlock() {
        super.onUserUnlock();
    }

    @Override
    public void startSameEffectLinkAnim() {
        // Advances posT by 0.07 from nowPos and drives progress from its last value to 0 with
        // nextConfig. The target is not passed through freshNowPos, so a value past 1 is wrapped
        // only when the listener reports it.
        resetGlassAnim();
        allEffectLinkAnimTarget
                .setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), nowProgress))
                .to(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos + 0.07f)
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), 0.0), nextConfig);
    }

    @Override
    public void diffEffectHideAnim() {
        resetGlassAnim();
        // Without a setTo, progress animates from whatever the target currently holds toward 1.0,
        // the hidden end, and posT is left untouched.
        allEffectLinkAnimTarget.to(new AnimState().add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), 1.0), (hideConfig));
    }

    @Override
    public void diffEffectShowAnim() {
        resetGlassAnim();
        // Starts fully hidden (progress 1.0) and reveals to 0.0 while posT advances by 0.07, with
        // the loop handled by freshNowPos.
        allEffectLinkAnimTarget
                .setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), 1.0))
                .to(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), freshNowPos(0.07f))
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), 0.0), showConfig);
    }

    /**
     * Returns the posT target for an advance of deltaXY and restarts the loop when the target
     * would reach 1. Example: nowPos 0.95 with deltaXY 0.1 gives 1.05, so posT on the target is
     * set to 0.0001 and 0.1 is returned. With nowPos 0.5 it returns 0.6 and leaves the target
     * alone.
     */
    private float freshNowPos(float deltaXY) {
        if (nowPos + deltaXY >= 1) {
            allEffectLinkAnimTarget.setTo(new ValueProperty("posT", MIN_VISIBLE_CHANGE), MIN_VISIBLE_CHANGE);
            return deltaXY;
        }
        return nowPos + deltaXY;
    }

    @Override
    public void fastUnlockAnim() {
        resetGlassAnim();
        // Same start and end values as diffEffectShowAnim, but eased by fastConfig.
        allEffectLinkAnimTarget
                .setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), 1.0))
                .to(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), freshNowPos(0.07f))
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), 0.0), fastConfig);
    }

    @Override
    public void startGlassFSAodAnim() {
        resetGlassAnim();
        // Same values as startSameEffectLinkAnim: progress continues from nowProgress down to 0.
        allEffectLinkAnimTarget
                .setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), nowProgress))
                .to(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos + 0.07f)
                        .add(new ValueProperty("progress", MIN_VISIBLE_CHANGE), 0.0), nextConfig);
    }

    @Override
    public void setLightScreenSpecial(AnimConfig animConfig) {
        // The set*Special methods fill a caller's AnimConfig for a linked transition and add
        // transitionListenerNoRefresh to report its frames. Here the posT ease takes 1 on a
        // large-screen foldable and 2 otherwise.
        animConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, EffectSystemSettingUtils.IS_FOLD_DEVICE && EffectSystemSettingUtils.isLargeScreen(mGeometryAnimGLProgram.mContext) ? 1f : 2f))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 0.5f)).addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkHideSpecial(AnimConfig animConfig) {
        // Uses the same eases as hideConfig.
        animConfig.setSpecial("posT", EaseManager.getStyle(-2, 0.95, 0.43))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 0.35f)).addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkShowSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 1))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 0.5f)).addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setFastUnlockSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 1))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 0.5f)).addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setFSAodSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 1))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 1)).addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkNextSpecial(AnimConfig animConfig) {
        animConfig.setSpecial("posT", EaseManager.getStyle(-2, 1f, 1))
                .setSpecial("progress", EaseManager.getStyle(-2, 1f, 1)).addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLightScreenAnimState(AnimState fromState, AnimState toState) {
        // The set*State methods fill a caller's from and to states. posT keeps its plain name,
        // while progress uses the mHashCode-suffixed name that transitionListenerNoRefresh looks
        // up. Here progress stays at 0, so only posT moves, by 0.1.
        fromState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 0.0);
        // These targets are not wrapped; a value past 1 is wrapped by the listener on each frame.
        toState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos + 0.1f).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 0.0);

    }

    @Override
    public void setLinkShowState(AnimState fromState, AnimState toState) {
        fromState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 1.0);
        toState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos + 0.07f).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 0.0);
    }

    @Override
    public void setLinkHideState(AnimState fromState, AnimState toState) {
        // Only progress is set, so posT does not move during a linked hide; progress goes from
        // nowProgress to HIDE_IOR.
        toState.add("progress" + mHashCode, HIDE_IOR);
        fromState.add("progress" + mHashCode, nowProgress);
    }

    @Override
    public void setFastUnlockState(AnimState fromState, AnimState toState) {
        fromState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 1.0);
        toState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos + 0.07f).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 0.0);
    }

    @Override
    public void setLinkNextState(AnimState fromState, AnimState toState) {
        fromState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 0.0);
        toState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos + 0.07f).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 0.0);
    }

    @Override
    public void setFSAodState(AnimState fromState, AnimState toState) {
        // Progress starts from its last value rather than a fixed end, as in startGlassFSAodAnim.
        fromState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), nowProgress);
        toState.add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos + 0.07f).add(new ValueProperty("progress" + mHashCode, MIN_VISIBLE_CHANGE), 0.0);
    }

    @Override
    public void resetLinkAnimProgramState() {
        // Writes the GL program directly without changing nowProgress or the shared target.
        mGeometryAnimGLProgram.animateGeoIOR(HIDE_IOR);
    }

    @Override
    public void resetShowGlassStatus() {
        mGeometryAnimGLProgram.animateGeoIOR(SHOW_IOR);
    }

    @Override
    public void resetHideGlassStatus() {
        mGeometryAnimGLProgram.animateGeoIOR(HIDE_IOR);
    }

    @Override
    public void setShowEndState() {
        mGeometryAnimGLProgram.animateGeoIOR(SHOW_IOR);
        // The shared target is also snapped to nowPos and SHOW_IOR. A transition that has no setTo
        // of its own, such as diffEffectHideAnim, therefore starts from the shown state.
        allEffectLinkAnimTarget.setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                .add("progress", SHOW_IOR));
    }

    @Override
    public void setLinkNextEndState() {
        mGeometryAnimGLProgram.animateGeoIOR(SHOW_IOR);
    }

    @Override
    public void setLightScreenEndState() {
        mGeometryAnimGLProgram.animateGeoIOR(SHOW_IOR);
        allEffectLinkAnimTarget.setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                .add("progress", SHOW_IOR));
    }

    @Override
    public void setHideEndState() {
        mGeometryAnimGLProgram.animateGeoIOR(HIDE_IOR);
        // The target is snapped to HIDE_IOR, so a later transition without a setTo starts hidden.
        allEffectLinkAnimTarget.setTo(new AnimState().add(new ValueProperty("posT", MIN_VISIBLE_CHANGE), nowPos)
                .add("progress", HIDE_IOR));
    }

    @Override
    public float[] getTranslateXY() {
        return mGeometryAnimGLProgram.getTranslateXY();
    }

    @Override
    public float[] getScaleXY() {
        return mGeometryAnimGLProgram.getScaleXY();
    }

    @Override
    public float[] getMatrix(Bitmap bitmap, int width, int height) {
        // The bitmap's full size is the source rectangle, and the MVP matrix is rebuilt on every
        // call. The bitmap must be non-null because its width and height are read.
        mGeometryAnimGLProgram.updateMVPMatrix(width, height, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));

        return mGeometryAnimGLProgram.getMVPMatrix();
    }

    public void resetGlassScale() {
        mGeometryAnimGLProgram.resetGlassScale();
    }

    @Override
    public boolean isHideAnimatorStatus() {
        // Exact float comparison: true only when the GL program's progress is exactly 1, as set by
        // resetHideGlassStatus, resetLinkAnimProgramState, setHideEndState or a transition landing
        // exactly on it.
        return mGeometryAnimGLProgram.getIORProgress() == HIDE_IOR;
    }

    @Override
    public boolean isShowAnimatorStatus() {
        return mGeometryAnimGLProgram.getIORProgress() == SHOW_IOR;
    }

    @Override
    public int getEffectType() {
        return 6;
    }
}
