/*
 * Turns device angle readings into a spring animation whose values subclasses map to video frames.
 * onSensorAngelChange clamps each reading to 60–175 and drops it when angle playback is off, the
 * wallpaper is not visible, or the reading is within 2 of the last animated value. Otherwise it
 * animates from the last value to the new one on the main thread, and each animation step stores
 * its value and calls animationUpdate. setPlayParams supplies the frame counts from which degrees
 * per frame are derived, and helpers convert between frames, times and angles.
 */
package com.miui.miwallpaper.container.sensor;

import android.os.Handler;
import android.os.Looper;

import com.miui.miwallpaper.manager.WallpaperServiceController;

import miuix.animation.physics.DynamicAnimation;
import miuix.animation.physics.SpringAnimation;
import miuix.animation.physics.SpringForce;
import miuix.animation.property.FloatValueHolder;
import miuix.util.Log;

public abstract class SensorMediaPlayer {
    private final String TAG = getClass().getSimpleName();
    protected final WallpaperServiceController mController = WallpaperServiceController.getInstance();
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected final SpringAnimation mSpringAnimator;
    protected volatile boolean mVisible;
    /**
     * -1 means no animated value yet; the first accepted reading seeds it.
     */
    protected volatile float mAnimStartAngle = -1;
    protected volatile boolean mPlayWithAngel = true;
    protected volatile float mDeviceAngel = -1;
    /**
     * Degrees of rotation per video frame; stays 0.1 until setPlayParams derives it.
     */
    protected float mAngleSpan = 0.1f;
    protected static final int START_ANGEL = 60;
    protected static final int END_ANGEL = 175;
    protected int mLargeFrameCount;
    protected int mSmallFrameCount;
    protected String mSensorPath;
    protected int mFrameRate;
    private float animEnd;
    protected boolean mIsLockScreenEngine;

    private final DynamicAnimation.OnAnimationUpdateListener updateListener = new DynamicAnimation.OnAnimationUpdateListener() {
        @Override
        public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
            // Storing the live value lets the next reading start its animation from where the
            // current one actually is.
            mAnimStartAngle = value;
            animationUpdate(value);
            Log.d(TAG, "onAnimationUpdate,  value=" + value + ", animEnd=" + animEnd);
        }
    };

    public SensorMediaPlayer() {
        mSpringAnimator = new SpringAnimation(new FloatValueHolder());
        SpringForce springForce = new SpringForce();
        // A damping ratio of 1 is critical damping, so the value moves toward the target without
        // overshooting past it.
        springForce.setStiffness(10);
        springForce.setDampingRatio(1);
        mSpringAnimator.setSpring(springForce);
        mSpringAnimator.setStartValue(0);
        mSpringAnimator.addUpdateListener(updateListener);
    }

    public void startAnim(float startAngle, float endAngle) {
        mSpringAnimator.setStartValue(startAngle);
        mSpringAnimator.animateToFinalPosition(endAngle);
        animEnd = endAngle;
    }

    public abstract void animationUpdate(float value);

    public void cancelAnimator() {
        if (mSpringAnimator.isRunning()) {
            mSpringAnimator.cancel();
        }
    }

    public void destroy() {
        // Only detaches the listener; a running animation is not cancelled here.
        mSpringAnimator.removeUpdateListener(updateListener);
    }

    public boolean currentIsLargeScreen() {
        // With no fold manager the device is treated as a large screen.
        if (mController.getFoldManager() == null) {
            return true;
        }
        return mController.getFoldManager().isLargeScreenMode();
    }

    public void setPlayParams(String sensorPath, int largeFrameCount, int smallFrameCount, int which) {
        mSensorPath = sensorPath;
        mLargeFrameCount = largeFrameCount;
        mSmallFrameCount = smallFrameCount;
        Log.d(TAG,"setPlayParams sensorPath  =" + sensorPath + ", largeFrameCount = "
                + largeFrameCount + ", smallFrameCount = " + smallFrameCount);
        // Example: counts 100 and 8 give (175-60)/92 = 1.25 degrees per frame.
        mAngleSpan = (float) (END_ANGEL - START_ANGEL) / (mLargeFrameCount - mSmallFrameCount);
        // Ties the spring's precision threshold to one frame's worth of angle.
        mSpringAnimator.setMinimumVisibleChange(mAngleSpan);
    }

    public void setPlayWithAngel(boolean playWithAngel) {
        mPlayWithAngel = playWithAngel;
    }

    public void onSensorAngelChange(float value) {
        Log.i(TAG, "onSensorAngelChange, mAnimStartAngle = " + mAnimStartAngle + ", angel = " + value + ", mVisible = " + mVisible+", mPlayWithAngel = "+mPlayWithAngel);
        float anglelValue = fixValue(value);
        // The clamped angle is recorded even when the checks below reject the reading.
        mDeviceAngel = anglelValue;
        if (!mPlayWithAngel || !mVisible) {
            return;
        }
        if (mAnimStartAngle == -1) {
            mAnimStartAngle = anglelValue;
        }
        // Changes of 2 degrees or less are ignored, so small sensor noise does not restart the
        // animation.
        if (Math.abs(anglelValue - mAnimStartAngle) <= 2f) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startAnim(mAnimStartAngle, anglelValue);
        } else {
            // The start angle is captured now because mAnimStartAngle may change before the posted
            // task runs.
            float startAngle = mAnimStartAngle;
            mMainHandler.post(() -> startAnim(startAngle, anglelValue));
        }
    }

    protected boolean isWantFrameEqual(long wantNextFrameTime, long processTime) {
        // A small screen needs an exact time match; a large screen accepts indices one frame
        // apart, e.g. at 30 fps 1000000 and 1040000 give 30 and 31.
        if (!currentIsLargeScreen()) {
            return processTime == wantNextFrameTime;
        }
        return Math.abs(getFrameIndex(wantNextFrameTime) - getFrameIndex(processTime)) < 2;
    }

    protected long getFrameTime(int frame) {
        // A frame rate of 0 falls back to 60, so frame 30 maps to 500000.
        return 1000 * 1000L * frame / (mFrameRate == 0 ? 60 : mFrameRate);
    }

    public int getFrameForAngel(float value) {
        // Exactly zero maps to frame 1, not 0.
        if (value == 0) {
            return 1;
        }
        // The 1e-3 nudge absorbs float error, e.g. 2.4999/1.25 floors to 2, and the result never
        // exceeds the frame-count difference.
        return Math.min((int) Math.floor(value / mAngleSpan + 1e-3f), (mLargeFrameCount - mSmallFrameCount));
    }

    protected int getFrameIndex(long nextFrameTime) {
        return (int) (1e-4 + nextFrameTime * mFrameRate / 1_000_000f);
    }

    protected float fixValue(Float value) {
        // Readings outside 60–175 are clamped to the nearer bound.
        if (value < START_ANGEL) {
            return START_ANGEL;
        } else if (value > END_ANGEL) {
            return END_ANGEL;
        }
        return value;
    }

    public void setIsLockScreenEngine(boolean isLockScreenEngine) {
        mIsLockScreenEngine = isLockScreenEngine;
    }

    public boolean getIsLockScreenEngine() {
        return mIsLockScreenEngine;
    }
}
