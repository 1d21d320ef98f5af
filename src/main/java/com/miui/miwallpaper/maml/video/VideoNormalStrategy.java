/*
 * Starts the video wallpaper once it is prepared and resumes it on screen-on. Screen-off rewinds
 * it to the start and pauses it. Sound and looping stay off because the base defaults are kept.
 */
package com.miui.miwallpaper.maml.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import miuix.util.Log;

/**
 * 动态壁纸-普通模式
 */
public class VideoNormalStrategy extends VideoStrategy {

    public VideoNormalStrategy(Context context) {
        super(context);
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        String action = intent.getAction();
        try {
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mMediaPlayer.start();
                return;
            }

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Rewinding before pausing makes the next screen-on start playback from the first
                // frame.
                mMediaPlayer.seekTo(0);
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log.getLogcatLogger().error("MiWallpaper", "normal onReceiveBroadcast err", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            Log.getLogcatLogger().error("MiWallpaper", "normal onPrepared err ", e);
        }
    }
}
