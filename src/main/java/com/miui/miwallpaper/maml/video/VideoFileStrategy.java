/*
 * Plays a looping video wallpaper from a file, with sound on or off per the flag given at
 * construction. When the lock-screen wallpaper provider is the live one, screen-on restarts
 * playback; otherwise the user-present broadcast restarts it. Screen-off pauses playback in both
 * cases. Visibility changes start or pause the player. Any IllegalStateException from the player
 * is logged rather than thrown.
 */
package com.miui.miwallpaper.maml.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import miuix.util.Log;

/**
 * 动态壁纸-文件视频模式
 */
public class VideoFileStrategy extends VideoStrategy {
    //声音按键状态
    private boolean mIsAudioOn;

    public VideoFileStrategy(Context context, boolean isAudioOn) {
        super(context);
        this.mIsAudioOn = isAudioOn;
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        String action = intent.getAction();
        try {
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (isLockScreenLiveWallpaper(mContext)) {
                    // Calls start before seekTo(0), so playback resumes and then jumps back to the
                    // first frame.
                    mMediaPlayer.start();
                    mMediaPlayer.seekTo(0);
                }
                return;
            }

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mMediaPlayer.pause();
                return;
            }

            // Restarts here only when the lock screen does not use the live wallpaper, so the
            // video restarts once on unlock rather than at screen-on.
            if (Intent.ACTION_USER_PRESENT.equals(action) && !isLockScreenLiveWallpaper(mContext)) {
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);
            }
        } catch (IllegalStateException e) {
            Log.getLogcatLogger().error("MiWallpaper", "videofile onReceiveBroadcast err ", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        try {
            if (visible) {
                mMediaPlayer.start();
            } else {
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log.getLogcatLogger().error("MiWallpaper", "videofile onPrepared err ", e);
        }
    }

    @Override
    public boolean isAudioOn() {
        return mIsAudioOn;
    }

    /**
     * 循环播放
     */
    @Override
    public boolean isLooping() {
        return true;
    }
}
