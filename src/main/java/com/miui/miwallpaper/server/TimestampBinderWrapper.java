/*
 * Pairs a binder with its registration time so that binders sort oldest first.
 */
package com.miui.miwallpaper.server;

import android.os.IBinder;

public class TimestampBinderWrapper implements Comparable<TimestampBinderWrapper> {

    public IBinder mBinder;
    private final long registerTime;

    public TimestampBinderWrapper(IBinder binder, long time) {
        mBinder = binder;
        registerTime = time;
    }

    /**
     * Orders by registration time; equal times fall back to the binders' hash codes.
     */
    @Override
    public int compareTo(TimestampBinderWrapper w) {
        if (this.registerTime != w.registerTime) {
            return Long.compare(this.registerTime, w.registerTime);
        }
        return mBinder.hashCode() - w.mBinder.hashCode();
    }
}
