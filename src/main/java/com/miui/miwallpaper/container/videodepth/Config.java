/*
 * Holds a log tag constant and a debug flag for video depth.
 */
package com.miui.miwallpaper.container.videodepth;

public class Config {
    public static final String TAG = "VideoDepth";
    public static final boolean DEBUG = true;
}
