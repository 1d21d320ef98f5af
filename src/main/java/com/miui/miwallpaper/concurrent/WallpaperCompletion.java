/*
 * A one-shot gate: one side calls complete(), while a waiting thread blocks in waitForCompletion()
 * until then or until the timeout passes. A timeout or interrupt is only logged, never thrown, so
 * the waiter goes on either way.
 */
package com.miui.miwallpaper.concurrent;

import android.content.Context;

import com.miui.miwallpaper.MiWallpaperApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import miuix.util.Log;

public class WallpaperCompletion {
    private static final String TAG = "WallpaperCompletion";
    private final String waitReason;
    private final CountDownLatch latch;
    private final long mTimeoutMs;
    private final Context mContext;

    public WallpaperCompletion(String reason) {
        // Waits at most 5000 ms by default.
        this(reason, 5000);
    }

    public WallpaperCompletion(String reason, long timeoutMills) {
        waitReason = reason;
        // A count of one means the first complete() releases every current and later waiter, and
        // further calls change nothing.
        latch = new CountDownLatch(1);
        mContext = MiWallpaperApplication.getInstance();
        mTimeoutMs = timeoutMills;
    }

    public void complete() {
        latch.countDown();
    }

    public void waitForCompletion() {
        try {
            boolean result = latch.await(mTimeoutMs, TimeUnit.MILLISECONDS);
            if (!result) {
                Log.getFullLogger(mContext).error(TAG, "WallpaperCompletion::wait " + waitReason + " timeout", new RuntimeException());
            }
        } catch (InterruptedException e) {
            Log.getFullLogger(mContext).error(TAG, "wait " + waitReason + " fail", e);
        }
    }
}
