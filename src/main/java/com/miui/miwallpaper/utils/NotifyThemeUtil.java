/*
 * Singleton that asks other components, through ContentProviderUtils.callProviderAsync on fixed
 * provider URIs, to reset ringtones, query theme state after an OTA, reset unsupported themes and
 * restore default super wallpapers. The three nested IUserUnlockBroadCast classes group these
 * calls for user-unlock handling. A one-shot ACTION_USER_PRESENT receiver gives a second path to
 * the unsupported-theme reset. A flag on the singleton records a successful reset so both paths
 * skip it afterwards. Every provider call catches its own exceptions and only logs them.
 */
package com.miui.miwallpaper.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.os.UserManagerCompat;

import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.fashiongallery.utils.ContentProviderUtils;

import miui.os.Build;

import miuix.util.Log;

public class NotifyThemeUtil {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile NotifyThemeUtil sInstance = null;

    private static final String TAG = "MiuiWallpaper-NotifyTheme";

    /**
     * Receiver currently registered; cleared after unregistering so a repeated unregister is
     * skipped.
     */
    private BroadcastReceiver mUserPresentReceiver;

    /**
     * Becomes true only after the reset call returns without throwing. The user-present receiver
     * and NotifyResetThemeListener read it to avoid sending the reset again.
     */
    private boolean mNotifyResetUnsupportedTheme = false;

    private NotifyThemeUtil() {

    }

    public static NotifyThemeUtil getInstance() {
        if (sInstance == null) {
            synchronized (NotifyThemeUtil.class) {
                if (sInstance == null) {
                    sInstance = new NotifyThemeUtil();
                }
            }
        }
        return sInstance;
    }

    /**
     * The registered receiver acts on the first ACTION_USER_PRESENT: it sends the
     * unsupported-theme reset unless it was already sent, then unregisters itself, so later
     * unlocks never reach it.
     */
    public void registerUserPresentReceiver(Context context) {
        mUserPresentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    if (!mNotifyResetUnsupportedTheme) {
                        notifyResetUnsupportedTheme(context);
                    }
                    // Runs whether or not the reset succeeded, so a locked user or a failed call
                    // is not retried through this receiver.
                    unRegisterUserPresentReceiver(context);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(mUserPresentReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is logged and the field is cleared anyway.
     */
    private void unRegisterUserPresentReceiver(Context context) {
        if (context != null && mUserPresentReceiver != null) {
            try {
                context.unregisterReceiver(mUserPresentReceiver);
            } catch (IllegalArgumentException e) {
                Log.getFullLogger(context).error(TAG, "unregisterReceiver threw exception: " + e.getMessage());
            }
            mUserPresentReceiver = null;
        }
    }

    /**
     * Skipped while the user is still locked; the provider call is attempted only after unlock.
     */
    public void notifyThemeResetRingtone(Context context) {
        if (!UserManagerCompat.isUserUnlocked(context)) {
            Log.getFullLogger(context).info(TAG, "notify theme reset ringtone failed, user is locked");
            return;
        }
        try {
            Uri uri = Uri.parse("content://com.android.thememanager.theme_provider");
            ContentProviderUtils.callProviderAsync(context, uri, "resetRingtone", null, null);
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "notifyThemeResetRingtone fail", e);
        }
    }

    public void notifyWallpaperOTA(Context context) {
        if (context == null) {
            Log.getFullLogger(MiWallpaperApplication.getInstance()).error(TAG, "context null, ignore notify ota!");
            return;
        }
        // Only international builds send the OTA state query; other builds return early.
        if (!Build.IS_INTERNATIONAL_BUILD) {
            Log.getFullLogger(context).info(TAG, "domestic devices, ignore notify ota!");
            return;
        }
        try {
            Uri uri = Uri.parse("content://com.android.thememanager.otaupdate.provider");
            ContentProviderUtils.callProviderAsync(context, uri, "getCurrentThemeState", null, null);
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "getCurrentThemeState fail", e);
        }
    }

    /**
     * Checks for a null context first, then unlock state. Since only a non-throwing call sets the
     * flag, a locked user or a failure leaves it false and a later unlock callback can try again.
     */
    public void notifyResetUnsupportedTheme(Context context) {
        if (context == null) {
            Log.getFullLogger(MiWallpaperApplication.getInstance())
                    .error(TAG, "context null, ignore notify reset unsupported theme!");
            return;
        }
        if (!UserManagerCompat.isUserUnlocked(context)) {
            Log.getFullLogger(context).info(TAG, "notify theme reset ringtone failed, user is locked");
            return;
        }
        try {
            Uri uri = Uri.parse("content://com.android.thememanager.check_miui_version");
            ContentProviderUtils.callProviderAsync(context, uri, "on_miui_ota_done", null, null);
            mNotifyResetUnsupportedTheme = true;
            Log.getFullLogger(context).error(TAG, "notify reset unsupported theme success");
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "on_miui_ota_done fail", e);
        }
    }

    public void notifyThemeSPWPRestoreDefault(Context context) {
        if (context == null) {
            Log.getFullLogger(MiWallpaperApplication.getInstance())
                    .error(TAG, "context null, ignore notify sp restore default!");
            return;
        }
        try {
            Uri uri = Uri.parse("content://com.android.thememanager.notify_theme_superwallpaper_restore_default");
            ContentProviderUtils.callProviderAsync(context, uri, "notify_superwallpaper_restore_default", null, null);
            Log.getFullLogger(context).error(TAG, "notify super wallpaper restore default");
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "restore default fail", e);
        }
    }

    /**
     * Static, reading no instance state; it targets the AOD super-wallpaper provider.
     */
    public static void notifyAodSPWPRestoreDefault(Context context) {
        if (context == null) {
            Log.getFullLogger(MiWallpaperApplication.getInstance())
                    .error(TAG, "context null, ignore notify sp restore default!");
            return;
        }
        try {
            Uri uri = Uri.parse("content://com.miui.aod.superwallpaper");
            ContentProviderUtils.callProviderAsync(context, uri, "fallbackDefaultAod", null, null);
            Log.getFullLogger(context).error(TAG, "notify aod super wallpaper restore default");
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "restore default fail", e);
        }
    }

    /**
     * Unlock handler that sends the ringtone reset and the international-only OTA query.
     */
    public static class FromAndroidSToT implements BroadCastReceiverUtils.IUserUnlockBroadCast {
        @Override
        public void userUnlockNotify(Context context) {
            NotifyThemeUtil.getInstance().notifyThemeResetRingtone(context);
            NotifyThemeUtil.getInstance().notifyWallpaperOTA(context);
        }
    }

    /**
     * Unlock handler that asks both the theme provider and the AOD provider to restore the default
     * super wallpaper, then runs TrackDataUtils.TrackSPRestoreDefault's own unlock handling.
     */
    public static class FromAndroidUToV implements BroadCastReceiverUtils.IUserUnlockBroadCast {
        @Override
        public void userUnlockNotify(Context context) {
            NotifyThemeUtil.getInstance().notifyThemeSPWPRestoreDefault(context);
            NotifyThemeUtil.getInstance();
            NotifyThemeUtil.notifyAodSPWPRestoreDefault(context);
            new TrackDataUtils.TrackSPRestoreDefault().userUnlockNotify(context);
        }
    }

    /**
     * Unlock-time path to the unsupported-theme reset. It checks the shared flag first, so after a
     * successful send from the user-present receiver or an earlier unlock, nothing is sent.
     */
    public static class NotifyResetThemeListener implements BroadCastReceiverUtils.IUserUnlockBroadCast {
        @Override
        public void userUnlockNotify(Context context) {
            if (!getInstance().mNotifyResetUnsupportedTheme) {
                getInstance().notifyResetUnsupportedTheme(context);
            }
        }
    }
}
