/*
 * Sends wallpaper usage events through OneTrack. Events are sent only on non-international builds,
 * and only after init has created the shared client; until then trackEvent does nothing.
 * dailyTrack reports the lock-screen and desktop wallpaper types with their effect ids at most
 * once per calendar day, keeping a day key in shared preferences. A separate path reports live
 * wallpapers from outside the com.miui.miwallpaper packages. The restore-default event relies on
 * call order: init sets mRestoreTrackState to INIT, and the first userUnlockTrack afterwards sends
 * the event once.
 */
package com.miui.miwallpaper.utils;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.fashiongallery.utils.PreferenceUtils;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import miui.os.Build;

import miuix.util.Log;

public class TrackDataUtils {
    private static final String TAG = "MiuiWallpaper-TrackDataUtils";

    public static final String EVENT_KEYGUARD_WALLPAPER_TYPE = "keyguard_wallpaper_type";
    public static final String EVENT_DESKTOP_WALLPAPER_TYPE = "desktop_wallpaper_type";
    public static final String PARAM_NAME_WALLPAPER_TYPE = "wallpaper_type";
    public static final String PARAM_NAME_EFFECT_ID = "effect_id";
    //restore_track_flag
    public static final int RESTORE_TRACK_STATE_FLAG = 0;
    public static final int RESTORE_TRACK_STATE_INIT = 1;
    public static final int RESTORE_TRACK_STATE_FINISH = 2;

    public static final String TRACK_WALLPAPER_TYPE_TRIPARTITE_WITHOUT_MIUI = "live_picker";
    private static final String TRACK_SUPER_WALLPAPER_RESTORE_DEFAULT = "wallpaper_restore_default";

    /**
     * volatile, together with the synchronized check in init, so that at most one client is
     * created. It is published only after configuration and the restore state are set.
     */
    private static volatile OneTrack sOnetrack;
    private static final TrackDataUtils sInstance = new TrackDataUtils();

    private static final boolean ENABLE = !Build.IS_INTERNATIONAL_BUILD;

    public int mRestoreTrackState;

    private TrackDataUtils() {
    }

    public static TrackDataUtils getInstance() {
        return sInstance;
    }

    /**
     * Does nothing on international builds or after a client exists. The restore state is reset to
     * INIT only when a client is actually created.
     */
    public static void init() {
        if (ENABLE && sOnetrack == null) {
            synchronized (TrackDataUtils.class) {
                if (sOnetrack == null) {
                    OneTrack oneTrack = OneTrack.createInstance(MiWallpaperApplication.getInstance(),
                            new Configuration.Builder()
                                    .setAppId("YOUR_ONETRACK_APP_ID")
                                    .setMode(OneTrack.Mode.APP)
                                    .setExceptionCatcherEnable(true)
                                    .build());
                    OneTrack.setDebugMode(false);
                    OneTrack.setUseSystemNetTrafficOnly();
                    TrackDataUtils.getInstance().mRestoreTrackState = RESTORE_TRACK_STATE_INIT;
                    sOnetrack = oneTrack;
                }
            }
        }
    }

    public void trackEvent(String eventName, Map<String, Object> map) {
        if (ENABLE && sOnetrack != null) {
            sOnetrack.track(eventName, map);
        }
    }

    public void tripartiteTrackEvent(int which) {
        // Only a live wallpaper from a package outside the com.miui.miwallpaper prefix counts as
        // third-party. A static wallpaper (no WallpaperInfo) sends nothing.
        if (isTripartiteService()) {
            tripartiteTrack(which);
        }
    }

    public static HashMap<String, Object> getParam(String key, String value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Builds a two-entry map, with the effect id boxed as an Integer and the type possibly null
     * when the controller returns null.
     */
    public static HashMap<String, Object> getTypeAndEffectIdParams(String type, int effectId) {
        String[] names = new String[]{PARAM_NAME_WALLPAPER_TYPE, PARAM_NAME_EFFECT_ID};
        Object[] values = new Object[]{type, effectId};
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], values[i]);
        }
        return map;
    }

    /**
     * The day key is stored before the events are sent. The check therefore passes at most once
     * per day, even when tracking is disabled or the client isn't ready.
     */
    public void dailyTrack() {
        if (!isTrackUpdateTime()) {
            return;
        }
        WallpaperServiceController manager = WallpaperServiceController.getInstance();
        String keyguardWallpaperType = manager.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK);
        String desktopWallpaperType = manager.getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM);
        int keyguardEffectId = manager.getEffectId(WallpaperManager.FLAG_LOCK);
        int desktopEffectId = manager.getEffectId(WallpaperManager.FLAG_SYSTEM);
        getInstance().trackEvent(EVENT_KEYGUARD_WALLPAPER_TYPE,
                getTypeAndEffectIdParams(keyguardWallpaperType, keyguardEffectId));
        getInstance().trackEvent(EVENT_DESKTOP_WALLPAPER_TYPE,
                getTypeAndEffectIdParams(desktopWallpaperType, desktopEffectId));
    }

    public void tripartiteTrack(int which) {
        // The desktop event is always sent. The lock-screen event is added only when the wallpaper
        // was applied to both screens.
        if (MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL == which) {
            trackEvent(EVENT_KEYGUARD_WALLPAPER_TYPE, getParam(PARAM_NAME_WALLPAPER_TYPE,
                    TRACK_WALLPAPER_TYPE_TRIPARTITE_WITHOUT_MIUI));
        }
        trackEvent(EVENT_DESKTOP_WALLPAPER_TYPE, getParam(PARAM_NAME_WALLPAPER_TYPE,
                TRACK_WALLPAPER_TYPE_TRIPARTITE_WITHOUT_MIUI));
    }

    private boolean isTrackUpdateTime() {
        Calendar calendar = Calendar.getInstance();
        int yearDay = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        int trackTime = getTrackTime();
        // DAY_OF_YEAR is at most 366, so for year Y day 45 the key is Y*1000 + 45 and is unique
        // per calendar day. The stored default of -1 never matches, so the first call always
        // tracks.
        int newTrackTime = year * 1000 + yearDay;
        if (newTrackTime == trackTime) {
            return false;
        }
        updateTrackTime(newTrackTime);
        return true;
    }

    private void updateTrackTime(int newTrackTime) {
        Context context = MiWallpaperApplication.getInstance();
        PreferenceUtils.getDefaultSharedPreferences(context)
                .edit().putLong("pref_key_update_track_time", newTrackTime).apply();
    }

    private int getTrackTime() {
        Context context = MiWallpaperApplication.getInstance();
        return (int) PreferenceUtils.getDefaultSharedPreferences(context)
                .getLong("pref_key_update_track_time", -1);
    }

    public boolean isTripartiteService() {
        WallpaperInfo info = WallpaperManager.getInstance(
                MiWallpaperApplication.getInstance()).getWallpaperInfo();
        return info != null && !info.getPackageName().startsWith("com.miui.miwallpaper");
    }

    public static class TrackSPRestoreDefault implements BroadCastReceiverUtils.IUserUnlockBroadCast {

        public TrackSPRestoreDefault() {
        }

        @Override
        public void userUnlockNotify(Context context) {
            getInstance().userUnlockTrack(context);
        }
    }

    public void userUnlockTrack(Context context) {
        if (context == null) {
            Log.getFullLogger(MiWallpaperApplication.getInstance()).error(TAG, "context null, ignore dispatchTrack!");
            return;
        }
        Log.getFullLogger(context).error(TAG, "userUnlockTrack, mRestoreTrackState = " + mRestoreTrackState);

        // INIT exists only once after init, so the event fires on the first unlock. Every later
        // unlock moves the state to FLAG and sends nothing until init sets INIT again.
        if (mRestoreTrackState == RESTORE_TRACK_STATE_INIT) {
            trackEvent(TRACK_SUPER_WALLPAPER_RESTORE_DEFAULT, null);
            mRestoreTrackState = RESTORE_TRACK_STATE_FINISH;
        } else {
            mRestoreTrackState = RESTORE_TRACK_STATE_FLAG;
        }
    }
}
