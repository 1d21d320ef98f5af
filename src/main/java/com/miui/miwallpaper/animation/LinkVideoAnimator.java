/*
 * Scrubs a video through FastPlayer to move the wallpaper between aod, lock and home positions.
 * init must run first: it creates the player, reads the duration and frame rate, attaches the
 * surface and pauses. Each transition method interrupts queued steps, then posts a start to the
 * work handler. That start seeks to the last reported position, slices the remaining span into
 * per-frame VideoPlayAnimation steps along a decelerate curve, and applies them to the player. The
 * player callback reports positions through onPlayDone, which updates currentTime and drops
 * finished steps; mLock guards the queue that both paths touch.
 */
package com.miui.miwallpaper.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.animation.DecelerateInterpolator;

import com.miui.fastplayer.FastPlayer;
import com.miui.miwallpaper.utils.MediaUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class LinkVideoAnimator {

    /**
     * Pending steps; an entry is removed once its playDone returns true for a reported position.
     */
    final List<VideoPlayAnimation> mAnimationQueue = new LinkedList<>();

    private final String TAG;
    private final Object mLock = new Object();

    private FastPlayer mFastPlayer;
    private final Handler mWorkHandler;
    private final Context mContext;
    /**
     * Positions in microseconds, set in parseVideo: aod 0, lock 4,000,000 (4 s), home the full
     * video length.
     */
    private long aodTime;
    private long lockTime;
    private long homeTime;

    /**
     * Last position the player reported through onPlayDone, starting at 0; volatile because the
     * callback writes it and the work handler reads it.
     */
    private volatile long currentTime = 0;

    private long mTotalVideoTimeUs;
    /**
     * Kept at 60 when the video track has no KEY_FRAME_RATE or no video track is found.
     */
    private int mFrameRate = 60;

    public LinkVideoAnimator(Context context, Handler workHandler, int index) {
        TAG = getClass().getSimpleName() + "-" + index;
        mWorkHandler = workHandler;
        mContext = context;
    }

    public void init(String path, SurfaceHolder surfaceHolder) {
        initPlayer(mContext, path);
        parseVideo(path);
        configure(surfaceHolder);
    }

    private void initPlayer(Context context, String path) {
        mFastPlayer = new FastPlayer(context);
        mFastPlayer.setCallback((mode, code, extra) -> {
            // Only mode 13 callbacks are handled; their extra value is taken as the new playback
            // position.
            if (mode == 13) {
                Log.d(TAG, "playerModeChange:  mode=" + mode + " code=" + code + " extra=" + extra);
                onPlayDone(extra);
            }
            return 0;
        });
        try {
            mFastPlayer.addDataSource(context, Uri.parse(path), 0);
            mFastPlayer.setVideoScalingMode(2);
        } catch (IOException e) {
            // A failed data source is only logged, and the player is still configured and used
            // afterwards.
            Log.e(TAG, "initPlayer: fail", e);
        }
    }


    private void parseVideo(String path) {
        try {
            try (MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever()) {
                metadataRetriever.setDataSource(path);
                // The metadata duration is in milliseconds, so 6500 becomes 6,500,000 µs, which
                // also becomes homeTime below.
                mTotalVideoTimeUs = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                aodTime = 0;
                lockTime = 4_000_000;
                homeTime = mTotalVideoTimeUs;

                MediaExtractor extractor = new MediaExtractor();
                //  The file will be parsed synchronously here.
                extractor.setDataSource(path);
                int videoTrackIndex = MediaUtils.selectTrack(extractor);
                // Without a video track the method returns after the positions are already set,
                // leaving the frame rate at its default.
                if (videoTrackIndex < 0) {
                    miuix.util.Log.getFullLogger(mContext).error(TAG, "parseVideo fail, No video track found in MediaExtractor");
                    extractor.release();
                    return;
                }
                MediaFormat mediaFormat = extractor.getTrackFormat(videoTrackIndex);
                if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    mFrameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                }
                extractor.release();
                Log.i(TAG, "parseVideo: mTotalVideoTimeUs=" + mTotalVideoTimeUs + " frameRate=" + mFrameRate);
            }
        } catch (IOException e) {
            // Rethrown unchecked, so init fails instead of continuing with unparsed times.
            throw new RuntimeException(e);
        }
    }

    private void configure(SurfaceHolder surfaceHolder) {
        mFastPlayer.setSurface(surfaceHolder.getSurface());
        // Paused right after the surface is attached, so nothing plays until a transition seeks
        // and applies steps.
        mFastPlayer.pause();
    }

    private void start(long animStartTime, long animEndTime, long duration) {
        long currentTime1 = currentTime;
        // The seek to the last known position happens even when the request is then ignored.
        mFastPlayer.seekto(0, currentTime1, 0);
        if (currentTime1 == animEndTime) {
            Log.d(TAG, "start: ignore");
            return;
        }
        // Example: aodToLock with currentTime 2,000,000 gives expectTime 4,000,000, actualTime
        // 2,000,000 and actualDuration 750 ms of the 1500 ms.
        long expectTime = Math.abs(animEndTime - animStartTime);
        long actualTime = Math.abs(animEndTime - currentTime1);
        // Scale the duration by the remaining distance, never beyond the full duration
        long actualDuration = (long) ((((double) actualTime / expectTime) * duration));
        actualDuration = Math.min(actualDuration, duration);
        Log.d(TAG, "start: " +
                " expectTime=" + expectTime +
                " actualTime=" + actualTime +
                " actualDuration=" + actualDuration +
                " duration=" + duration +
                " animStartTime=" + animStartTime +
                " animEndTime=" + animEndTime +
                " currentTime1=" + currentTime1
        );

        // Steps start at the current position rather than animStartTime, so an interrupted
        // transition resumes from where playback stopped.
        List<VideoPlayAnimation> animations = create(currentTime1, animEndTime, actualDuration);
        synchronized (mLock) {
            mAnimationQueue.addAll(animations);
            Log.d(TAG, "start: mAnimationQueue=" + mAnimationQueue.size());
        }
        for (VideoPlayAnimation animation : animations) {
            // Every step is handed to the player at once, with the current position read at that
            // moment.
            animation.applyTo(mFastPlayer, currentTime);
        }
        Log.d(TAG, "start done: mAnimationQueue=" + mAnimationQueue.size());

        // After all steps are applied, any still queued get playDone(0, true) and are dropped, so
        // the queue is empty when start returns.
        reset();
    }

    public void onPlayDone(long extra) {
        currentTime = extra;
        synchronized (mLock) {
            // Drops each step whose playDone reports it finished at the reported position.
            mAnimationQueue.removeIf(videoPlayAnimation -> videoPlayAnimation.playDone(extra, false));
        }
    }


    private void reset() {
        synchronized (mLock) {
            for (VideoPlayAnimation animation : mAnimationQueue) {
                animation.playDone(0, true);
            }
            mAnimationQueue.clear();
        }
    }

    private void interruptAnimation() {
        synchronized (mLock) {
            for (VideoPlayAnimation animation : mAnimationQueue) {
                // Unlike reset, this calls the three-argument playDone with a final false.
                animation.playDone(0, true, false);
            }
            mAnimationQueue.clear();
        }
    }


    public void aodToLock() {
        // Runs on the caller's thread before the post, so steps from an earlier transition are
        // ended before the new start is even scheduled.
        interruptAnimation();

        mWorkHandler.post(() -> {
            start(aodTime, lockTime, 1500);
        });
    }

    public void lockToHome() {
        interruptAnimation();

        mWorkHandler.post(() -> {
            start(lockTime, homeTime, 2000);
        });
    }

    public void homeToAod() {
        interruptAnimation();

        mWorkHandler.post(() -> {
            // The end time is below the start time here, so create produces steps that walk the
            // video backwards.
            start(homeTime, aodTime, 2500);
        });
    }

    public void release() {
        interruptAnimation();
        mFastPlayer.release();
    }

    private List<VideoPlayAnimation> create(long startTime, long endTime, long duration) {
        List<VideoPlayAnimation> animations = new ArrayList<>();
        // At 60 fps a frame lasts about 16.67 ms, so 750 ms gives 45 steps; each step's duration
        // is truncated to 16 ms.
        float frameDuration = 1000f / mFrameRate;
        // A duration shorter than one frame gives zero steps and an empty list.
        int frameCount = (int) (duration / frameDuration);
        long dvalue = endTime - startTime;

        TimeInterpolator interpolator = new DecelerateInterpolator(1.5f);
        float value = 0;

        for (int frame = 1; frame <= frameCount; ++frame) {
            // Each step spans from the previous interpolated point to the next; value starts at 0
            // and reaches 1 at the last frame, so the steps run exactly from startTime to endTime,
            // in either direction by the sign of dvalue.
            long startTimeByValue = startTime + (long) (value * dvalue);
            float x = (float) frame / frameCount;
            value = interpolator.getInterpolation(x);
            long endTimeByValue = startTime + (long) (value * dvalue);
            Log.d(TAG, "LinkAodVideoEngine: duration=" + frameDuration +
                    " startTime=" + startTimeByValue +
                    " endTime=" + endTimeByValue +
                    " value=" + value
            );
            VideoPlayAnimation animation = new VideoPlayAnimation.Builder()
                    .duration((long) frameDuration)
                    .startTime(startTimeByValue)
                    .targetTime(endTimeByValue)
                    .videoFrameRate(mFrameRate)
                    .build();
            animations.add(animation);
        }
        return animations;
    }

    /**
     * Prints the work thread's id and the parsed timeline in microseconds.
     */
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.print(prefix);
        writer.print("Tid=");
        writer.println(mWorkHandler.getLooper().getThread().getId());
        writer.print(prefix);
        writer.print("mTotalVideoTimeUs=");
        writer.println(mTotalVideoTimeUs);
        writer.print(prefix);
        writer.print("aodTime=");
        writer.println(aodTime);
        writer.print(prefix);
        writer.print("homeTime=");
        writer.println(homeTime);
        writer.print(prefix);
        writer.print("lockTime=");
        writer.println(lockTime);
    }

}
