/*
 * Pairs a bitmap with a count of its holders: increment and decrement change the count under the
 * object's lock, and canRecycle reports when it has reached zero or below. recycle frees the
 * pixels and does nothing for a null or already recycled bitmap.
 */
package com.miui.miwallpaper;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * A bitmap with a count of its holders, so the cache recycles it only once nobody uses it.
 */
public class BitmapRef {

    private final Bitmap mBitmap;
    private int mCount;

    public BitmapRef(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public synchronized void increment() {
        mCount++;
    }

    public synchronized int decrement() {
        return --mCount;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public synchronized boolean canRecycle() {
        // A new ref starts at zero, so it counts as recyclable before its first increment.
        return mCount <= 0;
    }

    public void recycle() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    @NonNull
    @Override
    public synchronized String toString() {
        return "BitmapRef{" + mBitmap + ", count=" + mCount
                + (mBitmap != null && mBitmap.isRecycled() ? ", recycled" : "") + '}';
    }
}
