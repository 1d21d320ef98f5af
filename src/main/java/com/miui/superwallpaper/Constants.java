/*
 * Holds shared string constants used across the package. These are an intent action for the
 * wallpaper service and a broadcast action string. They also include keys read from wallpaper
 * metadata for clock positions, id, preview images and desk position count. The rest are an event
 * name, a wake-up reason value, an extra key and an unlock-way value.
 */
package com.miui.superwallpaper;

public class Constants {
    public static final String ACTION = "miui.service.wallpaper.SuperWallpaperService";
    public static final String ACTION_MIWALLPAPER_AOD_INIT_POSITION = "com.miui.miwallpaper.aod_init_positon";
    /**
     * Metadata keys for clock placement come in two kinds: the dual-clock keys hold separate
     * entries, and the plain keys hold single-clock x and y values.
     */
    public static final String KEY_META_DATA_AOD_DUAL_CLOCK_POSITION_X_ANCHOR_RIGHT = "dual_clock_position_x_anchor_right";
    public static final String KEY_META_DATA_AOD_CLOCK_POSITION_X = "clock_position_x";
    public static final String KEY_META_DATA_AOD_DUAL_CLOCK_POSITION_Y = "dual_clock_position_y";
    public static final String KEY_META_DATA_AOD_CLOCK_POSITION_Y = "clock_position_y";
    public static final String KEY_META_DATA_ID = "id";
    /**
     * Each preview key has a matching _dark variant, so lookups pick one of the pair.
     */
    public static final String KEY_META_DATA_AOD_SMALL_PREVIEW = "aod_small_preview";
    public static final String KEY_META_DATA_AOD_SMALL_PREVIEW_DARK = "aod_small_preview_dark";
    public static final String KEY_META_DATA_LOCK_SCREEN_SMALL_PREVIEW = "lockscreen_small_preview";
    public static final String KEY_META_DATA_LOCK_SCREEN_SMALL_PREVIEW_DARK = "lockscreen_small_preview_dark";
    public static final String KEY_META_DATA_DESK_POSITION_COUNT = "desk_position_count";
    public static final String EVENT_STARTED_GOING_TO_SLEEP = "event_started_going_to_sleep";
    /**
     * A wake-up reason string, stored so it can be compared against a reported reason rather than
     * rebuilt in each place.
     */
    public static final String FINGERPRINT_WAKEUP_REASON = "android.policy:FINGERPRINT";
    public static final String EXTRA_FOCUSED = "focused";
    public static final String UNLOCKWAY_FP = "fp";
}
