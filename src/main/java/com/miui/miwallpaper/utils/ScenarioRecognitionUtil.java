/*
 * Measures wallpaper latency for two scenarios and forwards it to the ScenarioRecognition library.
 * Callers first record a start time with setScreenOnTime or setUnlockNotificationTime. They then
 * call notifyScenarioChanged with the matching type, which reports the elapsed milliseconds under
 * a fixed key. The singleton is created lazily and registers itself with
 * WallpaperScenarioRecognition when constructed.
 */
package com.miui.miwallpaper.utils;

import android.os.SystemClock;

import com.miui.miwallpaper.opengl.IScenarioRecognition;
import com.miui.miwallpaper.opengl.WallpaperScenarioRecognition;
import com.scenariorecognition.ScenarioRecognition;

public class ScenarioRecognitionUtil implements IScenarioRecognition {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile ScenarioRecognitionUtil sInstance;

    public static final int UNLOCK_SCENARIO = 1;
    public static final int SCREEN_ON_SCENARIO = 2;

    public static final long WALLPAPER_SCREEN_ON_LATENCY_1 = 1035;
    public static final long WALLPAPER_UNLOCK_LATENCY_1 = 1034;
    public static final long WALLPAPER_SCREEN_ON_JANK_1 = 428;
    public static final long WALLPAPER_UNLOCK_JANK_1 = 426;

    /**
     * Both start times come from elapsedRealtime, the monotonic clock that also counts deep sleep.
     * They stay 0 until first set.
     */
    private long mUnlockNotificationTime = 0;
    private long mScreenOnTime = 0;

    private ScenarioRecognition mScenarioRecognition;

    private ScenarioRecognitionUtil() {
        mScenarioRecognition = ScenarioRecognition.getInstance();
        WallpaperScenarioRecognition.getInstance().setScenarioRecognition(this);
    }

    public static ScenarioRecognitionUtil getInstance() {
        if (sInstance == null) {
            synchronized (ScenarioRecognitionUtil.class) {
                if (sInstance == null) {
                    sInstance = new ScenarioRecognitionUtil();
                }
            }
        }
        return sInstance;
    }

    public void setUnlockNotificationTime() {
        mUnlockNotificationTime = SystemClock.elapsedRealtime();
    }

    public void setScreenOnTime() {
        mScreenOnTime = SystemClock.elapsedRealtime();
    }

    public void setScenarioState(long scenarioId, boolean state) {
        setScenarioState(scenarioId, SystemClock.elapsedRealtime(), state);
    }

    public void notifyScenarioChanged(int type) {
        notifyScenarioChanged(type, SystemClock.elapsedRealtime());
    }

    @Override
    public void setScenarioState(long key, long elapsedRealtime, boolean state) {
        mScenarioRecognition.setScenarioState(key, elapsedRealtime, state);
    }

    @Override
    public void notifyScenarioChanged(int type, long elapsedRealtime) {
        switch (type) {
            case SCREEN_ON_SCENARIO: {
                // Example: a screen-on time recorded at 5000 and a notify at 5120 reports 120.
                // Without a prior setScreenOnTime the field is still 0, so the whole uptime is
                // reported.
                long averageLatency = elapsedRealtime - mScreenOnTime;
                mScenarioRecognition.notifyScenarioChanged(WALLPAPER_SCREEN_ON_LATENCY_1, averageLatency, false, null);
                break;
            }
            case UNLOCK_SCENARIO: {
                long averageLatency = elapsedRealtime - mUnlockNotificationTime;
                mScenarioRecognition.notifyScenarioChanged(WALLPAPER_UNLOCK_LATENCY_1, averageLatency, false, null);
                break;
            }
            default:
                // Only the two scenario constants are accepted; any other type throws.
                throw new IllegalArgumentException("illegal type " + type);
        }
    }
}
