package com.miui.miwallpaper.opengl;

/**
 * Receives scenario changes as an int type plus an elapsedRealtime timestamp in ms.
 */
public interface IScenarioRecognition {
    void notifyScenarioChanged(int type, long elapsedRealtime);

    // To enable/disable scenarios dynamically
    void setScenarioState(long scenario, long elapsedRealtime, boolean active);
}
