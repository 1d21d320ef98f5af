package com.miui.miwallpaper.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Where the device is: dozing (AOD), on the lock screen or on the home screen.
 */
public enum DeviceState {
    AOD,
    LOCK,
    HOME;

    public static DeviceState getState(Context context, boolean keyguardLocked) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        if (powerManager != null && !powerManager.isInteractive()) {
            return AOD;
        }
        return keyguardLocked ? LOCK : HOME;
    }
}
