/*
 * Process-wide registry that maps integer worker ids to Handlers, created lazily through a holder
 * class.
 */
package com.miui.miwallpaper.util;

import android.os.Handler;
import android.util.SparseArray;

public class WorkerHandler {
    private final SparseArray<Handler> handlers = new SparseArray<>();

    public static WorkerHandler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Passing null removes the id, and getHandler then returns null for it, as it does for any id
     * never registered.
     */
    public void update(int workerId, Handler handler) {
        if (handler == null) {
            handlers.remove(workerId);
        } else {
            handlers.put(workerId, handler);
        }
    }

    public Handler getHandler(int workerId) {
        return handlers.get(workerId);
    }

    private static class Holder {
        private static final WorkerHandler INSTANCE = new WorkerHandler();
    }
}
