/*
 * Stand-in for the system's scenario-recognition telemetry (a host service): it logs what it is
 * given.
 */
package com.scenariorecognition;

import android.util.Log;

public class ScenarioRecognition {
    private static final String TAG = "ScenarioRecognition";

    private static final ScenarioRecognition sInstance = new ScenarioRecognition();

    private ScenarioRecognition() {
    }

    public static ScenarioRecognition getInstance() {
        return sInstance;
    }

    public void setScenarioState(long scenario, long elapsedRealtime, boolean active) {
        Log.i(TAG, "setScenarioState " + scenario + " at " + elapsedRealtime + " " + active);
    }

    public void notifyScenarioChanged(long scenario, long latency, boolean flag, String extra) {
        Log.i(TAG, "notifyScenarioChanged " + scenario + " latency " + latency + " " + flag
                + " " + extra);
    }
}
