/*
 * Keeps a small cache of bitmaps for each wallpaper type, wrapped in reference-counted BitmapRef
 * objects and shared through one process-wide instance. update appends a bitmap holding one
 * reference and trims the list to its limit. obtain returns the newest entry and may take a
 * further reference, and reduce releases one reference and may recycle the bitmap. recycle and
 * destroy free entries in bulk, and every method that touches the shared SparseArray runs
 * synchronized on the instance.
 */
package com.miui.miwallpaper.utils;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miwallpaper.BitmapRef;

import java.util.Iterator;
import java.util.LinkedList;

public class ImageWpCacheManager {

    private static final String TAG = "MiuiWallpaper-ImageWpCacheUtil";
    /**
     * Maximum list length that update keeps, so each update leaves only the newest bitmap.
     */
    private static final int CACHE_BITMAP_SIZE_LIMIT = 1;

    /** wpType, LinkedList<BitmapRef> */
    private final SparseArray<LinkedList<BitmapRef>> mCachedWpArr = new SparseArray<>(2);

    private ImageWpCacheManager() { }

    public static ImageWpCacheManager getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void update(int wpType, @NonNull Bitmap bitmap) {
        LinkedList<BitmapRef> fifo = mCachedWpArr.get(wpType);
        if (fifo == null) {
            fifo = new LinkedList<>();
            mCachedWpArr.put(wpType, fifo);
        }

        BitmapRef bitmapRef = new BitmapRef(bitmap);
        // This is the cache's own reference, and callers of obtain add theirs on top of it.
        bitmapRef.increment();
        fifo.add(bitmapRef);

        StringBuilder sb = new StringBuilder().append("update: ").append(wpType).append("|").append(bitmapRef);
        // Evicted entries leave the list without being recycled. With limit 1, adding a second
        // bitmap drops the first from the list.
        while (fifo.size() > CACHE_BITMAP_SIZE_LIMIT) {
            BitmapRef oldRef = fifo.pollFirst();
            if (oldRef != null) {
                sb.append(", remove>").append(oldRef);
            }
        }

        Log.d(TAG, sb.toString());
    }

    @Nullable
    public Bitmap obtain(int wpType) {
        return obtain(wpType, true);
    }

    @Nullable
    public synchronized Bitmap obtain(int wpType, boolean retain) {
        LinkedList<BitmapRef> fifo = mCachedWpArr.get(wpType);
        if (fifo == null || fifo.isEmpty()) {
            Log.d(TAG, "obtain: " + wpType + "|" + retain + "|invalid");
            return null;
        }

        // The last element is the most recently added bitmap.
        BitmapRef bitmapRef = fifo.getLast();
        // With retain false the caller gets the bitmap but its reference count is unchanged.
        if(retain) {
            bitmapRef.increment();
        }

        Log.d(TAG, "obtain: " + wpType + "|" + retain + "|" +bitmapRef);
        return bitmapRef.getBitmap();
    }

    public synchronized int getSize(int wpType) {
        LinkedList<BitmapRef> fifo  = mCachedWpArr.get(wpType);
        return fifo == null ? 0 : fifo.size();
    }

    public void reduce(int wpType, Bitmap bitmap) {
        reduce(wpType, bitmap, false);
    }

    public synchronized void reduce(int wpType, Bitmap bitmap, boolean canRecycle) {
        LinkedList<BitmapRef> fifo = mCachedWpArr.get(wpType);
        if (fifo != null) {
            Iterator<BitmapRef> iterator = fifo.iterator();
            while (iterator.hasNext()) {
                BitmapRef bitmapRef = iterator.next();
                // Matches by identity, not by equals.
                if (bitmap == bitmapRef.getBitmap()) {
                    Log.d(TAG, "reduce: " + wpType + "|hit, " + canRecycle + "|before=" + bitmapRef);
                    // The count drops even when canRecycle is false. The entry is recycled and
                    // removed only when the count reaches zero and canRecycle is true.
                    if (bitmapRef.decrement() == 0 && canRecycle) {
                        bitmapRef.recycle();
                        iterator.remove();
                    }
                    return;
                }
            }
        }

        // The bitmap is not in this type's list, so it is recycled directly when canRecycle is
        // true, with no count check.
        Log.w(TAG, "reduce: " + wpType + "|miss, " + canRecycle + "recycle>" + bitmap);
        if (bitmap != null && canRecycle) {
            bitmap.recycle();
        }
    }

    public synchronized void recycle(int wpType, int limit) {
        LinkedList<BitmapRef> fifo = mCachedWpArr.get(wpType);
        if (fifo == null) {
            Log.w(TAG, "recycle: invalid, " + wpType);
            return;
        }

        StringBuilder sb = new StringBuilder().append("recycle: ").append(wpType).append("|").append(limit)
                .append(", before=").append(fifo.size());
        // Oldest entries are removed until at most limit remain, so limit 0 empties the list.
        // Entries whose canRecycle() is false are still dropped, just not recycled.
        while (fifo.size() > limit) {
            BitmapRef bitmapRef = fifo.pollFirst();
            if (bitmapRef != null && bitmapRef.canRecycle()) {
                bitmapRef.recycle();
                sb.append(", done>").append(bitmapRef);
            } else {
                sb.append(", miss>").append(bitmapRef);
            }
        }
        Log.d(TAG, sb.append(", after=").append(fifo.size()).toString());
    }

    public synchronized void destroy() {
        // Always reads index 0 because each pass removes that key and shrinks the array.
        while(mCachedWpArr.size() > 0) {
            int wpType = mCachedWpArr.keyAt(0);
            LinkedList<BitmapRef> fifo = mCachedWpArr.get(wpType);
            // Recycles every entry whatever its reference count.
            for (BitmapRef bitmapRef : fifo) {
                bitmapRef.recycle();
            }
            mCachedWpArr.remove(wpType);
        }
    }

    /**
     * INSTANCE is created on the first getInstance call, and class initialization makes that
     * thread-safe.
     */
    private static class Holder {
        private static final ImageWpCacheManager INSTANCE = new ImageWpCacheManager();
    }
}
