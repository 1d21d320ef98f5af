/*
 * Plays a video wallpaper in two parts. On the lock screen it plays from the start and pauses
 * shortly before the end; on the home screen it jumps to the end. Preparation reads the duration
 * and picks a part from the keyguard state, then unlock broadcasts and visibility changes switch
 * between the parts. A Ticker on the main looper polls the playback position and pauses once the
 * remaining time drops to the threshold. Preview mode only starts playback and ignores broadcasts
 * and visibility.
 */
package com.miui.miwallpaper.maml.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import miuix.util.Log;

/**
 * 动态壁纸-临时模式
 */
public class VideoTempStrategy extends VideoStrategy {

    //倒计时数值
    private static final int VIDEO_ANIM_START_POSITION = 121;
    //主动倒计时
    private final Ticker mTicker = new Ticker();
    //视频总时长，用于锁屏时倒计时
    protected int mDuration;
    //判断是否预览
    private boolean mIsPreview;
    //判断home是否展示图显示
    private boolean mIsHomeShow = false;

    public VideoTempStrategy(Context context, boolean isPreview) {
        super(context);
        mIsPreview = isPreview;
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        if (mIsPreview) {
            return;
        }
        String action = intent.getAction();
        try {
            if (Intent.ACTION_USER_PRESENT.equals(action) || "com.miui.keyguard.face_unlock_succeed".equals(action)) {
                goHome();
            }
        } catch (Exception e) {
            Log.getLogcatLogger().error("MiWallpaper", "temp onReceiveBroadcast err ", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            if (mIsPreview) {
                mMediaPlayer.start();
                return;
            }
            mDuration = mp.getDuration();
            if (mKeyguardManager.isKeyguardLocked()) {
                goLockScreen();
            } else {
                goHome();
            }
        } catch (Exception e) {
            Log.getLogcatLogger().error("MiWallpaper", "temp onPrepared err", e);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (mIsPreview) {
            return;
        }
        try {
            // When the lock screen does not use the live wallpaper, the video always goes to its
            // home (end) state.
            if (!isLockScreenLiveWallpaper(mContext)) {
                goHome();
                return;
            }
            // With the keyguard unlocked and the lock screen using the live wallpaper, visibility
            // changes do nothing.
            if (mKeyguardManager.isKeyguardLocked()) {
                if (visible) {
                    goLockScreen();
                } else {
                    goHome();
                }
            }
        } catch (Exception e) {
            Log.getLogcatLogger().error("MiWallpaper", "temp onVisibilityChanged err ", e);
        }
    }

    private void goLockScreen() {
        mMediaPlayer.seekTo(0);
        mMediaPlayer.start();
        mTicker.start();
        //标记当前未进入home展示状态
        mIsHomeShow = false;
    }

    private void goHome() {
        if (!mIsHomeShow) {
            mTicker.cancel();
            // Seeks to the duration read in onPrepared; if goHome runs before that, mDuration is
            // still 0 and the seek goes to the start.
            mMediaPlayer.seekTo(mDuration);
            mMediaPlayer.start();
            mIsHomeShow = true;
        }
    }

    private class Ticker implements Runnable {
        private Handler handler = new Handler(Looper.getMainLooper());
        private boolean isCancel;

        @Override
        public void run() {
            if (isCancel) {
                return;
            }
            try {
                // Remaining playback in ms; at or below the threshold the video pauses and no
                // further tick is posted, which ends the loop.
                int needToPlay = mDuration - mMediaPlayer.getCurrentPosition();
                if (needToPlay <= VIDEO_ANIM_START_POSITION) {
                    mMediaPlayer.pause();
                    return;
                }
                long curTime = SystemClock.uptimeMillis();
                // Ticks every second while more than threshold plus 1000 ms remain, then every 10
                // ms. next is rounded up to the following multiple of the gap, e.g. curTime 12345
                // with gap 1000 gives 12345 + 655 = 13000.
                long timeGap = (needToPlay > 1000 + VIDEO_ANIM_START_POSITION) ? 1000 : 10;
                long next = curTime + (timeGap - curTime % timeGap);
                handler.postAtTime(this, next);
            } catch (Exception e) {
                Log.getLogcatLogger().error("MiWallpaper", "temp ticker err ", e);
            }
        }

        /**
         * Clears the cancel flag and runs the first tick at once on the caller's thread.
         */
        public void start() {
            isCancel = false;
            run();
        }

        /**
         * Only sets the flag; a tick already posted still runs but returns at once without posting
         * another.
         */
        public void cancel() {
            isCancel = true;
        }
    }
}
