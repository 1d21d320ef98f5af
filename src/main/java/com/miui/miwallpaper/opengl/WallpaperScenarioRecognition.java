/*
 * Process-wide singleton that forwards wallpaper scenario events to an injected
 * IScenarioRecognition, stamping each with SystemClock.elapsedRealtime milliseconds. Until
 * setScenarioRecognition supplies a receiver, both notify methods do nothing, so earlier events
 * are dropped.
 */
package com.miui.miwallpaper.opengl;

import android.os.SystemClock;

public class WallpaperScenarioRecognition {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static WallpaperScenarioRecognition sInstance;
    private IScenarioRecognition iScenarioRecognition;

    public void setScenarioRecognition(IScenarioRecognition iScenarioRecognition) {
        this.iScenarioRecognition = iScenarioRecognition;
    }

    private WallpaperScenarioRecognition(){}

    public static final int SCREEN_ON_SCENARIO = 2;
    public static final long WALLPAPER_SCREEN_ON_JANK_1 = 428;
    public static final long WALLPAPER_UNLOCK_JANK_2 = 427;

    public static WallpaperScenarioRecognition getInstance() {
        if (sInstance == null) {
            synchronized (WallpaperScenarioRecognition.class) {
                // The second null check stops two threads that both passed the first check from
                // creating two instances.
                if (sInstance == null) {
                    sInstance = new WallpaperScenarioRecognition();
                }
            }
        }
        return sInstance;
    }

    public void setScenarioState(long scenario_type, boolean active) {
        if (iScenarioRecognition != null) {
            // Boot-relative time, unaffected by wall-clock changes.
            long when_ms = SystemClock.elapsedRealtime();
            iScenarioRecognition.setScenarioState(scenario_type, when_ms, active);
        }
    }

    public void notifyScenarioChanged(int scenario) {
        if (iScenarioRecognition != null) {
            long when_ms = SystemClock.elapsedRealtime();
            iScenarioRecognition.notifyScenarioChanged(scenario, when_ms);
        }
    }
}
