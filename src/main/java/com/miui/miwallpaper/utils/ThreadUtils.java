package com.miui.miwallpaper.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    private static final String TAG = "MiuiWallpaper-ThreadUtils";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One pending latch per key. A waiter removes it, so the next getOrCreateLatch for the key
     * makes a fresh one.
     */
    private static final ConcurrentHashMap<Integer, CountDownLatch> sLatches =
            new ConcurrentHashMap<>();

    /** Priority a boosted thread had before its first pending boost, by tid. */
    private static final ConcurrentHashMap<Integer, Integer> sOldPriorities =
            new ConcurrentHashMap<>();

    /** The restore that currently owns a boosted thread, by tid. */
    private static final ConcurrentHashMap<Integer, Runnable> sPriorityRestores =
            new ConcurrentHashMap<>();

    public static Handler getMainHandler() {
        return sMainHandler;
    }

    /**
     * Runs at once when called on the main thread, else posts it there.
     */
    public static void runOnMainThread(Runnable runnable) {
        runOnHandlerThread(sMainHandler, runnable);
    }

    public static void postOnMainThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static void postDelayOnMainThread(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs at once when called on the handler's own thread, else posts it to the handler.
     */
    public static void runOnHandlerThread(Handler handler, Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Raises the priority of the handler's thread to display priority for durationMillis, then
     * puts the old priority back.
     */
    public static void improvePriorityTemporary(Handler handler, long durationMillis) {
        runOnHandlerThread(handler, () -> {
            final int tid = Process.myTid();
            final Integer savedPriority = sOldPriorities.get(tid);
            final int oldPriority = savedPriority != null
                    ? savedPriority : Process.getThreadPriority(tid);
            sOldPriorities.put(tid, oldPriority);
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            LogXKt.d(TAG, "improvePriorityTemporary tid=" + tid + " from " + oldPriority);
            final Runnable restore = new Runnable() {
                @Override
                public void run() {
                    if (sPriorityRestores.remove(tid, this)) {
                        sOldPriorities.remove(tid);
                        Process.setThreadPriority(oldPriority);
                    }
                }
            };
            sPriorityRestores.put(tid, restore);
            handler.postDelayed(restore, durationMillis);
        });
    }

    public static CountDownLatch getOrCreateLatch(int key) {
        return sLatches.computeIfAbsent(key, k -> new CountDownLatch(1));
    }

    public static void countDownLatch(int key) {
        CountDownLatch latch = sLatches.get(key);
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Waits for the key's latch at most timeoutMillis, then drops it. Returns at once when no
     * latch is pending for the key.
     */
    public static void waitCountDown(long timeoutMillis, int key) {
        CountDownLatch latch = sLatches.get(key);
        if (latch == null) {
            return;
        }
        try {
            if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                LogXKt.w(TAG, "waitCountDown timeout, key=" + key);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            sLatches.remove(key, latch);
        }
    }
}
