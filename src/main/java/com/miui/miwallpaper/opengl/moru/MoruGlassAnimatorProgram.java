/*
 * Animates the moru glass effect through two values, a horizontal normal offset and an IOR
 * progress, and pushes each new value into the wrapped MoruGlassAnimGLProgram. Its own transitions
 * (screen-on, show, hide, next, fast) run on a Folme value style created on this object, using
 * configs chosen by glass id. The listener on those configs writes the values, calls refresh(),
 * and sets the shared running flag and a screen-on scenario state. For linked transitions driven
 * elsewhere, the set*State and set*Special methods add keys suffixed with mHashCode to
 * caller-owned AnimState and AnimConfig objects. They also attach a second listener that forwards
 * values without refreshing. Both paths share uNormalOffsetX and progress, so a linked transition
 * can start where the last one stopped.
 */
package com.miui.miwallpaper.opengl.moru;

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

public class MoruGlassAnimatorProgram extends GlassAnimatorProgram {

    private final String TAG = getClass().getSimpleName();

    private final MoruGlassAnimGLProgram mMoruGlassAnimGLProgram;
    /**
     * These are the IOR progress endpoints for fully hidden and fully shown glass.
     * isHideAnimatorStatus and isShowAnimatorStatus compare against them with exact float
     * equality, so a progress of 0.999 counts as neither state.
     */
    private final float HIDE_IOR = 0.f;
    private final float SHOW_IOR = 1.f;

    private MoruGlassFolmeParam.MoruGlassFolme moruGlassFolme;

    /**
     * Both fields are written by listener callbacks and by public methods, and volatile makes each
     * write visible to every thread. progress starts at 1, the same value as SHOW_IOR.
     */
    private volatile float uNormalOffsetX;
    private volatile float progress = 1.f;

    private IStateStyle allFolmeAnim;

    private WallpaperScenarioRecognition mWallpaperScenarioRecognition;

    public MoruGlassAnimatorProgram(MoruGlassAnimGLProgram mMoruGlassAnimGLProgram) {
        super(mMoruGlassAnimGLProgram);
        this.mWallpaperScenarioRecognition = WallpaperScenarioRecognition.getInstance();
        this.mMoruGlassAnimGLProgram = mMoruGlassAnimGLProgram;

        // The order of the next steps matters: allFolmeAnim and moruGlassFolme must exist before
        // setTo can snap to the screen-on start state.
        allFolmeAnim = Folme.useValue(this);
        moruGlassFolme = new MoruGlassFolmeParam().getMoruGlassFolmeParamByGlassId(mMoruGlassAnimGLProgram.mGlassId);
        // The offset is seeded from MoruGlassParam for this glass id, so startSameEffectLinkAnim
        // has a real offset even before any animation has run.
        uNormalOffsetX = MoruGlassParam.getValueByIndex(getGlassId()).offsetX;
        // The style is snapped to the screen-on start state so it begins there rather than at
        // unset values.
        allFolmeAnim.setTo(moruGlassFolme.animScreenOnStartState);
        // Each of the five configs that allFolmeAnim uses gets the refreshing listener, so every
        // own transition updates the GL program and redraws.
        moruGlassFolme.lightScreenConfig.addListeners(transitionListener);
        moruGlassFolme.showConfig.addListeners(transitionListener);
        moruGlassFolme.hideConfig.addListeners(transitionListener);
        moruGlassFolme.nextConfig.addListeners(transitionListener);
        moruGlassFolme.fastConfig.addListeners(transitionListener);
    }

    /**
     * This listener handles transitions run on allFolmeAnim, whose keys carry no mHashCode suffix.
     */
    private final TransitionListener transitionListener = new TransitionListener() {
        @Override
        public void onUpdate(Object target, Collection<UpdateInfo> updateList) {
            // An offset above Integer.MAX_VALUE is dropped. Any other value is stored first and
            // then forwarded, so the field always matches the last offset sent to the GL program.
            if (UpdateInfo.findByName(updateList, "uNormalOffsetX") != null) {
                if (UpdateInfo.findByName(updateList, "uNormalOffsetX").getFloatValue() > Integer.MAX_VALUE) {
                    return;
                }
                uNormalOffsetX = UpdateInfo.findByName(updateList, "uNormalOffsetX").getFloatValue();
                mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(uNormalOffsetX);
            }
            // Only progress in [0, 1] is accepted. For example, an update of 1.02 returns at once,
            // so neither the IOR nor refresh() runs for that frame, even if the offset was already
            // applied above.
            if (UpdateInfo.findByName(updateList, "progress") != null) {
                if (UpdateInfo.findByName(updateList, "progress").getFloatValue() > 1.f || UpdateInfo.findByName(updateList, "progress").getFloatValue() < 0.f) {
                    return;
                }
                progress = UpdateInfo.findByName(updateList, "progress").getFloatValue();
                mMoruGlassAnimGLProgram.animateMoruGlassIOR(progress);
            }
            // refresh() is called once, after both values are applied, so a single redraw covers
            // the whole update.
            refresh();
        }

        @Override
        public void onBegin(Object toTag) {
            super.onBegin(toTag);
            // isFolmeAnimIsRuning is inherited and shared with the other listener. The jank
            // scenario is raised and then announced as SCREEN_ON_SCENARIO, while onComplete only
            // clears it without notifying.
            isFolmeAnimIsRuning = true;
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_SCREEN_ON_JANK_1, true);
            mWallpaperScenarioRecognition.notifyScenarioChanged(WallpaperScenarioRecognition.SCREEN_ON_SCENARIO);
        }

        @Override
        public void onComplete(Object toTag) {
            super.onComplete(toTag);
            isFolmeAnimIsRuning = false;
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_SCREEN_ON_JANK_1, false);
        }

        @Override
        public void onCancel(Object toTag) {
            // This clears the scenario flag and the running flag that onBegin set.
            isFolmeAnimIsRuning = false;
            mWallpaperScenarioRecognition.setScenarioState(WallpaperScenarioRecognition.WALLPAPER_SCREEN_ON_JANK_1, false);
        }
    };

    /**
     * This listener is attached to caller-owned configs and reads the mHashCode-suffixed keys,
     * except moruSaturn, which is read unsuffixed to match setLinkSaturnState. It never calls
     * refresh(). Each range check returns from the whole method: for example, moruTexScale 2.5
     * returns before moruSaturn is examined.
     */
    private final TransitionListener transitionListenerNoRefresh = new TransitionListener() {
        @Override
        public void onUpdate(Object target, Collection<UpdateInfo> updateList) {
            if (UpdateInfo.findByName(updateList, "uNormalOffsetX" + mHashCode) != null) {
                if (UpdateInfo.findByName(updateList, "uNormalOffsetX" + mHashCode).getFloatValue() > Integer.MAX_VALUE) {
                    return;
                }
                // The shared fields are updated here as well, so a later setLinkHideState or
                // setLinkNextState starts from the value this linked transition reached.
                uNormalOffsetX = UpdateInfo.findByName(updateList, "uNormalOffsetX" + mHashCode).getFloatValue();
                mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(uNormalOffsetX);
            }
            if (UpdateInfo.findByName(updateList, "progress" + mHashCode) != null) {
                if (UpdateInfo.findByName(updateList, "progress" + mHashCode).getFloatValue() > 1.f || UpdateInfo.findByName(updateList, "progress" + mHashCode).getFloatValue() < 0.f) {
                    return;
                }
                progress = UpdateInfo.findByName(updateList, "progress" + mHashCode).getFloatValue();
                mMoruGlassAnimGLProgram.animateMoruGlassIOR(progress);
            }
            // Texture scale and saturation are accepted only in [0, 2]. Neither value is stored in
            // a field; both go straight to the GL program.
            if (UpdateInfo.findByName(updateList, "moruTexScale" + mHashCode) != null) {
                if (UpdateInfo.findByName(updateList, "moruTexScale" + mHashCode).getFloatValue() > 2.f || UpdateInfo.findByName(updateList, "moruTexScale" + mHashCode).getFloatValue() < 0.f) {
                    return;
                }
                mMoruGlassAnimGLProgram.animateMoruGlassTexScale(UpdateInfo.findByName(updateList, "moruTexScale" + mHashCode).getFloatValue());
            }
            if (UpdateInfo.findByName(updateList, "moruSaturn") != null) {
                if (UpdateInfo.findByName(updateList, "moruSaturn").getFloatValue() > 2.f || UpdateInfo.findByName(updateList, "moruSaturn").getFloatValue() < 0.f) {
                    return;
                }
                mMoruGlassAnimGLProgram.animateMoruGlassSaturn(UpdateInfo.findByName(updateList, "moruSaturn").getFloatValue());
            }
        }

        @Override
        public void onBegin(Object toTag) {
            super.onBegin(toTag);
            isFolmeAnimIsRuning = true;
        }

        @Override
        public void onComplete(Object toTag) {
            super.onComplete(toTag);
            isFolmeAnimIsRuning = false;
        }
    };

    @Override
    public void startGlassAnim() {
        // Any running transition is cancelled first so it cannot keep reporting values over the
        // new one. setTo then jumps to the start state before to() animates toward the end state.
        resetGlassAnim();
        allFolmeAnim.setTo(moruGlassFolme.animScreenOnStartState).to(moruGlassFolme.animScreenOnEndState, moruGlassFolme.lightScreenConfig);
    }

    @Override
    public void diffEffectShowAnim() {
        resetGlassAnim();
        allFolmeAnim.setTo(moruGlassFolme.animShowStartState).to(moruGlassFolme.animShowEndState, moruGlassFolme.showConfig);
    }

    @Override
    public void diffEffectHideAnim() {
        // There is no cancel and no setTo, so the hide animates from whatever values allFolmeAnim
        // currently holds, including a show that is still in flight.
        allFolmeAnim.to(moruGlassFolme.animHideEndState, moruGlassFolme.hideConfig);
    }

    @Override
    public void startSameEffectLinkAnim() {
        // The target state is derived from the current offset. Calling this repeatedly therefore
        // steps onward from wherever the glass now sits.
        allFolmeAnim.to(moruGlassFolme.getNextState(uNormalOffsetX), moruGlassFolme.nextConfig);
    }

    @Override
    public void fastUnlockAnim() {
        resetGlassAnim();
        allFolmeAnim.setTo(moruGlassFolme.animFastStartState).to(moruGlassFolme.animFastEndState, moruGlassFolme.fastConfig);
    }

    @Override
    public void resetGlassAnim() {
        allFolmeAnim.cancel();
    }

    @Override
    public void startGlassFSAodAnim() {
        // The full-screen AOD case reuses the same-effect link transition.
        startSameEffectLinkAnim();
    }


    /**
     * The radius goes straight to the GL program, and no Folme state is involved.
     */
    public void resetMoruFrostBlurRadius(float frostBlurRadius) {
        mMoruGlassAnimGLProgram.animateMoruFrostBlurRadius(frostBlurRadius);
    }

    @Override
    public void resetLinkAnimProgramState() {
        // Only the GL program is reset, to the fast-unlock start offset and zero IOR. The shared
        // fields and allFolmeAnim keep their previous values.
        mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(moruGlassFolme.animFastStartState.getFloat("uNormalOffsetX"));
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(0.f);
    }

    @Override
    public void resetHideGlassStatus() {
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(HIDE_IOR);
    }

    @Override
    public void resetShowGlassStatus() {
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(SHOW_IOR);
    }

    @Override
    public void setLightScreenSpecial(AnimConfig animConfig) {

        // Each *Special method copies the ease of the matching internal config's per-key special
        // onto the caller's config, under suffixed keys, and attaches the non-refreshing listener.
        // It does nothing if either object is null.
        if (moruGlassFolme == null || animConfig == null) {
            return;
        }
        animConfig.setSpecial("progress" + mHashCode, moruGlassFolme.lightScreenConfig.getSpecialConfig("progress").ease)
                .setSpecial("uNormalOffsetX" + mHashCode, moruGlassFolme.lightScreenConfig.getSpecialConfig("uNormalOffsetX").ease)
                .addListeners(transitionListenerNoRefresh);
    }


    @Override
    public void setFastUnlockSpecial(AnimConfig animConfig) {

        if (moruGlassFolme == null || animConfig == null) {
            return;
        }

        animConfig.setSpecial("progress" + mHashCode, moruGlassFolme.fastConfig.getSpecialConfig("progress").ease)
                .setSpecial("uNormalOffsetX" + mHashCode, moruGlassFolme.fastConfig.getSpecialConfig("uNormalOffsetX").ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkHideSpecial(AnimConfig animConfig) {

        if (moruGlassFolme == null || animConfig == null) {
            return;
        }

        animConfig.setSpecial("progress" + mHashCode, moruGlassFolme.hideConfig.getSpecialConfig("progress").ease)
                .setSpecial("uNormalOffsetX" + mHashCode, moruGlassFolme.hideConfig.getSpecialConfig("uNormalOffsetX").ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkShowSpecial(AnimConfig animConfig) {
        if (moruGlassFolme == null || animConfig == null) {
            return;
        }

        animConfig.setSpecial("progress" + mHashCode, moruGlassFolme.showConfig.getSpecialConfig("progress").ease)
                .setSpecial("uNormalOffsetX" + mHashCode, moruGlassFolme.showConfig.getSpecialConfig("uNormalOffsetX").ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setFSAodSpecial(AnimConfig animConfig) {

        if (moruGlassFolme == null || animConfig == null) {
            return;
        }

        animConfig.setSpecial("progress" + mHashCode, moruGlassFolme.nextConfig.getSpecialConfig("progress").ease)
                .setSpecial("uNormalOffsetX" + mHashCode, moruGlassFolme.nextConfig.getSpecialConfig("uNormalOffsetX").ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLightScreenAnimState(AnimState animStartState, AnimState animEndState) {

        if (moruGlassFolme == null) {
            return;
        }

        // The screen-on bounds are fixed values read from the Folme parameters, not the current
        // live values.
        animStartState.add("progress" + mHashCode, moruGlassFolme.animScreenOnStartState.getFloat("progress"))
                .add("uNormalOffsetX" + mHashCode, moruGlassFolme.animScreenOnStartState.getFloat("uNormalOffsetX"));
        animEndState.add("progress" + mHashCode, moruGlassFolme.animScreenOnEndState.getFloat("progress"))
                .add("uNormalOffsetX" + mHashCode, moruGlassFolme.animScreenOnEndState.getFloat("uNormalOffsetX"));
    }

    @Override
    public void setLinkHideState(AnimState animStartState, AnimState animEndState) {

        if (moruGlassFolme == null) {
            return;
        }

        // The start is taken from the live fields, so a linked hide that interrupts a show begins
        // where the glass actually is rather than jumping.
        animStartState.add("progress" + mHashCode, progress).add("uNormalOffsetX" + mHashCode, uNormalOffsetX);
        animEndState.add("progress" + mHashCode, moruGlassFolme.animHideEndState.getFloat("progress"))
                .add("uNormalOffsetX" + mHashCode, moruGlassFolme.animHideEndState.getFloat("uNormalOffsetX"));
    }

    @Override
    public void setLinkShowState(AnimState animStartState, AnimState animEndState) {
        if (moruGlassFolme == null) {
            return;
        }

        // A linked show always restarts from the fixed show start state. This differs from hide
        // and next, which start from the live values.
        animStartState.add("progress" + mHashCode, moruGlassFolme.animShowStartState.getFloat("progress"))
                .add("uNormalOffsetX" + mHashCode, moruGlassFolme.animShowStartState.getFloat("uNormalOffsetX"));
        animEndState.add("progress" + mHashCode, moruGlassFolme.animShowEndState.getFloat("progress"))
                .add("uNormalOffsetX" + mHashCode, moruGlassFolme.animShowEndState.getFloat("uNormalOffsetX"));
    }

    @Override
    public void setFastUnlockState(AnimState animStartState, AnimState animEndState) {
        if (moruGlassFolme == null) {
            return;
        }

        animStartState.add("progress" + mHashCode, moruGlassFolme.animFastStartState.getFloat("progress"))
                .add("uNormalOffsetX" + mHashCode, moruGlassFolme.animFastStartState.getFloat("uNormalOffsetX"));
        animEndState.add("progress" + mHashCode, moruGlassFolme.animFastEndState.getFloat("progress"))
                .add("uNormalOffsetX" + mHashCode, moruGlassFolme.animFastEndState.getFloat("uNormalOffsetX"));
    }

    @Override
    public void setFSAodState(AnimState animStartState, AnimState animEndState) {
        if (moruGlassFolme == null) {
            return;
        }

        // progress is 1.0 at both ends, so only the offset moves, from its current value to the
        // next state.
        animStartState.add("progress" + mHashCode, 1.0).add("uNormalOffsetX" + mHashCode, uNormalOffsetX);
        animEndState.add("progress" + mHashCode, 1.0).add("uNormalOffsetX" + mHashCode, moruGlassFolme.getNextState(uNormalOffsetX).getFloat("uNormalOffsetX"));
    }

    @Override
    public void setLinkNextSpecial(AnimConfig animConfig) {
        if (moruGlassFolme == null) {
            return;
        }

        animConfig.setSpecial("progress" + mHashCode, moruGlassFolme.nextConfig.getSpecialConfig("progress").ease)
                .setSpecial("uNormalOffsetX" + mHashCode, moruGlassFolme.nextConfig.getSpecialConfig("uNormalOffsetX").ease)
                .addListeners(transitionListenerNoRefresh);
    }

    @Override
    public void setLinkNextState(AnimState animStartState, AnimState animEndState) {
        if (moruGlassFolme == null) {
            return;
        }

        // progress animates from its current value up to 1.0, while the offset moves to the next
        // state computed from the current one.
        animStartState.add("progress" + mHashCode, progress).add("uNormalOffsetX" + mHashCode, uNormalOffsetX);
        animEndState.add("progress" + mHashCode, 1.0).add("uNormalOffsetX" + mHashCode, moruGlassFolme.getNextState(uNormalOffsetX).getFloat("uNormalOffsetX"));
    }

    /**
     * This sets the fields and the GL program but not allFolmeAnim. A later to() on allFolmeAnim
     * without a setTo first starts from the style's own values, not from these.
     */
    public void updateNowFolmeState(float uNormalOffsetX, float progress) {
        this.uNormalOffsetX = uNormalOffsetX;
        this.progress = progress;
        mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(this.uNormalOffsetX);
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(this.progress);
    }

    @Override
    public void setLightScreenEndState() {
        // The GL program is set directly, and allFolmeAnim is then synced with setTo so a later
        // to() starts from the screen-on end state. The shared fields are not updated.
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(moruGlassFolme.animScreenOnEndState.getFloat("progress"));
        mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(moruGlassFolme.animScreenOnEndState.getFloat("uNormalOffsetX"));
        allFolmeAnim.setTo(moruGlassFolme.animScreenOnEndState);
    }

    @Override
    public void setLinkNextEndState() {
        // Unlike the other end-state setters, this one leaves allFolmeAnim unchanged.
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(moruGlassFolme.animNextEndState.getFloat("progress"));
        mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(moruGlassFolme.animNextEndState.getFloat("uNormalOffsetX"));
    }

    @Override
    public void setShowEndState() {
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(moruGlassFolme.animShowEndState.getFloat("progress"));
        mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(moruGlassFolme.animShowEndState.getFloat("uNormalOffsetX"));
        allFolmeAnim.setTo(moruGlassFolme.animShowEndState);
    }

    @Override
    public void setHideEndState() {
        mMoruGlassAnimGLProgram.animateMoruGlassIOR(moruGlassFolme.animHideEndState.getFloat("progress"));
        mMoruGlassAnimGLProgram.animateMoruGlassOffsetX(moruGlassFolme.animHideEndState.getFloat("uNormalOffsetX"));
        allFolmeAnim.setTo(moruGlassFolme.animHideEndState);
    }

    public void setScaleStartExtra(float scale) {
        //no-op
    }

    /**
     * Texture-scale keys carry the mHashCode suffix, so only transitionListenerNoRefresh reads
     * them, and that listener accepts values in [0, 2].
     */
    public void setLinkTexScaleState(float startScale, float endScale, AnimState animStartState, AnimState animEndState) {
        animStartState.add("moruTexScale" + mHashCode, startScale);
        animEndState.add("moruTexScale" + mHashCode, endScale);
    }

    public void setLinkTexScaleConfig(AnimConfig animConfig) {
        // The ease style is the same one used by setLinkSaturnConfig.
        animConfig.setSpecial("moruTexScale" + mHashCode, EaseManager.getStyle(-2, 1.0, 0.4)).addListeners(transitionListenerNoRefresh);
    }

    public void resetMoruTexScale(float texScale) {
        mMoruGlassAnimGLProgram.animateMoruGlassTexScale(texScale);
    }

    public void resetSaturnStatus(boolean show) {
        // show maps to 1 and hide maps to 0, both inside the [0, 2] range the listener accepts for
        // saturation.
        mMoruGlassAnimGLProgram.animateMoruGlassSaturn(show ? 1f : 0f);
    }

    public void setLinkSaturnState(float startSaturn, float endSaturn, AnimState animStartState, AnimState animEndState) {
        animStartState.add("moruSaturn", startSaturn);
        animEndState.add("moruSaturn", endSaturn);
    }

    public void setLinkSaturnConfig(AnimConfig animConfig) {
        animConfig.setSpecial("moruSaturn", EaseManager.getStyle(-2, 1.0, 0.4)).addListeners(transitionListenerNoRefresh);
    }

    public void resetMoruGlassScale() {
        mMoruGlassAnimGLProgram.resetMoruGlassScale();
    }

    @Override
    public boolean isHideAnimatorStatus() {
        // This reads the GL program's IOR progress rather than the progress field, since the two
        // can differ after resetLinkAnimProgramState or the reset*GlassStatus methods.
        return mMoruGlassAnimGLProgram.getIORProgress() == HIDE_IOR;
    }

    @Override
    public boolean isShowAnimatorStatus() {
        return mMoruGlassAnimGLProgram.getIORProgress() == SHOW_IOR;
    }

    @Override
    public int getEffectType() {
        return 1;
    }
}
