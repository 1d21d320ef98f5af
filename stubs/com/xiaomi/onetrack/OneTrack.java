/*
 * Stand-in for the OneTrack analytics service (an analytics service): it sends nothing and logs
 * what it is given.
 */
package com.xiaomi.onetrack;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class OneTrack {
    private static final String TAG = "OneTrack";

    public enum Mode {
        APP
    }

    private OneTrack() {
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        Log.i(TAG, "createInstance " + context.getPackageName() + " " + configuration);
        return new OneTrack();
    }

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public static void setUseSystemNetTrafficOnly() {
        Log.i(TAG, "setUseSystemNetTrafficOnly");
    }

    public void track(String event, Map<String, Object> params) {
        Log.i(TAG, "track " + event + " " + params);
    }
}
