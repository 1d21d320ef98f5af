/*
 * Loads the preset sensor-wallpaper video settings once from a fixed JSON file on the system
 * partition and caches them for the process. Each public path getter goes through the lazy cached
 * lookup and returns null when parsing failed.
 */
package com.miui.miwallpaper.container.sensor.module;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.miui.miwallpaper.utils.FileUtils;

import java.io.File;

public class PresetVideoUtils {
    private static final String TAG = "PresetVideoUtils";
    /**
     * The cached result is volatile so that the unlocked first check in getPresetVideoInfo sees a
     * fully published object.
     */
    private static volatile PresetVideoInfo sPresetVideoInfo;
    private static final byte[] sLock = new byte[0];
    private static final String DEFAULT_CONFIG_FILE = "/system/media/wallpaper/fold_wallpaper_group/default_sensor_wallpaper_config.json";

    /**
     * Returns the parsed settings or null. Every failure path falls through to a single error log
     * with a stack trace: a missing file, empty text, or a read or parse exception.
     */
    private static PresetVideoInfo parseConfigGetDefaultVideoInfo() {
        String errorMessage;
        File file = new File(DEFAULT_CONFIG_FILE);
        if (file.exists()) {
            try {
                String json = FileUtils.readFileAsString(file);
                Log.d(TAG, "parseConfigGetDefaultVideoInfo: json = " + json);
                if (!TextUtils.isEmpty(json)) {
                    Gson gson = new Gson();
                    return gson.fromJson(json, PresetVideoInfo.class);
                } else {
                    errorMessage = "json empty";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
        } else {
            errorMessage = "config file not exist";
        }
        Log.e(TAG, "getDefaultSensorVideoFile: parse config file fail\uff0c error = " + errorMessage, new Throwable());
        return null;
    }

    /**
     * Returns the full-size video path, or null when the config could not be loaded.
     */
    public static String getDefaultSensorVideoPath() {
        PresetVideoInfo presetVideoInfo = getPresetVideoInfo();
        if (presetVideoInfo == null) {
            return null;
        }
        Log.d(TAG, "getDefaultSensorVideoPreviewPath: originPath = " + presetVideoInfo.getOriginPath());
        return presetVideoInfo.getOriginPath();
    }

    /**
     * Events 8 and 4 pick the small preview. Every other value, including unknown ones, picks the
     * large preview.
     */
    public static String getDefaultSensorPreviewPath(int sensorEvent) {
        if (sensorEvent == 8 || sensorEvent == 4) {
            return getDefaultSmallSensorPreviewPath();
        } else {
            return getDefaultLargeSensorPreviewPath();
        }
    }

    public static String getDefaultLargeSensorPreviewPath() {
        PresetVideoInfo presetVideoInfo = getPresetVideoInfo();
        if (presetVideoInfo == null) {
            return null;
        }
        Log.d(TAG, "getDefaultLargeSensorPreviewPath: previewPath = " + presetVideoInfo.getPreviewPath());
        return presetVideoInfo.getPreviewPath();
    }

    public static String getDefaultSmallSensorPreviewPath() {
        PresetVideoInfo presetVideoInfo = getPresetVideoInfo();
        if (presetVideoInfo == null) {
            return null;
        }
        Log.d(TAG, "getDefaultSmallSensorPreviewPath: previewPath = " + presetVideoInfo.getSmallPreviewPath());
        return presetVideoInfo.getSmallPreviewPath();
    }

    /**
     * Double-checked locking makes concurrent first callers parse only once. A null result is not
     * cached, so a later call after a failed parse reads the file again.
     */
    public static PresetVideoInfo getPresetVideoInfo() {
        if (sPresetVideoInfo == null) {
            synchronized (sLock) {
                if (sPresetVideoInfo == null) {
                    sPresetVideoInfo = parseConfigGetDefaultVideoInfo();
                }
            }
        }
        return sPresetVideoInfo;
    }
}
