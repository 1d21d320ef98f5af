/*
 * Drives a fast video player from the angle-driven spring animation inherited from
 * SensorMediaPlayer. Each animation value is turned into a frame, and the player is seeked to that
 * frame's time; it pauses instead when the value is zero or below. setPlayParams must set the
 * sensor path before setSurfaceHolder, because every setSurfaceHolder call builds a new player
 * from mSensorPath. Changing the wallpaper or effect releases the player and rebuilds it on the
 * same surface. The player's callback decides whether sensor angles drive playback, and a worker
 * thread lives from construction until destroy.
 */
package com.miui.miwallpaper.container.sensor;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;

import androidx.core.util.Consumer;

import com.miui.miwallpaper.container.video.FastPlayerImpl;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class FastSensorMediaPlayer extends SensorMediaPlayer implements ISenSorMediaPlayer {
    public final String TAG = getClass().getSimpleName();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    public FastPlayerImpl mFastPlayerImpl;
    private boolean mChangeToBigScreen;
    public Context mContext;
    public int mEffectId;
    public int mGlassId;
    public int mWhich;
    private HandlerThread mCodecWorkThread;
    private Handler mCodecWorkHandler;

    public FastSensorMediaPlayer(Context context, int effectId, int glassId, int which) {
        mContext = context;
        mEffectId = effectId;
        mGlassId = glassId;
        mWhich = which;
        // Starts from the device setting; onSwitchScreen later sets it to true but nothing here
        // sets it back to false.
        mChangeToBigScreen = SystemSettingUtils.isLargeScreen(mContext);
        mCodecWorkThread = new HandlerThread("FastSensorMediaPlayer");
        mCodecWorkThread.start();
        mCodecWorkHandler = new Handler(mCodecWorkThread.getLooper());
    }

    @Override
    public void initPlayer() {
        mFastPlayerImpl = new FastPlayerImpl(mContext, mEffectId, mGlassId, mWhich, TAG, false);
        mFastPlayerImpl.setDataSource(mSensorPath);
        mFastPlayerImpl.mFastPlayer.setPlayerSpeed(10.0f, 0);
        mFastPlayerImpl.mFastPlayer.set_callback((state, arg1, arg2) -> {
            // Angle playback is enabled only when the large-screen flag is set and the callback
            // reports state 6. Any other state turns it off, so onSensorAngelChange then ignores
            // readings.
            setPlayWithAngel(mChangeToBigScreen && (state == 6));
            return 0;
        });
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        // Builds a fresh FastPlayerImpl on every call, so a caller replacing an existing player
        // must release the old one first, as updateDataSource does.
        initPlayer();
        mFastPlayerImpl.setSurfaceHolder(surfaceHolder);
        // Playback runs on a large screen; otherwise the new player is held paused.
        if (currentIsLargeScreen()) {
            mFastPlayerImpl.start();
        } else {
            mFastPlayerImpl.pause(2);
        }
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return mFastPlayerImpl.getSurfaceHolder();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Only records the flag; it gates onSensorAngelChange rather than pausing the player here.
        mVisible = visible;
    }

    @Override
    public void updateCurrentWallpaper() {
        updateDataSource(mWhich, mEffectId, mGlassId);
    }

    @Override
    public void changeWallpaperEffect(int which, int effectId, int glassId) {
        updateDataSource(which, effectId, glassId);
    }

    private void updateDataSource(int which, int effectId, int glassId) {
        mEffectId = effectId;
        mGlassId = glassId;
        mWhich = which;
        // The holder is read before release so the rebuilt player attaches to the same surface.
        SurfaceHolder surfaceHolder = mFastPlayerImpl.getSurfaceHolder();
        mFastPlayerImpl.release();
        setSurfaceHolder(surfaceHolder);
    }

    @Override
    public void onSwitchScreen() {
        cancelAnimator();
        Rect screenRect = ScreenUtils.getScreenRect(mContext);
        mFastPlayerImpl.updateSurfaceSize(screenRect.width(), screenRect.height());
        // Going to a small screen pauses playback. Going to a large one sets the flag so the next
        // state-6 callback turns angle playback back on.
        if (!currentIsLargeScreen()) {
            mFastPlayerImpl.pause(2);
        } else {
            mChangeToBigScreen = true;
        }
    }

    @Override
    public void onScreenOrientationChanged() {
        Rect screenRect = ScreenUtils.getScreenRect(mContext);
        mFastPlayerImpl.updateSurfaceSize(screenRect.width(), screenRect.height());
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {

    }

    @Override
    public void release(Consumer<Boolean> stopResult) {
        mFastPlayerImpl.release();
        cancelAnimator();
        // The interface default then reports true to stopResult when it is non-null.
        ISenSorMediaPlayer.super.release(stopResult);
    }

    @Override
    public void destroy() {
        // Drops the handler before quitting its thread; quitSafely lets already-due messages
        // finish.
        mCodecWorkHandler = null;
        mCodecWorkThread.quitSafely();
        mCodecWorkThread = null;
        super.destroy();
    }

    @Override
    public void animationUpdate(float value) {
        // Example: with frame counts 100 and 8 the span is 115/92 = 1.25, so value 120 gives
        // (120-60)/1.25 = frame 48. At the default 60 fps that is 800000 µs, and half of it,
        // 400000, is passed to setPlayTime.
        int frame = getFrameForAngel(value - START_ANGEL);
        if (value <= 0) {
            mFastPlayerImpl.pause(2);
        } else {
            long frameTime = getFrameTime(frame);
            mFastPlayerImpl.mFastPlayer.setPlayTime(frameTime / 2);
        }
    }

    @Override
    public void onScreenTurningOff() {
        // The frame cap is set to the video's frame rate only for the pauseRenderFrame call and
        // then restored to -1. onScreenTurningOn repeats the same steps.
        mFastPlayerImpl.setMaxFps((int) mFastPlayerImpl.getVideoFps());
        mFastPlayerImpl.pauseRenderFrame();
        mFastPlayerImpl.setMaxFps(-1);
    }

    @Override
    public void onScreenTurningOn() {
        mFastPlayerImpl.setMaxFps((int) mFastPlayerImpl.getVideoFps());
        mFastPlayerImpl.pauseRenderFrame();
        mFastPlayerImpl.setMaxFps(-1);
    }
}
