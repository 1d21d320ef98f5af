/*
 * Wraps a FastPlayer behind the video player contract, with playback bounded by a target end time.
 * The constructor creates the player at once, so there is no real prepare phase. setDataSource
 * reads the clip length, which playTo later uses to clamp its targets. An int state shared by
 * start, pause, release and the query methods gates playback: start and pause do nothing before
 * initialization or after release. reset swaps in a fresh player, after which surface, data source
 * and loop must be applied again.
 */
package com.miui.miwallpaper.container.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.miui.fastplayer.FastPlayer;
import com.miui.miwallpaper.utils.LogXKt;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;

import miuix.util.Log;

public class PlaybackFastPlayer implements FastPlayerStub {
    private final String TAG;
    private final Context mContext;
    private FastPlayer mFastPlayer;
    private long mVideoDuration;
    // -1 unknown, 0 initialized, 1 started, 2 paused, 4 released
    private volatile int mState = -1;
    /**
     * Only reaches the player inside prepareAsync, so a setLoop call made after prepareAsync has
     * no effect until prepareAsync runs again.
     */
    private boolean mLoop;
    // 正在播放至的目标时间点
    private long mTargetPlayTimeMs = -1;

    @Override
    public void setPreparedCallback(PlayerReadyCallback callback) {
        // No preparing step here, so the callback is not used
    }

    public PlaybackFastPlayer(Context context, int displayId) {
        TAG = getClass().getSimpleName() + "-" + displayId;
        mContext = context;
        initFastPlayer();
    }

    private void initFastPlayer() {
        mFastPlayer = new FastPlayer(mContext);
        // The callback returns 0 for every event, so player notifications are ignored.
        mFastPlayer.setCallback((i, i1, i2) -> 0);
        // State 0 marks a live player and lets start and pause act; reset relies on this to revive
        // an instance after release set state 4.
        setState(0);
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        if (holder != null) {
            mFastPlayer.setSurface(holder.getSurface());
        } else {
            mFastPlayer.setSurface(null);
        }
    }

    @Override
    public void setDataSource(String videoPath) {
        // Empty or missing paths return early and leave mVideoDuration at its previous value,
        // which is 0 on a fresh instance.
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        File file = new File(videoPath);
        if (!file.exists()) {
            LogXKt.e(TAG, "setDataSource, fie not find ");
            return;
        }
        try {
            mFastPlayer.addDataSource(mContext, Uri.parse(videoPath), 0);
        } catch (IOException e) {
            LogXKt.e(TAG, "setDataSource fail ", e);
            return;
        }
        // The duration string is parsed to milliseconds and becomes the upper bound that playTo
        // clamps to.
        String strDuration = mFastPlayer.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
        mVideoDuration = Long.parseLong(strDuration);
    }


    @Override
    public void prepareAsync() {
        mFastPlayer.setLoop(mLoop, 0);
        mFastPlayer.setVideoScalingMode(2);
    }

    @Override
    public boolean hasPrepared() {
        // Always true, because the constructor already built a usable player.
        return true;
    }

    @Override
    public void start() {
        startInternal();
    }

    private void startInternal() {
        // After release, mFastPlayer is null as well, so this check is what stops the call.
        if (mState == -1 || mState == 4) {
            Log.w(TAG, "FastPlayerImp##startInternal ignore mState=" + PlayerState.toString(
                    mState));
            return;
        }
        if (mFastPlayer != null) {
            setState(1);
            mFastPlayer.start();
        } else {
            Log.e(TAG, "FastPlayerImp##startInternal mFastPlayer=null");
        }
    }

    @Override
    public void pause(int displayState) {
        pauseInternal();
    }

    private void pauseInternal() {
        if (mState == -1 || mState == 4) {
            Log.w(TAG, "FastPlayerImp##pauseInternal ignore mState=" + PlayerState.toString(
                    mState));
            return;
        }
        if (mFastPlayer != null) {
            setState(2);
            mFastPlayer.pause();
        } else {
            Log.e(TAG, "FastPlayerImp##pauseInternal mFastPlayer=null");
        }
    }

    @Override
    public boolean isPlaying() {
        return mState == 1;
    }

    @Override
    public void stop() {
        // Only pauses; the player and its source stay loaded, so a later start resumes playback.
        pauseInternal();
    }

    @Override
    public void reset() {
        // The new player starts in state 0 with no surface or data source, so callers must set
        // these again.
        release();
        initFastPlayer();
    }

    @Override
    public void release() {
        Log.i(TAG, "FastPlayerImp##release mFastPlayer = " + mFastPlayer);
        if (mFastPlayer != null) {
            // 先修改状态
            setState(4);
            mFastPlayer.release();
            mFastPlayer = null;
        }
    }

    @Override
    public void seekTo(long timeMs) {
        if (mFastPlayer != null) {
            // Index 0 is the same slot that setDataSource fills.
            mFastPlayer.seekto(0, timeMs, 0);
        }
        Log.i(TAG, "FastPlayerImp##seek to " + timeMs + ", mFastPlayer = " + mFastPlayer);
    }

    @Override
    public void setLoop(boolean isLooping) {
        mLoop = isLooping;
    }

    @Override
    public boolean isPlayCompletion() {
        if (mFastPlayer == null) {
            return false;
        }
        // Completion comes from the player's own mode, not from mState, which stays 1 after
        // playback ends.
        boolean isComplete = mFastPlayer.getPlayerMode() == 4;
        Log.i(TAG, "FastPlayerImp## isPlayCompletion: " + isComplete);
        return isComplete;
    }

    @Override
    public boolean noPrepareResource() {
        return false;
    }

    @Override
    public void updateSurfaceSize(int width, int height) {
        // Not needed for FastPlayer
    }

    @Override
    public void updateSurfaceHolder(SurfaceHolder surfaceHolder) {
        setSurfaceHolder(surfaceHolder);
    }

    @Override
    public boolean isPlayerReleased() {
        return mState == 4;
    }

    private void setState(int state) {
        if (mState != state) {
            Log.i(TAG, "FastPlayerImp##setState state=" + PlayerState.toString(state));
            mState = state;
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.print(prefix);
        writer.println(getClass().getSimpleName());
        // Nested lines are indented two spaces more than the header.
        String innerPrefix = prefix + "  ";
        writer.print(innerPrefix);
        writer.println("mVideoDuration = " + mVideoDuration);
    }

    @Override
    public void playTo(long timeMs) {
        if (mFastPlayer == null) {
            Log.e(TAG, "FastPlayerImp##playTo mFastPlayer is null");
            return;
        }

        // This compares the raw input before clamping. For example, with a duration of 3000,
        // playTo(5000) stores 3000, so a second playTo(5000) does not match and sets 3000 again.
        if (timeMs == mTargetPlayTimeMs && isPlaying()) {
            Log.i(TAG, "FastPlayerImp##playTo ignore, already playing to " + timeMs);
            return;
        }

        if (timeMs < 0) {
            Log.w(TAG, "FastPlayerImp##playTo illegal argument, timeMs<0");
            timeMs = 0;
        }

        // For example, with mVideoDuration 3000, a timeMs of -20 becomes 0 and a timeMs of 5000
        // becomes 3000.
        if (timeMs > mVideoDuration) {
            Log.w(TAG,
                    "FastPlayerImp##playTo illegal argument, timeMs > mVideoDuration timeMs="
                            + mVideoDuration);
            timeMs = mVideoDuration;
        }

        // This only sets where playback stops; it does not start the player, so start is still
        // needed for movement.
        mFastPlayer.setPlayEndTimeMs(timeMs);
        mTargetPlayTimeMs = timeMs;
        Log.i(TAG, "FastPlayerImp##setPlayEndTimeMs " + timeMs);
    }


    @Override
    public void playToEnd() {
        // While playing, repeated calls are skipped by the duplicate check, since the target is
        // already the duration.
        playTo(mVideoDuration);
    }
}
