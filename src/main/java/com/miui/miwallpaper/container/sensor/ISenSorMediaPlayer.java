/*
 * Contract for sensor-driven wallpaper players, covering play parameters, surface binding, screen
 * and visibility events, angle input and teardown. Optional hooks have empty defaults, so
 * implementations override only what they use.
 */
package com.miui.miwallpaper.container.sensor;

import android.view.SurfaceHolder;

import androidx.core.util.Consumer;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface ISenSorMediaPlayer {

    void setPlayParams(String sensorPath, int largeFrameCount, int smallFrameCount, int mode);

    void initPlayer();

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    SurfaceHolder getSurfaceHolder();

    void onVisibilityChanged(boolean visible);

    void updateCurrentWallpaper();

    default void changeWallpaperEffect(int which, int effectId, int glassId) {
    }

    void onSwitchScreen();

    void onScreenOrientationChanged();

    void onSensorAngelChange(float value);

    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    default void onScreenTurningOff() {

    }

    default void onScreenTurningOn() {

    }

    void destroy();

    void setIsLockScreenEngine(boolean isLockScreenEngine);

    boolean getIsLockScreenEngine();

    default void refreshSurface() {

    }


    /**
     * By default stopping completes at once: a non-null callback receives true, so callers waiting
     * on it carry on even when there is nothing to stop.
     */
    default void release(Consumer<Boolean> stopResult) {
        if (stopResult != null) {
            stopResult.accept(true);
        }
    }

    default void onFoldDisplayChanged(boolean currentIsLargeScreen) {
    }
}
