/*
 * Releases MediaCodec output buffers on a handler thread, pacing each release by its presentation
 * time against the wall-clock moment the first buffer was released. queueOutputBuffer packs its
 * arguments into pooled MessageParams and posts them, and doHandleMessage later releases the
 * buffer, notifies the callback and records the start time once. flush discards pending messages
 * and blocks the caller until the handler thread reaches a marker message. shutdown flushes, then
 * quits the thread. Codec exceptions raised on the handler thread are kept in
 * pendingRuntimeException instead of being thrown to callers.
 */
package com.miui.miwallpaper.container.sensor;

import android.media.MediaCodec;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncVideoBufferOutQueue {
    private final HandlerThread handlerThread;
    public Handler handler;
    /**
     * Guards start, flush and shutdown so they act only while the thread is running.
     */
    private boolean started;

    /**
     * Holds only the first error seen, because every store uses compareAndSet against null.
     */
    private final AtomicReference<RuntimeException> pendingRuntimeException;
    private final ConditionVariable conditionVariable;

    private final MediaCodec codec;

    private static final int MSG_QUEUE_OUTPUT_BUFFER = 0;
    private static final int MSG_QUEUE_SECURE_OUTPUT_BUFFER = 1;
    private static final int MSG_OPEN_CV = 2;

    /**
     * Shared by all instances and guarded by synchronizing on the deque itself.
     */
    private static final ArrayDeque<MessageParams> MESSAGE_PARAMS_INSTANCE_POOL =
            new ArrayDeque<>();

    private static final Object QUEUE_SECURE_LOCK = new Object();

    /**
     * Wall-clock time of the first release, or -1 until it has happened.
     */
    private volatile long mStartTime = -1;

    /**
     * Cleared on the handler thread after the first release; until then buffers are posted without
     * delay.
     */
    private volatile boolean mFirst = true;

    private BufferCallback mBufferCallback;

    public interface BufferCallback {
        void onReleaseOutputBuffer(long presentationTimeUs);
    }

    public AsyncVideoBufferOutQueue(MediaCodec codec, HandlerThread handlerThread, BufferCallback callback) {
        this.codec = codec;
        this.handlerThread = handlerThread;
        conditionVariable = new ConditionVariable();
        pendingRuntimeException = new AtomicReference<>();
        mBufferCallback = callback;
        // The handler exists only after start runs, so queueOutputBuffer needs it; the given
        // thread must not have been started yet, or Thread.start throws.
        start();
    }

    public void start() {
        if (!started) {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    doHandleMessage(msg);
                }
            };
            started = true;
        }
    }

    /**
     * Drops release messages that have not been dispatched yet; they never reach doHandleMessage.
     */
    public void onSurfaceSizeChanged() {
        if(!started) return;
        if (handler != null) {
            handler.removeMessages(MSG_QUEUE_OUTPUT_BUFFER);
        }
    }

    public void queueOutputBuffer(
            int index,
            int offset,
            int size,
            long presentationTimeUs,
            int flags,
            boolean endOfStream,
            boolean render) {
        int what = MSG_QUEUE_OUTPUT_BUFFER;
        MessageParams params = getMessageParams();
        params.setQueueParams(index, offset, size, presentationTimeUs, flags, endOfStream, render);

        Message msg = handler.obtainMessage(what, params);

        // Milliseconds elapsed since the first release, or 0 before it.
        long diff = 0;
        if (mStartTime > -1) {
            diff = (System.currentTimeMillis() - mStartTime);
        }

        if (mFirst) {
            handler.sendMessage(msg);
        } else {
            // Posts the buffer for when its presentation time comes due on the clock started at
            // the first release: presentationTimeUs 2,000,000 with diff 1500 gives (2,000,000 -
            // 1,500,000) / 1000 = 500 ms; a negative result is treated as zero delay by Handler.
            long delayMs = (presentationTimeUs - (diff * 1000)) / 1000;
            handler.sendMessageDelayed(msg, delayMs);
        }

    }

    public void flush() {
        if (started) {
            try {
                flushHandlerThread();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the failure into an unchecked
                // exception.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    public void shutdown() {
        if (started) {
            // Flushing first means no queued release runs after the thread is told to quit.
            flush();
            handlerThread.quit();
        }
        if (mBufferCallback != null) {
            mBufferCallback = null;
        }
        started = false;
    }

    /**
     * Ensures that no messages remain.
     *
     * <p>The implementation inserts a marker at the end of the message queue and blocks until that
     * marker position is reached.
     */
    private void flushHandlerThread() throws  InterruptedException {
        // Clear all messages that haven't been dispatched
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        blockUntilHandlerThreadIsIdle();
    }

    private void blockUntilHandlerThreadIsIdle() throws InterruptedException {
        // Closed before posting the marker so block cannot pass on an earlier open.
        conditionVariable.close();
        // Message processing occurs on the handler thread: if a command has been sent during a flush,
        // the following block ensures that all dispatched messages have been processed.
        if (handler != null) {
            handler.obtainMessage(MSG_OPEN_CV).sendToTarget();
        }

        // Returns only after the handler thread has finished any message in progress and handled
        // the marker, so calling this from the handler thread itself would never return.
        conditionVariable.block();
    }

    private void doHandleMessage(Message msg) {
        MessageParams params = null;

        switch (msg.what) {
            case MSG_QUEUE_OUTPUT_BUFFER:
                params = (MessageParams) msg.obj;
                doQueueOutputBuffer(params.index, params.offset, params.size, params.presentationTimeUs, params.flags, params.render);
                break;
            case MSG_QUEUE_SECURE_OUTPUT_BUFFER:
                params = (MessageParams) msg.obj;
                doQueueSecureOutputBuffer(params.index, params.offset, params.cryptoInfo, params.presentationTimeUs, params.flags);
                break;
            case MSG_OPEN_CV:
                conditionVariable.open();
                break;
            default:
                // Unknown message codes are recorded with the code as the message, not thrown.
                pendingRuntimeException.compareAndSet(
                        null, new IllegalStateException(String.valueOf(msg.what)));
        }
        if (params != null) {
            // Returned to the shared pool only after its fields have been read.
            recycleMessageParams(params);
        }
    }

    private void doQueueOutputBuffer(
            int index,
            int offset,
            int size,
            long presentationTimeUs,
            int flags,
            boolean render) {
        try {
            codec.releaseOutputBuffer(index, render);
            if (mBufferCallback != null) {
                mBufferCallback.onReleaseOutputBuffer(presentationTimeUs);
            }
            if (mFirst) {
                // Taken after the first release, so later buffers are timed relative to when that
                // frame was released.
                mStartTime = System.currentTimeMillis();
                mFirst = false;
            }
        } catch (RuntimeException e) {
            pendingRuntimeException.compareAndSet(null, e);
            e.printStackTrace();
        }
    }

    private void doQueueSecureOutputBuffer(
            int index,
            int offset,
            MediaCodec.CryptoInfo info,
            long presentationTimeUs,
            int flags) {
        try {
            // The static lock serializes this call across every instance.
            synchronized (QUEUE_SECURE_LOCK) {
                codec.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
            }
        } catch (RuntimeException e) {
            pendingRuntimeException.compareAndSet(null, e);
        }
    }

    private static MessageParams getMessageParams() {
        synchronized (MESSAGE_PARAMS_INSTANCE_POOL) {
            if (MESSAGE_PARAMS_INSTANCE_POOL.isEmpty()) {
                // The pool grows on demand; there is no size limit.
                return new MessageParams();
            } else {
                return MESSAGE_PARAMS_INSTANCE_POOL.removeFirst();
            }
        }
    }

    private static void recycleMessageParams(MessageParams params) {
        synchronized (MESSAGE_PARAMS_INSTANCE_POOL) {
            MESSAGE_PARAMS_INSTANCE_POOL.add(params);
        }
    }

    private static class MessageParams {

        public int index;
        public int offset;
        public int size;
        /**
         * Allocated once per instance and reused each time the instance comes back from the pool.
         */
        public final MediaCodec.CryptoInfo cryptoInfo;
        public long presentationTimeUs;
        public int flags;

        public boolean end = false;

        public boolean render = true;

        MessageParams() {
            this.cryptoInfo = new MediaCodec.CryptoInfo();
        }

        public void setQueueParams(
                int index,
                int offset,
                int size,
                long presentationTimeUs,
                int flags,
                boolean end,
                boolean render) {
            this.index = index;
            this.offset = offset;
            this.size = size;
            this.presentationTimeUs = presentationTimeUs;
            this.flags = flags;
            this.end = end;
            this.render = render;
        }
    }
}
