/*
 * Wraps a Folme value animation of a single "frame" property, keyed by the engine-specific TAG, as
 * an IAnimator with a spring ease. setFromTo jumps the value to its start and stores the end,
 * setDamping and setResponse set the spring, and start animates toward the stored end. The
 * transition listener tracks isRunning and forwards begin, each update's float value, cancel and
 * completion to the single IAnimatorListener. setFromTo should precede start, since start targets
 * whatever end was last stored.
 */
package com.miui.miwallpaper.animation;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.FolmeEase;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;

public class LinkageFolmeSpringAnimator implements IAnimator {

    private final String TAG;

    private static final String FRAME_PROPERTY = "frame";
    /**
     * One config is reused for every start; only its ease is replaced each time.
     */
    private final AnimConfig mAnimConfig;
    private float mTargetFrame = 0;
    private IAnimatorListener mListener;
    private boolean mIsRunning = false;
    /**
     * Spring parameters stay 0 until set and take effect on the next start.
     */
    private float damping = 0;
    private float response = 0;

    public LinkageFolmeSpringAnimator(String engineName) {
        TAG = "LinkageAnimator-" + engineName;
        mAnimConfig = new AnimConfig();
        mAnimConfig.setFromSpeed(100f);
        mAnimConfig.addListeners(new TransitionListener() {
            @Override
            public void onBegin(Object toTag) {
                mIsRunning = true;
                if (mListener != null) {
                    mListener.onStart();
                }
            }

            @Override
            public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
                if (mListener != null) {
                    // Only the first UpdateInfo is read, which matches the single animated
                    // property.
                    UpdateInfo updateInfo = updateList.iterator().next();
                    mListener.onUpdate(updateInfo.getFloatValue());
                }
            }

            @Override
            public void onCancel(Object toTag) {
                mIsRunning = false;
                if (mListener != null) {
                    mListener.onCancel();
                }
            }

            @Override
            public void onComplete(Object toTag) {
                mIsRunning = false;
                if (mListener != null) {
                    mListener.onEnd();
                }
            }
        });
    }

    public void setFromTo(float start, float end) {
        Folme.useValue(TAG).setTo(FRAME_PROPERTY, start);
        Folme.getTarget(TAG).setMinVisibleChange(FRAME_PROPERTY, 1.33f);
        mTargetFrame = end;
    }

    @Override
    public void start() {
        // The spring is rebuilt on each start, so damping or response changed mid-run apply only
        // from the next start.
        mAnimConfig.setEase(FolmeEase.spring(damping, response));
        Folme.useValue(TAG).to(FRAME_PROPERTY, mTargetFrame, mAnimConfig);
    }

    public void setDamping(float damping) {
        this.damping = damping;
    }

    public void setResponse(float response) {
        this.response = response;
    }

    @Override
    public void cancel() {
        Folme.useValue(TAG).cancel(FRAME_PROPERTY);
    }

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void finish() {
        // Releases everything Folme holds for this TAG, not just the frame property.
        Folme.clean(TAG);
    }

    @Override
    public void addListener(IAnimatorListener listener) {
        mListener = listener;
    }

    @Override
    public void removeListener(IAnimatorListener listener) {
        // The argument is ignored; whatever listener is set gets cleared.
        mListener = null;
    }
}
