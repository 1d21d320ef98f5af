/*
 * Finds the preset depth-video entry in a system JSON config and caches it for the process. The
 * entry chosen is the one whose "cmf" matches the device's custom wallpaper colour.
 * getDefaultVideo guards the one-time parse with double-checked locking on the class. The volatile
 * field makes the parsed object visible to other threads once it is assigned.
 * getDefaultAllKeyFrame reads the key frame count from that cached entry.
 */
package com.miui.miwallpaper.container.videodepth;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.miui.miwallpaper.utils.FileUtils;
import com.miui.miwallpaper.utils.SystemBuildUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresetDepthUtil {
    private static final String TAG = "PresetDepthUtil";
    private static final String DEFAULT_CONFIG_FILE = "/system/media/wallpaper/wallpaper_cmf_dynamic/wallpaper_config.json";
    private static final String DEFAULT_CMF_COLOR = "BK";

    /**
     * Null means either not loaded yet or the last parse yielded nothing, so every such call
     * re-reads and re-parses the file.
     */
    private static volatile PresetDepthVideo sPresetVideoInfo;

    public static PresetDepthVideo getDefaultVideo() {
        if (sPresetVideoInfo == null) {
            synchronized (PresetDepthUtil.class) {
                if (sPresetVideoInfo == null) {
                    sPresetVideoInfo = parseDepthVideoConfig();
                }
            }
        }
        return sPresetVideoInfo;
    }

    /**
     * Picks an entry in this order: the first whose cmf equals the device colour, else the last
     * "BK" entry seen before the loop ended, else array entry 0 even if it has no cmf. For [BK,
     * RD, BK] with colour "RD" the loop breaks at RD; with colour "GN" the second BK wins.
     */
    private static PresetDepthVideo parseDepthVideoConfig() {
        PresetDepthVideo result = null;
        try {
            String cfgJson = FileUtils.readFileAsString(new File(DEFAULT_CONFIG_FILE));
            if (TextUtils.isEmpty(cfgJson)) {
                return null;
            }
            JSONObject object = new JSONObject(cfgJson);
            JSONArray array = object.getJSONArray("wallpapers");
            String customColor = SystemBuildUtil.getCustomWpDeviceColor();
            String fallbackJson, matchedJson;
            if (array.length() > 0) {
                fallbackJson = null;
                matchedJson = null;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String cmf = item.optString("cmf");
                    // Entries lacking cmf are skipped here but can still be chosen as entry 0
                    // below.
                    if (TextUtils.isEmpty(cmf)) continue;
                    if (DEFAULT_CMF_COLOR.equals(cmf)) {
                        fallbackJson = item.toString();
                    }
                    if (cmf.equals(customColor)) {
                        matchedJson = item.toString();
                        break;
                    }
                }
                // Fall back to the default colour entry, then to the first entry
                if (TextUtils.isEmpty(matchedJson)) {
                    Log.w(TAG, "parseDepthVideoConfig cmf key not found, use default " + DEFAULT_CMF_COLOR);
                    matchedJson = fallbackJson;
                }
                if (TextUtils.isEmpty(matchedJson)) {
                    matchedJson = array.getJSONObject(0).toString();
                    Log.w(TAG, "parseDepthVideoConfig cmf key not found, use first");
                }
                if (TextUtils.isEmpty(matchedJson)) {
                    Log.e(TAG, "parseDepthVideoConfig result is null");
                } else {
                    result = new Gson().fromJson(matchedJson, PresetDepthVideo.class);
                }
            } else {
                // Early returns skip the debug log below.
                return null;
            }
        } catch (Throwable e) {
            Log.e(TAG, "parseDepthVideoConfig: fail ", e);
        }
        Log.d(TAG, "parseDepthVideoConfig: video=" + result);
        return result;
    }

    public static int getDefaultAllKeyFrame(String type, int dimension) {
        if (!"video".equals(type)) {
            return 0;
        }
        // Integer division accepts dimensions 100000 to 109999. For example, 105000 / 10000 = 10
        // matches, while 110000 gives 11 and returns 0.
        if (dimension / 10000 == 10 && getDefaultVideo() != null) {
            return getDefaultVideo().getAllKeyFrame();
        }
        return 0;
    }
}
