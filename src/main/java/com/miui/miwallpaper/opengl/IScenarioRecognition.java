package com.miui.miwallpaper.opengl;

/**
 * Receives scenario changes as an int type plus a long subtype.
 */
public interface IScenarioRecognition {
    void notifyScenarioChanged(int type, long subType);

    // To enable/disable scenarios dynamically
    void setScenarioState(long firstIndex, long endIndex, boolean enable);
}
