/*
 * Stand-in for the MiSight diagnostics service (a host service): it sends nothing and logs the
 * event it is given.
 */
package com.miui.misight.mievent;

import android.util.Log;

public final class MiSight {
    private static final String TAG = "MiSight";

    private MiSight() {
    }

    public static void sendEvent(MiEvent event) {
        Log.i(TAG, "sendEvent " + event.getEventId() + " " + event.getMiEventStr());
    }
}
