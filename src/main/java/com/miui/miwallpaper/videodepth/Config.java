/*
 * Holds the log tag string and a debug flag set to true.
 */
package com.miui.miwallpaper.videodepth;

public class Config {
    public static final String TAG = "VideoDepth";
    public static final boolean DEBUG = true;
}
