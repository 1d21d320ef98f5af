package com.miui.miwallpaper.utils;

/**
 * Runs a task at most maxCount times until the count is reset.
 */
public class LimitTask {
    private final Runnable mTask;
    private final int mMaxCount;
    private int mCount;

    public LimitTask(Runnable task, int maxCount) {
        mTask = task;
        mMaxCount = maxCount;
    }

    /**
     * Returns false, without running the task, once the limit is reached.
     */
    public boolean tryRunTask() {
        if (mCount >= mMaxCount) {
            return false;
        }
        mCount++;
        mTask.run();
        return true;
    }

    public void resetCount() {
        mCount = 0;
    }
}
