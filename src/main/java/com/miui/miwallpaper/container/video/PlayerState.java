package com.miui.miwallpaper.container.video;

/**
 * Names the player states FastPlayerImpl keeps (-1 to 5), for its logs. The number is printed
 * too, since PlaybackFastPlayer numbers its states in its own way.
 */
public final class PlayerState {
    private static final String[] NAMES = {
            "IDLE", "INITIALIZED", "STARTED", "SLOW_STOPPING", "PAUSED", "STOPPED", "RELEASED"};

    private PlayerState() {
    }

    public static String toString(int state) {
        String name = state >= -1 && state < NAMES.length - 1 ? NAMES[state + 1] : "UNKNOWN";
        return name + "(" + state + ")";
    }
}
