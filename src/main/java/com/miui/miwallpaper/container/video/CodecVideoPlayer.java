/*
 * Decodes a video on demand to show single frames on a surface. MediaCodec runs in asynchronous
 * mode with callbacks on the caller-supplied work handler, while seeks run on a private
 * high-priority thread. The input-buffer callback pushes free buffer indices into a shared deque
 * and wakes the seek thread. That thread waits for an index, reads the sync sample nearest the
 * requested frame into the buffer and queues it, and each decoded output is released straight to
 * the surface. Calls go prepare, start, any number of seekToAsync, then destroy, and mLock guards
 * the state and the creation flag.
 */
package com.miui.miwallpaper.container.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.utils.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Optional;

import miuix.util.Log;

public class CodecVideoPlayer {
    /**
     * How long, in ms, the seek thread keeps its raised priority after a burst of seeks begins.
     */
    private static final int MAX_ANIMATION_DURATION_MS = 6000;
    private final Context mContext;
    private final Handler mWorkHandler;
    private final HandlerThread mSeekWorker;
    private final Handler mSeekHandler;

    private MediaExtractor mMediaExtractor;
    private MediaCodec mMediaCodec;
    /**
     * Holds indices of codec input buffers handed over by onInputBufferAvailable and not yet
     * filled. It is guarded by its own monitor, not by mLock.
     */
    private final Deque<Integer> mAvailableBuffer = new LinkedList<>();
    /**
     * True only after createPlayer succeeds fully. destroy uses it to decide whether the codec
     * must be stopped and released.
     */
    private boolean mPlayedCreated;
    private final Object mLock = new Object();
    private final String TAG;
    private final String LOG_PRE;
    /**
     * Drops the seek thread back to default priority. seekToAsync posts it delayed and checks for
     * it to tell whether a boost is already active.
     */
    private final Runnable mCancelVipTask = () -> Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    private PlayerCallback mCallback;
    private PlayerState mCurrentState;
    private int mFrameRate;

    private enum PlayerState {
        PLAYER_UNINITIALIZED,
        PLAYER_CONFIGURED,
        PLAYER_ERROR,
        PLAYER_RUNNING,
        PLAYER_FLUSHED,
        PLAYER_END_OF_STREAM,
        PLAYER_RELEASED
    }

    /**
     * The seek thread is started here and its priority raised at once, so it exists before
     * prepare. The codec itself is not created until prepare.
     */
    public CodecVideoPlayer(Context context, int scene, Handler handler, String tag) {
        TAG = "CVPlayer-" + tag;
        LOG_PRE = "linkageVideo-";
        mPlayedCreated = false;
        mContext = context;
        mWorkHandler = handler;
        mSeekWorker = new HandlerThread("SeekWorker-" + scene);
        mSeekWorker.start();
        mSeekHandler = new Handler(mSeekWorker.getLooper());
        mSeekHandler.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO));
        setStateLocked(PlayerState.PLAYER_UNINITIALIZED);
    }

    public void prepare(Uri uri, SurfaceHolder surfaceHolder) {
        createPlayer(uri, surfaceHolder);
    }

    /**
     * Any failure returns early, leaving the state UNINITIALIZED and mPlayedCreated false, so
     * start does nothing and destroy skips the codec. The extractor may still be set, and destroy
     * releases it.
     */
    private void createPlayer(Uri uri, SurfaceHolder surfaceHolder) {
        mMediaExtractor = new MediaExtractor();

        try {
            mMediaExtractor.setDataSource(mContext, uri, null);
        } catch (IOException e) {
            Log.getFullLogger(mContext).error(TAG, LOG_PRE + "initPlayer fail, setDataSource occur error", e);
            return;
        }

        int videoTrack = MediaUtils.selectTrack(mMediaExtractor);
        if (videoTrack < 0) {
            Log.getFullLogger(mContext).error(TAG, LOG_PRE + "initPlayer fail, No video track found in MediaExtractor");
            return;
        }
        mMediaExtractor.selectTrack(videoTrack);
        MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(videoTrack);
        // Set to 0 when the track has no frame rate, in which case getFrameTime assumes 60.
        mFrameRate = mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                ? mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
        try {
            String type = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(type)) {
                Log.getFullLogger(mContext).error(TAG, LOG_PRE + "createDecoderByType type is null");
                return;
            }
            mMediaCodec = MediaCodec.createDecoderByType(type);
        } catch (IOException e) {
            Log.getFullLogger(mContext).error(TAG, LOG_PRE + "createDecoderByType fail", e);
            return;
        }

        // The callback is set before configure so the codec runs in asynchronous mode. Its events
        // arrive on the work handler's thread.
        mMediaCodec.setCallback(mMediaCodecBufferCallback, mWorkHandler);
        mMediaCodec.configure(mediaFormat, surfaceHolder.getSurface(), null, 0);
        mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        synchronized (mLock) {
            setStateLocked(PlayerState.PLAYER_CONFIGURED);
            mPlayedCreated = true;
        }
    }

    /**
     * Only a CONFIGURED player starts. Calls before a successful prepare, and repeated calls, are
     * ignored.
     */
    public void start() {
        synchronized (mLock) {
            Log.getFullLogger(mContext).info(TAG, LOG_PRE + "start mCurrentState=" + mCurrentState );
            if (mCurrentState == PlayerState.PLAYER_CONFIGURED) {
                mMediaCodec.start();
                setStateLocked(PlayerState.PLAYER_RUNNING);
            }
        }
    }

    /**
     * The boost and its 6 s reset are scheduled only if no reset is already pending. In a burst of
     * seeks the priority therefore drops 6 s after the first seek, not the last. Seeks run one at
     * a time in the order they were posted.
     */
    public void seekToAsync(int frameTime) {
        if (!mSeekHandler.hasCallbacks(mCancelVipTask)) {
            mSeekHandler.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO));
            mSeekHandler.postDelayed(mCancelVipTask, MAX_ANIMATION_DURATION_MS);
        }

        mSeekHandler.post(() -> seekToInternal(frameTime));
    }

    /**
     * Runs on the seek thread and feeds one sample per call: the sync sample closest to the target
     * time. The decoder therefore shows that key frame rather than the exact requested frame.
     */
    private void seekToInternal(int frameTime) {
        Log.getFullLogger(mContext).info(TAG, LOG_PRE + "seekTo frame=" + frameTime );
        mMediaExtractor.seekTo(getFrameTime(frameTime), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        int index;
        synchronized (mAvailableBuffer) {
            // Blocks the seek thread until onInputBufferAvailable adds an index. An interrupt is
            // logged and the wait resumes.
            while (mAvailableBuffer.isEmpty()) {
                try {
                    Log.getFullLogger(mContext).info(TAG, LOG_PRE + "seekTo wait buffer");
                    mAvailableBuffer.wait();
                    Log.getFullLogger(mContext).info(TAG, LOG_PRE + "seekTo wait buffer done");
                } catch (InterruptedException e) {
                    Log.getFullLogger(mContext).error(TAG, LOG_PRE + "wait buffer fail", e);
                }
            }
            index = Optional.ofNullable(mAvailableBuffer.poll()).orElse(-1);
        }
        if (index == -1) {
            Log.getFullLogger(mContext).error(TAG, LOG_PRE + "seekToInternal index -1");
            return;
        }

        ByteBuffer inputBuffer = null;
        try {
            inputBuffer = mMediaCodec.getInputBuffer(index);
        } catch (Exception e) {
            Log.e(TAG, LOG_PRE + "getInputBuffer fail", e);
        }
        if (inputBuffer == null) {
            Log.e(TAG, LOG_PRE + "seekToInternal: inputBuffer=null");
            // The index goes back to the front of the deque so the next seek reuses this buffer
            // first.
            synchronized (mAvailableBuffer) {
                mAvailableBuffer.addFirst(index);
            }
            return;
        }

        // A negative read means no sample is available at the extractor position, and the buffer
        // is then returned unused.
        int read = mMediaExtractor.readSampleData(inputBuffer, 0);
        long time = mMediaExtractor.getSampleTime();
        int flag = getSampleFlags();

        Log.i(TAG, LOG_PRE + "seekToInternal, index = " + index + ", read = " + read + ", time = " + time + ", flag = " + flag);
        if (read >= 0) {
            queueInputBuffer(index, read, time, flag);
        } else {
            synchronized (mAvailableBuffer) {
                mAvailableBuffer.addFirst(index);
            }
        }
    }

    /**
     * Converts a frame number to microseconds. Frame 30 at 30 fps is 1,000,000 us, and with no
     * known rate frame 30 becomes 500,000 us.
     */
    private long getFrameTime(int frame) {
        return frame * 1000000L / (mFrameRate == 0 ? 60 : mFrameRate);
    }

    /**
     * Returns -1 instead of throwing when the extractor cannot report flags.
     */
    private int getSampleFlags() {
        int flag = 0;
        try {
            flag = mMediaExtractor.getSampleFlags();
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, LOG_PRE + "getSampleFlags error" + e.getMessage(), e);
            return -1;
        }
        return flag;
    }

    /**
     * Failures are logged and swallowed, so the seek thread keeps running.
     */
    private void queueInputBuffer(int index, int size, long time, int flags) {
        Log.i(TAG, LOG_PRE + "queueInputBuffer, index = " + index);
        try {
            mMediaCodec.queueInputBuffer(index, 0, size, time, flags);
        } catch (Exception e) {
            Log.e(TAG, LOG_PRE + "queueInputBuffer fail:" + e);
        }
    }

    private void releaseOutputBuffer(int index, boolean render) {
        Log.i(TAG, LOG_PRE + "releaseOutputBuffer, index = " + index + ", shouldRender = " + render);
        try {
            mMediaCodec.releaseOutputBuffer(index, render);
        } catch (Exception e) {
            Log.e(TAG, LOG_PRE + "releaseOutputBuffer fail:" + e);
        }
    }

    /**
     * Clears pending work on the shared work handler and releases the extractor on the seek thread
     * after any seeks already queued. quitSafely then drops only tasks not yet due, such as the
     * priority reset.
     */
    public void destroy() {
        mWorkHandler.removeCallbacksAndMessages(null);
        final MediaExtractor extractor = mMediaExtractor;
        if (extractor != null) {
            mSeekHandler.post(extractor::release);
        }
        mSeekWorker.quitSafely();

        synchronized (mLock) {
            if (mPlayedCreated) {
                // The codec release and the RELEASED state are set in finally, so they happen even
                // when stop throws IllegalStateException.
                try {
                    mMediaCodec.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "destroy: stop error", e);
                } finally {
                    setStateLocked(PlayerState.PLAYER_UNINITIALIZED);
                    mMediaCodec.release();
                    setStateLocked(PlayerState.PLAYER_RELEASED);
                    mPlayedCreated = false;
                }
            }
        }
    }

    private void setStateLocked(PlayerState state) {
        mCurrentState = state;
        Log.i(TAG, LOG_PRE + "setStateLocked state=" + state);
    }

    private final MediaCodec.Callback mMediaCodecBufferCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            Log.i(TAG, LOG_PRE + "onInputBufferAvailable, index = " + index);
            synchronized (mLock) {
                if (mCurrentState == PlayerState.PLAYER_FLUSHED) {
                    setStateLocked(PlayerState.PLAYER_RUNNING);
                }
            }

            synchronized (mAvailableBuffer) {
                // notifyAll wakes a seek thread that is blocked waiting for a buffer.
                mAvailableBuffer.add(index);
                mAvailableBuffer.notifyAll();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Empty buffers are released without rendering. All others are shown at once, with no
            // pacing by presentation time.
            boolean shouldRender = info.size > 0;
            long presentationTimeUs = info.presentationTimeUs;

            Log.i(TAG, LOG_PRE + "onOutputBufferAvailable, index = " + index + ", presentationTimeUs = " +
                    presentationTimeUs + ", shouldRender = " + shouldRender + ", info.size = " + info.size + ", flag = " + info.flags);
            releaseOutputBuffer(index, shouldRender);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.getFullLogger(mContext).error(TAG, LOG_PRE + "onError e = ", e);
            synchronized (mLock) {
                setStateLocked(PlayerState.PLAYER_ERROR);
            }
            if (mCallback != null) {
                mCallback.onError();
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.getFullLogger(mContext).info(TAG, LOG_PRE + "onOutputFormatChanged");
            if (mMediaCodec != null) {
                mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        }
    };

    public void setPlayerCallback(PlayerCallback callback) {
        mCallback = callback;
    }

    public interface PlayerCallback {
        void onError();
    }
}
