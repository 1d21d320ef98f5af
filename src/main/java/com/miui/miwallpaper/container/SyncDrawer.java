package com.miui.miwallpaper.container;

/**
 * Interface used for synchronizing draw requests.
 */
public interface SyncDrawer {
    /**
     * Prepares for a following {@link #waitingForDrawComplete()}.
     */
    void preWaitDraw();

    /**
     * Waits until {@link #notifyDrawComplete()} is called.
     */
    void waitingForDrawComplete();

    /**
     * Notifies that drawing has completed, which unblocks the {@link #waitingForDrawComplete()} calls.
     */
    void notifyDrawComplete();
}
