/*
 * Keeps one process-wide device status (on, AOD or off) and a lock flag, and notifies listeners
 * when the status changes. setDeviceStatus is the only place the status is written. When the
 * device supports fullscreen AOD, the constructor also listens for display changes on the main
 * looper and sets AOD when the default display enters a doze state. Nothing here moves the status
 * out of AOD; that is left to callers of setDeviceStatus. The lock flag is only stored for
 * readers.
 */
package com.miui.miwallpaper.utils;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.miui.miwallpaper.MiWallpaperApplication;

import java.util.concurrent.CopyOnWriteArrayList;

import miui.util.FeatureParser;

/**
 * Fullscreen AOD keeps the wallpaper on screen while the device dozes. The device status comes
 * from SystemUI through the controller (0 on, 2 off) and from the display (1 AOD while it dozes).
 */
public class FullscreenAodUtil {
    private static final String TAG = "MiuiWallpaper-FullscreenAodUtil";

    /**
     * Read once when the class loads. When it is false, no display listener is registered and
     * isFullscreenAodOn always returns false.
     */
    public static final boolean CAN_FULLSCREEN_AOD =
            FeatureParser.getBoolean("support_fullscreen_aod", false);

    public static final int DEVICE_STATUS_ON = 0;
    public static final int DEVICE_STATUS_AOD = 1;
    public static final int DEVICE_STATUS_OFF = 2;

    private final CopyOnWriteArrayList<OnDeviceStatusListener> mListeners =
            new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a read from another thread sees the latest value written by setDeviceStatus,
     * including writes from the main-thread display callback.
     */
    private volatile int mDeviceStatus = DEVICE_STATUS_ON;
    private volatile boolean mIsLocked;

    private FullscreenAodUtil() {
        if (CAN_FULLSCREEN_AOD) {
            DisplayManager dm = MiWallpaperApplication.getInstance().getSystemService(DisplayManager.class);
            // The main-looper Handler makes onDisplayChanged, and so the AOD notification to
            // listeners, run on the main thread.
            dm.registerDisplayListener(new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    Display display = dm.getDisplay(displayId);
                    // Only the default display counts. A display that getDisplay no longer
                    // returns, or any non-doze state, changes nothing, so this path never sets ON
                    // or OFF.
                    if (displayId == Display.DEFAULT_DISPLAY && display != null
                            && Display.isDozeState(display.getState())) {
                        setDeviceStatus(DEVICE_STATUS_AOD);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    public interface OnDeviceStatusListener {
        void onDeviceStatusChanged(int status);
    }

    public static FullscreenAodUtil getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * On only where the device can do it and AOD is switched on.
     */
    public static boolean isFullscreenAodOn() {
        return CAN_FULLSCREEN_AOD && SystemSettingUtils.isAodModeOn();
    }

    public void registerDeviceStatusListener(OnDeviceStatusListener listener) {
        if (listener != null) {
            // addIfAbsent keeps a listener from being added twice, so it hears each change once;
            // null is ignored.
            mListeners.addIfAbsent(listener);
        }
    }

    public void removeDeviceStatusListener(OnDeviceStatusListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners hear only a change.
     */
    public void setDeviceStatus(int status) {
        // Two doze reports in a row set AOD once; the second call finds the same value and
        // notifies nobody.
        if (mDeviceStatus == status) {
            return;
        }
        LogXKt.i(TAG, "setDeviceStatus " + mDeviceStatus + " -> " + status);
        mDeviceStatus = status;
        // The copy-on-write list iterates over a snapshot, so a listener may remove itself during
        // the callback without breaking the loop.
        for (OnDeviceStatusListener listener : mListeners) {
            listener.onDeviceStatusChanged(status);
        }
    }

    public boolean isDeviceOn() {
        return mDeviceStatus == DEVICE_STATUS_ON;
    }

    public boolean isDeviceOff() {
        return mDeviceStatus == DEVICE_STATUS_OFF;
    }

    public boolean isDeviceAod() {
        return mDeviceStatus == DEVICE_STATUS_AOD;
    }

    public void setLockState(boolean locked) {
        mIsLocked = locked;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    /**
     * Created on the first getInstance call, so the constructor registers its display listener
     * once per process.
     */
    private static class Holder {
        private static final FullscreenAodUtil INSTANCE = new FullscreenAodUtil();
    }
}
