/*
 * Plays a FastPlayer from one time to another, in microseconds, at a speed chosen so the span
 * takes durationMs. It then blocks the caller until playDone reports the target reached. Builder
 * gathers the values, and applyTo sets the speed and target and then waits on a one-shot latch.
 * playDone, fed with later play times, releases the latch once the time passes or nears the
 * target, or when forced. Spans of one frame or less skip both the speed change and the wait.
 */
package com.miui.miwallpaper.animation;

import android.util.Log;

import com.miui.fastplayer.FastPlayer;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Deprecated
public class VideoPlayAnimation {

    private static final String TAG = "VideoPlayAnimation";
    private final long startTimeUs;
    private final long targetTimeUs;
    private final long durationMs;
    private final CountDownLatch mLaunch;
    private final int mMode;
    private final int videoFrameRate;
    /**
     * volatile, so a value written by playDone is seen by applyTo on another thread; false makes
     * later applyTo calls return at once.
     */
    private volatile boolean mContinuePlay = true;

    private VideoPlayAnimation(long startTime, long targetTime, long durationMs, int videoFrameRate) {
        // Negative times are clamped to 0, e.g. start -5 and target 100 give start 0 with forward
        // direction.
        this.startTimeUs = startTime < 0 ? 0 : startTime;
        this.targetTimeUs = targetTime < 0 ? 0 : targetTime;
        this.durationMs = durationMs;
        this.mLaunch = new CountDownLatch(1);
        // direction of playback, taken from the unclamped times
        this.mMode = (targetTime - startTime) > 0 ? 1 : -1;
        this.videoFrameRate = videoFrameRate;
    }

    private void waitDone() {
        if (needWait()) {
            try {
                // Waits at most 5 seconds; a timeout only logs and returns, while an interrupt is
                // rethrown unchecked.
                if (!mLaunch.await(5, TimeUnit.SECONDS)) {
                    Log.e(TAG, "wait time out for VideoPlayAnimation", new RuntimeException());
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private boolean needWait() {
        // One frame in microseconds: at 60 fps that is 1000000/60 = 16666, so spans up to that
        // skip the speed change and the wait. A videoFrameRate of 0 throws ArithmeticException
        // here.
        return (mMode * (targetTimeUs - startTimeUs)) > (1000_000 / videoFrameRate);
    }

    public void applyTo(FastPlayer player, long playTime) {
        if (player == null)
            return;
        if (!mContinuePlay) return;
        long totalTimeUs = Math.abs(targetTimeUs - startTimeUs);
        // Media time over wall time: 500000 µs over 250 ms gives speed 2.0. The double division
        // makes durationMs 0 yield Infinity, or NaN when both times match.
        double speed = ((double) totalTimeUs / durationMs / 1000);
        if (needWait()) {
            player.setPlayerSpeed((float) speed, 0);
            Log.d(TAG, "setPlayerSpeed:  speed=" + speed + " totalTimeUs=" + totalTimeUs);
        }
        // The target is set only while it still lies ahead of playTime in the playback direction;
        // otherwise the player keeps its position.
        if (((mMode * (targetTimeUs - playTime)) > 0)) {
            player.setPlayTime(targetTimeUs);
            Log.d(TAG, "applyTo:  setPlayTime speed=" + speed + " totalTimeUs=" + totalTimeUs + " setPlayTime=" + targetTimeUs);
        } else {
            Log.d(TAG, "applyTo:  setPlaytime ignore current=" + playTime);
        }
        waitDone();
    }

    public static class Builder {

        private long startTimeUs;
        private long targetTimeUs;

        private long durationMs;
        /**
         * Default frame rate for the one-frame thresholds in needWait and playDone.
         */
        private int videoFrameRate = 60;

        public Builder() {

        }

        public Builder startTime(long startTime) {
            this.startTimeUs = startTime;
            return this;
        }

        public Builder targetTime(long targetTime) {
            this.targetTimeUs = targetTime;
            return this;
        }

        public Builder duration(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder videoFrameRate(int videoFrameRate) {
            this.videoFrameRate = videoFrameRate;
            return this;
        }

        public VideoPlayAnimation build() {
            return new VideoPlayAnimation(startTimeUs, targetTimeUs, durationMs, videoFrameRate);
        }
    }

    public boolean playDone(long time, boolean force) {
        return playDone(time, force, true);
    }

    public boolean playDone(long time, boolean force, boolean continuePlay) {
        this.mContinuePlay = continuePlay;
        long totalTimeUs = Math.abs(targetTimeUs - startTimeUs);
        // The tolerance is one frame scaled by speed: at speed 2.0 and 60 fps it is 2*1000000/60 ≈
        // 33333 µs.
        double speed = ((double) totalTimeUs / durationMs / 1000);
        // passed the target, within one frame of it, or forced
        if ((mMode * time > mMode * targetTimeUs) || Math.abs(time - targetTimeUs) < speed * 1000_000 / videoFrameRate || force) {
            Log.d(TAG, "playDone: time=" + time + " targetTimeUs=" + targetTimeUs + " this=" + this);
            // The latch starts at 1, so the first success releases applyTo and any later wait
            // finds it already open.
            mLaunch.countDown();
            return true;
        }
        return false;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.print(prefix);
        writer.print("startTimeUs=");
        writer.println(startTimeUs);
        writer.print(prefix);
        writer.print("targetTimeUs=");
        writer.println(targetTimeUs);
        writer.print(prefix);
        writer.print("videoFrameRate=");
        writer.println(videoFrameRate);
        writer.print(prefix);
        writer.print("mContinuePlay=");
        writer.println(mContinuePlay);
    }
}
