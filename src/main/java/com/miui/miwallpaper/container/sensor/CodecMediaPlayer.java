/*
 * Plays a sensor-driven video wallpaper by decoding frames with an asynchronous MediaCodec onto
 * the wallpaper surface, fed by a MediaExtractor. On a large screen outside angle mode it
 * autoplays from the frame after mSmallFrameCount toward mLargeFrameCount, paced by the wall
 * clock; in angle mode it seeks to frames chosen from the device angle or the spring animation.
 * Codec callbacks and most seek, start and teardown steps run on one HandlerThread, and
 * main-thread entry points post onto it. Input buffer indexes the decoder offers but the code
 * holds back are parked in mBufferIndexes and filled by checkQueueData after a seek. mState
 * follows the codec from CONFIGURED through FLUSHED, RUNNING and END_OF_STREAM back to
 * UNINITIALIZED, and setSurfaceHolder must come first because initPlayer returns without a
 * surface.
 */
package com.miui.miwallpaper.container.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.miui.miwallpaper.utils.MediaUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

import miuix.animation.physics.SpringForce;
import miuix.util.Log;

public class CodecMediaPlayer extends SensorMediaPlayer implements ISenSorMediaPlayer {

    /**
     * Codec lifecycle as recorded by setState; startDecode, seekToFrameOnWorkThread and
     * releaseMediaCodec branch on it.
     */
    private enum CodecState {
        UNINITIALIZED,
        CONFIGURED,
        FLUSHED,
        RUNNING,
        END_OF_STREAM,
        ERROR
    }

    /**
     * Compared both with a buffer index and with the readSampleData result, which is -1 once the
     * track has no more samples.
     */
    private static final int SAMPLES_EOF = -1;
    private final String TAG;
    private final Context mContext;
    /**
     * Volatile because refreshSurface and onVisibilityChanged read it on the caller's thread while
     * the work thread writes it.
     */
    private volatile CodecState mState = CodecState.UNINITIALIZED;
    private MediaCodec mMediaCodec;
    private MediaExtractor mMediaExtractor;
    private int mStiffNess = 10;
    /**
     * Consumed by the next autoplay output callback, which re-anchors mStartSystemTime at that
     * frame so pacing restarts from the current time instead of an old anchor.
     */
    private volatile boolean mNeedResetStartTime;
    /**
     * Set when autoplay begins on a large screen; the first fed sample afterwards decides whether
     * the seek landed before frame mSmallFrameCount + 1.
     */
    private boolean mNeedSkipSomeFrame;
    /**
     * Presentation time in microseconds of the frame being sought; each angle-mode output is
     * compared with it to set mInTargetFrame.
     */
    private volatile long mTargetFrameTime; // Atomic access is required
    /**
     * Once true, angle-mode input buffers are parked instead of fed, so the decoder rests on the
     * target frame until the next seek.
     */
    private volatile boolean mInTargetFrame;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Serialises codec and extractor creation, flush and release, and guards mSurfaceHolder
     * between release() and initPlayer.
     */
    private final Object lock = new Object();
    public boolean mIsChangeWallpaperEffect;

    private HandlerThread mCodecWorkThread;
    private Handler mCodecWorkHandler;

    /**
     * Indexes belong to the current codec session only, so flush and releaseMediaCodec clear the
     * queue.
     */
    private final Queue<Integer> mBufferIndexes;

    /**
     * Runs on mCodecWorkHandler, because createPlayer passes that handler to setCallback.
     */
    private final MediaCodec.Callback mMediaCodecBufferCallback = new MediaCodec.Callback() {

        // Wall-clock time in microseconds that autoplay treats as presentation time 0.
        private long mStartSystemTime;

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
            // The first input callback after start or flush marks the codec running; startDecode
            // flushes it again if it is RUNNING.
            if (mState == CodecState.FLUSHED) {
                setState(CodecState.RUNNING);
            }
            ByteBuffer inputBuffer = null;
            try {
                inputBuffer = mMediaCodec.getInputBuffer(index);
            } catch (Exception e) {
                Log.e(TAG, "getInputBuffer fail" + e);
            }
            // A buffer that could not be fetched is neither queued nor parked.
            if (inputBuffer == null) {
                return;
            }
            // Time and flags are read before any advance, so they describe the sample just copied;
            // read is -1 at the end of the track.
            int read = mMediaExtractor.readSampleData(inputBuffer, 0);
            long sampleTime = mMediaExtractor.getSampleTime();
            int flag = getSampleFlags();
            Log.i(TAG, "onInputBufferAvailable, index = " + index + ", read = " + read
                    + ", time = " + sampleTime + ", flag = " + flag + ", mState = " + mState
                    + ", mVisible = " + mVisible + ", mInTargetFrame = " + mInTargetFrame
                    + ", mNeedSkipSomeFrame = " + mNeedSkipSomeFrame
                    + ", mPlayWithAngel = " + mPlayWithAngel);

            if (index == SAMPLES_EOF) {
                return;
            }
            if (read >= 0) {
                // Samples past frame mLargeFrameCount return without queueing or parking the
                // buffer, so decoding goes no further than the last large-screen frame.
                if (sampleTime > getFrameTime(mLargeFrameCount)) {
                    return;
                }
                // Samples are fed while visible, or when the sample is exactly the lock frame, so
                // a hidden wallpaper can still decode that frame.
                if (mVisible || sampleTime == getFrameTime(mSmallFrameCount)) {
                    if (mNeedSkipSomeFrame) {
                        mNeedSkipSomeFrame = false;
                        // SEEK_TO_CLOSEST_SYNC can land before frame mSmallFrameCount + 1; on a
                        // large screen such an earlier sample is stepped over once without being
                        // queued.
                        if (!currentIsLargeScreen()
                                || sampleTime >= getFrameTime(mSmallFrameCount + 1)) {
                            if (!mPlayWithAngel) {
                                queueInputBuffer(index, read, sampleTime, flag);
                                mMediaExtractor.advance();
                            } else if (!mInTargetFrame) {
                                queueInputBuffer(index, read, sampleTime, flag);
                            } else {
                                mBufferIndexes.add(index);
                            }
                        } else {
                            mMediaExtractor.advance();
                        }
                    } else {
                        if (!mPlayWithAngel) {
                            queueInputBuffer(index, read, sampleTime, flag);
                            mMediaExtractor.advance();
                        } else if (!mInTargetFrame) {
                            queueInputBuffer(index, read, sampleTime, flag);
                        } else {
                            mBufferIndexes.add(index);
                        }
                    }
                } else {
                    // While hidden in autoplay, the time anchor is marked for reset so frames
                    // resumed later are not paced against the time that passed.
                    if (!mPlayWithAngel) {
                        mNeedResetStartTime = true;
                    }
                    // Right after autoplay starts, hidden frames keep feeding until a sample lies
                    // past frame mSmallFrameCount + 1; otherwise the buffer is parked.
                    if (mNeedSkipSomeFrame && !mPlayWithAngel) {
                        if (sampleTime > getFrameTime(mSmallFrameCount + 1)) {
                            mNeedSkipSomeFrame = false;
                        }
                        queueInputBuffer(index, read, sampleTime, flag);
                        mMediaExtractor.advance();
                    } else {
                        mBufferIndexes.add(index);
                    }
                }
                return;
            }
            // read is negative here; at end of track an autoplay run ends once by switching to
            // angle mode and queueing an empty end-of-stream buffer.
            if (mVisible || read == SAMPLES_EOF) {
                if (mState != CodecState.END_OF_STREAM && !mPlayWithAngel && !mNeedSkipSomeFrame) {
                    setPlayWithAngel(true);
                    setState(CodecState.END_OF_STREAM);
                    queueInputBuffer(index, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // On the main thread the angle animation restarts from 175 degrees, and the
                    // last known device angle is reapplied unless it is still -1.
                    mMainHandler.post(() -> {
                        //Angle with playback from the back to the locking position
                        mAnimStartAngle = 175.0f;
                        if (mDeviceAngel != -1) {
                            onSensorAngelChange(mDeviceAngel);
                        }
                    });
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index, @NonNull MediaCodec.BufferInfo info) {
            // Only outputs carrying data are rendered; empty ones such as the end-of-stream output
            // are released without rendering.
            boolean shouldRelease = info.size > 0;
            long presentationTimeUs = info.presentationTimeUs;
            Log.i(TAG, "onOutputBufferAvailable, index = " + index
                    + ", presentationTimeUs = " + presentationTimeUs + ", shouldRender = " + shouldRelease
                    + ", info.size = " + info.size + ", flag = " + info.flags + ", mPlayWithAngel = " + mPlayWithAngel);

            if (!mPlayWithAngel) {
                // A frame at timestamp 0 always re-anchors the clock, so each pass from the start
                // is paced afresh.
                if (presentationTimeUs == 0) {
                    mStartSystemTime = System.nanoTime() / 1000;
                }
                long nowTime = System.nanoTime() / 1000;
                // Paces autoplay against the wall clock, anchored at the frame with timestamp 0 or,
                // as autoplay starts past it, at its first frame.
                // With mStartSystemTime = 1,000,000 us, pts = 33,333 us and now = 1,010,000 us, it
                // sleeps 23,333 us, passed as 23 ms plus 333,000 ns. The sleep blocks the codec
                // work thread, so posted seeks wait behind it.
                long sleepTimeUsec = mStartSystemTime + presentationTimeUs - nowTime;
                if (sleepTimeUsec > 0) {
                    try {
                        long millis = sleepTimeUsec / 1000;
                        int nanos = (int) (sleepTimeUsec % 1000) * 1000;
                        Log.i(TAG, "before sleep, millis = " + millis + ", nanos = " + nanos);
                        Thread.sleep(millis, nanos);
                    } catch (Exception e) {
                        Log.e(TAG, "sleep fail:" + e);
                    }
                }

                // nowTime was taken before the sleep; with now = 5,000,000 us and pts = 1,000,000
                // us the anchor becomes 4,000,000 us, so the next frame at 1,016,666 us waits
                // until about 5,016,666 us.
                if (mNeedResetStartTime) {
                    mNeedResetStartTime = false;
                    mStartSystemTime = nowTime - presentationTimeUs;
                    Log.i(TAG, "sleepTimeUsec = " + sleepTimeUsec + ", nowTime = " + nowTime + ", mStartSystemTime = " + mStartSystemTime);
                }
                releaseOutputBuffer(index, shouldRelease);
            } else {
                Log.i(TAG, "value diff = " + (mTargetFrameTime - presentationTimeUs));
                // Match is decided by isWantFrameEqual; it stops further input in
                // onInputBufferAvailable once the target is reached.
                mInTargetFrame = isWantFrameEqual(mTargetFrameTime, presentationTimeUs);
                releaseOutputBuffer(index, shouldRelease);
            }
        }

        @Override
        public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
            Log.getFullLogger(mContext).error(TAG, "onError e = " + e);
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
            Log.getFullLogger(mContext).info(TAG, "onOutputFormatChanged");
            // Reapplies crop-to-fit scaling after a format change, as createPlayer sets it at
            // configure time.
            if (mMediaCodec != null) {
                mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        }
    };

    /**
     * Each instance starts its own work thread here, which runs until destroy quits it.
     */
    public CodecMediaPlayer(Context context, String tagPrefix, int mPlayMode) {
        TAG = tagPrefix + "CMP-" + mPlayMode;
        mContext = context;
        mCodecWorkThread = new HandlerThread("CodecWorkThread");
        mCodecWorkThread.start();
        mCodecWorkHandler = new Handler(mCodecWorkThread.getLooper());
        mBufferIndexes = new ArrayDeque<>();
    }

    @Override
    public void setPlayParams(String path, int lockScreenFrameCount, int angel60FrameCount, int stiffness) {
        super.setPlayParams(path, lockScreenFrameCount, angel60FrameCount, stiffness);
        mStiffNess = stiffness;
        // Spring stiffness comes from the caller; a damping ratio of 1.0 is critical damping, so
        // the animated angle settles without overshoot.
        SpringForce spring = new SpringForce();
        spring.setStiffness(mStiffNess);
        spring.setDampingRatio(1.0f);
        mSpringAnimator.setSpring(spring);
        mSpringAnimator.setStartValue(0);
    }

    /**
     * initPlayer is posted so the codec is built on the work thread that also receives its
     * callbacks.
     */
    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        Log.getFullLogger(mContext).info(TAG, "setSurfaceHolder thread");
        mSurfaceHolder = surfaceHolder;
        mCodecWorkHandler.post(this::initPlayer);
    }

    /**
     * Held under lock so a concurrent release() cannot clear the surface mid-build. A small screen
     * starts in angle mode on the lock frame, where the forced seek also starts the codec; a large
     * screen autoplays from the frame after the lock frame, targeting frame mLargeFrameCount.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public void initPlayer() {
        synchronized (lock) {
            if (mSurfaceHolder == null) {
                return;
            }
            createPlayer();
            if (!currentIsLargeScreen()) {
                setPlayWithAngel(true);
                setTargetFrameTime(getFrameTime(mSmallFrameCount));
                seekToFrameOnWorkThread(getFrameTime(mSmallFrameCount), true);
            } else {
                setPlayWithAngel(false);
                mNeedSkipSomeFrame = true;
                mNeedResetStartTime = true;
                setTargetFrameTime(getFrameTime(mLargeFrameCount));
                mMediaExtractor.seekTo(getFrameTime(mSmallFrameCount + 1), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                startDecode();
            }

            // One-shot flag: it lets canStart allow a start during this build and is then cleared.
            if (mIsChangeWallpaperEffect) {
                mIsChangeWallpaperEffect = false;
            }
        }
    }

    /**
     * Builds extractor and decoder for mSensorPath on the current surface; any failure logs and
     * returns with mState unchanged. The lock is reentrant, so calls from initPlayer or flush,
     * which already hold it, proceed.
     */
    private void createPlayer() {
        synchronized (lock) { // ensure we never create a new session while resetting
            mMediaExtractor = new MediaExtractor();
            try {
                mMediaExtractor.setDataSource(mSensorPath);
            } catch (IOException e) {
                Log.getFullLogger(mContext).error(TAG, "createPlayer: setDataSource error", e);
                return;
            }
            int mMediaTrackIndex = MediaUtils.selectTrack(mMediaExtractor);
            if (mMediaTrackIndex < 0) {
                Log.getFullLogger(mContext).error(TAG, "createPlayer: fail, No video track found in MediaExtractor");
                return;
            }
            mMediaExtractor.selectTrack(mMediaTrackIndex);
            MediaFormat mMediaFormat = mMediaExtractor.getTrackFormat(mMediaTrackIndex);
            // Falls back to 60 when the container does not report a frame rate.
            mFrameRate = mMediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 60;
            try {
                mMediaCodec = MediaCodec.createDecoderByType(mMediaFormat.getString(MediaFormat.KEY_MIME));
            } catch (IOException e) {
                Log.getFullLogger(mContext).error(TAG, "createPlayer: createDecoderByType fail", e);
                return;
            }
            // The callback has to be set before configure for MediaCodec to run in asynchronous
            // mode.
            mMediaCodec.setCallback(mMediaCodecBufferCallback, mCodecWorkHandler);
            mMediaCodec.configure(mMediaFormat, mSurfaceHolder.getSurface(), null, 0);
            // The codec is only configured here; startDecode starts it later so canStart can still
            // hold it back.
            setState(CodecState.CONFIGURED);
            mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    @Override
    public void updateCurrentWallpaper() {
        // Full teardown and rebuild on the work thread, so a new mSensorPath takes effect.
        mCodecWorkHandler.post(() -> {
            releaseMediaCodec();
            initPlayer();
        });
    }

    /**
     * Converts a frame index to a time and posts the seek, so main-thread callers never touch the
     * codec directly.
     */
    private void seekToFrameByIndex(int index, boolean must) {
        mCodecWorkHandler.post(() -> {
            seekToFrameOnWorkThread(getFrameTime(index), must);
        });
    }

    // use in work thread
    @SuppressLint("SwitchIntDef")
    private void seekToFrameOnWorkThread(long timeNeed, boolean must) {
        // Moves the extractor to timeNeed and restarts decoding as the codec state requires, then
        // refills parked buffers from the new position.
        Log.getFullLogger(mContext).info(TAG, "seekToFrameOnWorkThread, mState = " + mState + ", "
                + "nowTime = " + mTargetFrameTime + ", targetTime = " + timeNeed + ", mPlayWithAngel = " + mPlayWithAngel + ","
                + " force = " + must);
        // Unforced seeks are dropped when the target is unchanged or autoplay is running, so
        // repeated animation frames neither reseek nor interrupt autoplay.
        if (!must && (timeNeed == mTargetFrameTime || !mPlayWithAngel)) {
            Log.getFullLogger(mContext).warn(TAG, "seekToFrameOnWorkThread: return");
            return;
        }
        setTargetFrameTime(timeNeed);
        // A codec past end-of-stream takes no more input until it is flushed; in asynchronous mode
        // it then needs start(), which startDecode performs from FLUSHED.
        if (mState == CodecState.END_OF_STREAM) {
            flush(null);
            mMediaExtractor.seekTo(timeNeed, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mInTargetFrame = false;
            startDecode();
            checkQueueData();
        } else {
            mInTargetFrame = false;
            mMediaExtractor.seekTo(timeNeed, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // A forced seek while running flushes out frames decoded from the old position; an
            // unforced one only moves the extractor and lets queued input drain.
            if (must && mState == CodecState.RUNNING) {
                flush(null);
                startDecode();
            }
            // The first seek after createPlayer starts the codec here.
            if (mState == CodecState.CONFIGURED) {
                startDecode();
            }
            checkQueueData();
        }
    }

    /**
     * feed the pending input buffers with sample data
     *
     * @return whether any buffer was queued
     */
    private boolean checkQueueData() {
        // Parked indexes are drained in FIFO order, each filled from the extractor's current
        // position; an index whose buffer is null, or whose flags read as -1, is dropped.
        if (mBufferIndexes.isEmpty()) {
            Log.i(TAG, "checkQueueData mBufferIndexes isEmpty");
            return false;
        }
        boolean queued = false;
        while (true) {
            Integer index = mBufferIndexes.poll();
            if (index == null) {
                return queued;
            }
            ByteBuffer buffer = null;
            try {
                buffer = mMediaCodec.getInputBuffer(index);
            } catch (Exception e) {
                Log.e(TAG, "getInputBuffer index = " + index + ", fail" + e);
            }
            if (buffer == null) {
                Log.e(TAG, "getInputBuffer returned null for index " + index);
                continue;
            }
            int size = mMediaExtractor.readSampleData(buffer, 0);
            // End of track stops draining; indexes still in the queue stay parked.
            if (size < 0) {
                break;
            }
            long presentationTimeUs = mMediaExtractor.getSampleTime();
            int flags = getSampleFlags();
            Log.i(TAG, "sendFrame queueInputBuffer index = " + index + ", flags=" + flags);
            if (flags != -1) {
                queueInputBuffer(index, size, presentationTimeUs, flags);
                queued = true;
            }
        }

        Log.i(TAG, "No more sample data available");
        return queued;
    }

    /**
     * Offset is always 0; failures are logged and swallowed, so callers continue as if the buffer
     * had been queued.
     */
    private void queueInputBuffer(int index, int size, long timestamp, int flag) {
        Log.i(TAG, "queueInputBuffer, index = " + index);
        try {
            mMediaCodec.queueInputBuffer(index, 0, size, timestamp, flag);
        } catch (Exception e) {
            Log.e(TAG, "queueInputBuffer fail:" + e);
        }
    }

    private void releaseOutputBuffer(int index, boolean shouldRender) {
        Log.i(TAG, "releaseOutputBuffer, index = " + index + ", shouldRender = " + shouldRender);
        try {
            mMediaCodec.releaseOutputBuffer(index, shouldRender);
        } catch (Exception e) {
            // In angle mode a failed release marks the target as not yet shown, so
            // onInputBufferAvailable keeps feeding input.
            if (mPlayWithAngel) {
                mInTargetFrame = false;
            }
            Log.e(TAG, "releaseOutputBuffer fail:" + e);
        }
    }

    /**
     * Redraws after a surface change with forced seeks, which run even when the target is
     * unchanged. Large-screen autoplay only re-shows frame mLargeFrameCount once it has reached
     * end-of-stream, large-screen angle mode re-seeks to the current target, and a small screen
     * returns to the lock frame.
     */
    @Override
    public void refreshSurface() {
        Log.getFullLogger(mContext).info(TAG, "refreshSurface IsLargeScreen = " + currentIsLargeScreen()
                + ", mPlayWithAngel = " + mPlayWithAngel + ", setState = " + mState
                + ", mInTargetFrame = " + mInTargetFrame + ", mTargetFrameTime = " + mTargetFrameTime
                + " mSmallFrameCount = " + mSmallFrameCount);
        if (currentIsLargeScreen()) {
            if (!mPlayWithAngel) {
                if (mState == CodecState.END_OF_STREAM) {
                    seekToFrameByIndex(mLargeFrameCount, true);
                }
            } else {
                mCodecWorkHandler.post(() -> seekToFrameOnWorkThread(mTargetFrameTime, true));
            }
        } else {
            seekToFrameByIndex(mSmallFrameCount, true);
        }
    }

    /**
     * Repeated calls with the same value are ignored, and becoming visible before a codec exists
     * is left to initPlayer. Visible on a small screen shows the lock frame; large-screen autoplay
     * resumes on the work thread; large-screen angle mode reapplies the last device angle. Hiding
     * only cancels the animator.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public void onVisibilityChanged(boolean visiable) {
        Log.getFullLogger(mContext).info(TAG, "onVisibilityChanged, mVisible = " + mVisible
                + ", visible = " + visiable + ", currentIsLargeScreen = " + currentIsLargeScreen() + ", "
                + "mPlayWithAngel = " + mPlayWithAngel + ", mState = " + mState);
        if (mVisible == visiable) {
            return;
        }
        mVisible = visiable;
        if (visiable) {
            if (mState == CodecState.UNINITIALIZED) {
                return;
            }
            if (!currentIsLargeScreen()) {
                setPlayWithAngel(true);
                seekToFrameByIndex(mSmallFrameCount, true);
            } else if (!mPlayWithAngel) {
                Log.getFullLogger(mContext).info(TAG, "continue auto play");
                mCodecWorkHandler.post(() -> {
                    // CONFIGURED starts fresh and FLUSHED is flushed again before seeking to
                    // mTargetFrameTime; any other state only gets its parked buffers refilled.
                    switch (mState) {
                        case CONFIGURED: {
                            mMediaExtractor.seekTo(mTargetFrameTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            startDecode();
                            break;
                        }
                        case FLUSHED: {
                            flush(null);
                            mMediaExtractor.seekTo(mTargetFrameTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            startDecode();
                            break;
                        }
                    }
                    checkQueueData();
                });
            } else {
                if (mDeviceAngel != -1) {
                    onSensorAngelChange(mDeviceAngel);
                }
            }
        } else {
            cancelAnimator();
        }
    }

    @Override
    public void onScreenOrientationChanged() {

    }

    /**
     * The animator is cancelled on the caller's thread before the codec is reconfigured on the
     * work thread.
     */
    @Override
    public void onSwitchScreen() {
        cancelAnimator();
        mCodecWorkHandler.post(this::onSwitchScreenOnWorkThread);
    }

    // use in work thread
    private void onSwitchScreenOnWorkThread() {
        // Resets the animation start angle to 60 and reconfigures for the new screen size.
        Log.getFullLogger(mContext).info(TAG,"onSwitchScreenOnWorkThread, currentIsLargeScreen = "
                + currentIsLargeScreen() + ", mPlayWithAngel = " + mPlayWithAngel);
        mAnimStartAngle = 60.f;
        // Large screen: autoplay from the frame after the lock frame; parked indexes are dropped
        // because startDecode flushes a running codec anyway.
        if (currentIsLargeScreen()) {
            setPlayWithAngel(false);
            mNeedSkipSomeFrame = true;
            mNeedResetStartTime = true;
            mBufferIndexes.clear();
            setTargetFrameTime(getFrameTime(mLargeFrameCount));
            mMediaExtractor.seekTo(getFrameTime(mSmallFrameCount + 1), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            startDecode();
        } else {
            // Small screen: the codec is started or flushed first, then a forced angle-mode seek
            // shows the lock frame.
            startDecode();
            if (!mPlayWithAngel) {
                setPlayWithAngel(true);
            }
            seekToFrameOnWorkThread(getFrameTime(mSmallFrameCount), true);
        }
    }

    private void setTargetFrameTime(long mTime) {
        Log.i(TAG, "setTargetFrameTime = " + mTime);
        mTargetFrameTime = mTime;
    }

    /**
     * A running codec is flushed first, with a full rebuild if the flush fails; start() then runs
     * only when canStart allows it and the codec is CONFIGURED or FLUSHED. Asynchronous mode needs
     * start() again after every flush.
     */
    @SuppressLint("SwitchIntDef")
    private void startDecode() {
        Log.getFullLogger(mContext).info(TAG, "startDecode, mState = " + mState + " canStart() : " + canStart());
        if (mState == CodecState.RUNNING) {
            flush(() -> {
                releaseMediaCodec();
                initPlayer();
            });
            setState(CodecState.FLUSHED);
        }
        if (canStart() && (mState == CodecState.CONFIGURED || mState == CodecState.FLUSHED)) {
            try {
                mMediaCodec.start();
                // FLUSHED until the first input callback moves it to RUNNING.
                setState(CodecState.FLUSHED);
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "mMediaCodec start fail", e);
            }
        }
    }

    /**
     * A lock-screen engine does not start its decoder while mController reports the same sensor
     * wallpaper, unless a wallpaper-effect change is pending.
     */
    private boolean canStart() {
        return !mIsLockScreenEngine || !mController.isSameSensorWallpaper() || mIsChangeWallpaperEffect;
    }

    private void setState(CodecState newState) {
        Log.getFullLogger(mContext).info(TAG, "set state = " + newState);
        mState = newState;
    }

    /**
     * One-shot; initPlayer clears it after the next build.
     */
    public void setIsChangeWallpaperEffect(boolean isChangeWallpaperEffect) {
        mIsChangeWallpaperEffect = isChangeWallpaperEffect;
    }

    /**
     * The spring value is offset by 60 degrees before being mapped to a frame; an index of 0 or
     * below clamps to the frame after the lock frame. Seeks are unforced, so unchanged frames are
     * skipped.
     */
    @Override
    public void animationUpdate(float value) {
        int timeIndex = getFrameForAngel(value - 60.0f);
        if (timeIndex <= 0) {
            seekToFrameByIndex(mSmallFrameCount + 1, false);
        } else {
            seekToFrameByIndex(timeIndex, false);
        }
    }

    /**
     * Folding switches to angle mode on the work thread; unfolding changes nothing here.
     */
    @Override
    public void onFoldDisplayChanged(boolean isFolded) {
        if (isFolded) {
            mCodecWorkHandler.post(() -> setPlayWithAngel(false));
        }
    }

    /**
     * quitSafely lets messages already due, such as release's posted cleanup, run before the
     * thread stops.
     */
    @Override
    public void destroy() {
        mCodecWorkHandler = null;
        mCodecWorkThread.quitSafely();
        mCodecWorkThread = null;

        super.destroy();
    }

    /**
     * Clearing the surface under lock makes a later initPlayer return early; cleanup is posted
     * behind pending work-thread tasks, and the callback runs after the codec and extractor are
     * freed.
     */
    @Override
    public void release(Consumer<Boolean> onReleased) {
        cancelAnimator();
        synchronized (lock) {
            mSurfaceHolder = null;
        }

        mCodecWorkHandler.post(() -> {
            releaseMediaCodec();
            if (mMediaExtractor != null) {
                mMediaExtractor.release();
                mMediaExtractor = null;
            }

            ISenSorMediaPlayer.super.release(onReleased);
        });
    }

    /**
     * Prints the playback state for diagnostics.
     */
    @Override
    public void dump(String tag, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("mMediaCodec = " + mMediaCodec);
        writer.println("mMediaExtractor = " + mMediaExtractor);
        writer.println("mState = " + mState);
        writer.println("mVisible = " + mVisible);
        writer.println("mAnimStartAngle = " + mAnimStartAngle);
        writer.println("mTargetFrameTime = " + mTargetFrameTime);
        writer.println("mInTargetFrame = " + mInTargetFrame);
        writer.println("mPlayWithAngel = " + mPlayWithAngel);
        writer.println("mDeviceAngel = " + mDeviceAngel);
        writer.println("mSensorPath = " + mSensorPath);
        writer.println("mLargeMode = " + currentIsLargeScreen());
        writer.println("mLargeFrameCount = " + mLargeFrameCount);
        writer.println("mSmallFrameCount = " + mSmallFrameCount);
        writer.println("mFrameRate = " + mFrameRate);
    }

    /**
     * Parked indexes are cleared because a flush invalidates them. On failure the fallback runs if
     * given, otherwise the codec is rebuilt through createPlayer, which leaves it CONFIGURED so
     * startDecode can start it again.
     */
    @SuppressLint("SwitchIntDef")
    private void flush(Runnable fallback) {
        synchronized (lock) {
            try {
                mMediaCodec.flush();
                mBufferIndexes.clear();
                setState(CodecState.FLUSHED);
            } catch (Exception e) {
                Log.e(TAG, "flush: error", e);
                if (fallback != null) {
                    fallback.run();
                } else {
                    releaseMediaCodec();
                    createPlayer();
                }
            }
        }
    }

    /**
     * Returns -1 when the extractor throws; checkQueueData drops such a sample, while
     * onInputBufferAvailable passes the value on unchanged.
     */
    private int getSampleFlags() {
        int flag = -1;
        try {
            flag = mMediaExtractor.getSampleFlags();
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "getSampleFlags error" + e.getMessage());
        }
        return flag;
    }

    /**
     * reset is skipped in UNINITIALIZED; errors are logged and the reference is dropped
     * regardless. The extractor is left in place for createPlayer to replace or for release() to
     * free.
     */
    @SuppressLint("SwitchIntDef")
    private void releaseMediaCodec() {
        synchronized (lock) {
            Log.getFullLogger(mContext).info(TAG, "releaseMediaCodec: " + mMediaCodec);
            mBufferIndexes.clear();
            if (mMediaCodec != null) {
                try {
                    switch (mState) {
                        case UNINITIALIZED: {
                            break;
                        }
                        default: {
                            mMediaCodec.reset();
                            break;
                        }
                    }
                    mMediaCodec.release();
                } catch (Exception e) {
                    Log.getFullLogger(mContext).error(TAG, "releaseMediaCodec: error", e);
                }
                mMediaCodec = null;
            }
            setState(CodecState.UNINITIALIZED);
        }
    }
}
