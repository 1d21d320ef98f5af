package com.miui.miwallpaper.utils;

import android.app.ActivityManager;

public class CTSUtils {

    /**
     * True while the device runs in a test harness, as it does for a compatibility test run.
     */
    public static boolean isInCTSMode() {
        return ActivityManager.isRunningInUserTestHarness();
    }
}
