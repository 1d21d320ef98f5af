package com.miui.miwallpaper.linkage;

import androidx.annotation.NonNull;

/**
 * The linkage video's frame for the lock state and its animations between AOD, lock and home,
 * read and written with Gson (bundle key linkage_video_param, data XML linkage_param). A missing
 * animation makes the video jump to the target frame.
 */
public class LinkageVideoParam {

    private int lockFrame;
    private SpringAnimation aodToHomeAnim;
    private SpringAnimation homeToAodAnim;
    private SpringAnimation homeToLockAnim;
    private SpringAnimation lockToHomeAnim;
    private SpringAnimation aodToLockAnim;
    private SpringAnimation lockToAodAnim;

    public int getLockFrame() {
        return lockFrame;
    }

    public Animation getAodToHomeAnim() {
        return aodToHomeAnim;
    }

    public Animation getHomeToAodAnim() {
        return homeToAodAnim;
    }

    public Animation getHomeToLockAnim() {
        return homeToLockAnim;
    }

    public Animation getLockToHomeAnim() {
        return lockToHomeAnim;
    }

    public Animation getAodToLockAnim() {
        return aodToLockAnim;
    }

    public Animation getLockToAodAnim() {
        return lockToAodAnim;
    }

    @NonNull
    @Override
    public String toString() {
        return "LinkageVideoParam{lockFrame=" + lockFrame
                + ", aodToHome=" + aodToHomeAnim + ", homeToAod=" + homeToAodAnim
                + ", homeToLock=" + homeToLockAnim + ", lockToHome=" + lockToHomeAnim
                + ", aodToLock=" + aodToLockAnim + ", lockToAod=" + lockToAodAnim + '}';
    }
}
