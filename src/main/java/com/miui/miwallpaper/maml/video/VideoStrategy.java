/*
 * Serves as the base for the video wallpaper modes. It owns one MediaPlayer and sets it up from a
 * file onto a surface, while subclasses decide how broadcasts, preparation and visibility drive
 * playback. configVideoEngine must run first: it attaches the surface, loads the data source,
 * applies the audio and looping choices from the subclass hooks, and prepares synchronously. A
 * player error releases the player, and later calls on a released MediaPlayer throw
 * IllegalStateException.
 */
package com.miui.miwallpaper.maml.video;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;

import miuix.util.Log;

public abstract class VideoStrategy implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    protected final Context mContext;
    protected final MediaPlayer mMediaPlayer;
    protected final KeyguardManager mKeyguardManager;

    public VideoStrategy(Context context) {
        mContext = context;
        mMediaPlayer = new MediaPlayer();
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public final void configVideoEngine(Surface surface, File videoFile) throws Exception {
        mMediaPlayer.setSurface(surface);
        // MediaPlayer lets the caller close the descriptor once setDataSource returns, so the
        // stream is closed on leaving this block.
        try (FileInputStream inputStream = new FileInputStream(videoFile)) {
            mMediaPlayer.setDataSource(inputStream.getFD());
        }
        setAudioState(isAudioOn());
        mMediaPlayer.setLooping(isLooping());
        mMediaPlayer.prepare();
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.getLogcatLogger().error("MiWallpaper", "mMediaPlayer onError what " + what + " extra " + extra);
        release();
        // Returning false tells MediaPlayer the error was not handled, which would also invoke a
        // completion listener; none is set here.
        return false;
    }

    public abstract void onReceiveBroadcast(Intent intent);

    public void onVisibilityChanged(boolean visible) {
    }

    public void setAudioState(boolean isAudioOn) {
        // Volume is 0.5 on both channels when sound is on and 0, muted, when it is off.
        float audioState = isAudioOn ? 0.5f : 0.0f;
        try {
            mMediaPlayer.setVolume(audioState, audioState);
        } catch (IllegalStateException e) {
            Log.getLogcatLogger().error("MiWallpaper", "setAudioState err", e);
        }
    }

    public void release() {
        mMediaPlayer.release();
    }

    public boolean isLockScreenLiveWallpaper(Context context) {
        // True only when the system setting for the lock wallpaper provider equals this
        // live-wallpaper authority; a missing setting reads as null and gives false.
        return "com.android.thememanager.theme_lock_live_wallpaper".equals(Settings.System.getString(context.getContentResolver(), "lock_wallpaper_provider_authority"));
    }

    public boolean isAudioOn() {
        return false;
    }

    public boolean isLooping() {
        return false;
    }
}
