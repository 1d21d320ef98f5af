/*
 * Starts the wallpaper process: it keeps the application context in a static field, loads
 * configuration, announces process start with a broadcast and sets up shared helpers. A one-time
 * init then posts scroll, update and lock-wallpaper checks to the worker handler. It runs at once
 * when the stored initial-switch setting already equals INITIAL_USER_SWITCH_DONE, or later on the
 * first system-wallpaper color change; mInit and the listener removal keep the two paths from both
 * running it. Optional platform hooks are called with errors only logged, and tracking init plus
 * the manager's process-start handling run as a coroutine task.
 */
package com.miui.miwallpaper;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.os.UserManagerCompat;

import com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelper;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.BroadCastReceiverUtils;
import com.miui.miwallpaper.utils.CoroutineHelperKt;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.OTAUtils;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.SuperWallpaperUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.TrackDataUtils;
import com.miui.miwallpaper.utils.WallpaperConfig;

import miui.app.backup.BackupManager;

public class MiWallpaperApplication extends Application {
    private static final String TAG = "MiuiWallpaper-MiWallpaperApplication";
    /**
     * Set at the start of onCreate; getInstance returns null before that.
     */
    protected static Context sContext;
    private boolean mInit;

    private void initState(Context context) {
        // The three checks run later on the worker thread, in this order, not on the thread that
        // calls initState.
        WallpaperServiceController.getInstance().getWorkerHandler().post(
                () -> {
                    SuperWallpaperUtils.checkWallpaperScroll(context);
                    OTAUtils.checkUpdate(context);
                    MiuiWallpaperManagerService.getInstance().setSystemLockWallpaper();
                });
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        sContext = this;
        WallpaperConfig.init(this);
        sendBroadcast(new Intent("miui.action.WALLPAPER_PROCESS_START"));
        // The returned objects are discarded; these calls run only for their side effects at
        // startup.
        WallpaperServiceController.getInstance();
        KeyguardWallpaperHelper.getInstance();
        final WallpaperManager.OnColorsChangedListener wallpaperColorsChangeListener =
                new ColorsChangedListener();
        WallpaperManager.getInstance(sContext)
                .addOnColorsChangedListener(wallpaperColorsChangeListener, null);
        int initialSwitchWallpaper = SystemSettingUtils.getInitialSwitchWallpaper(sContext);
        LogXKt.i(TAG, "initialSwitchWallpaper = " + initialSwitchWallpaper + ",mInit = " + this.mInit);
        // With the setting equal to INITIAL_USER_SWITCH_DONE, init runs here and the listener just
        // registered is removed, so a later color change cannot run it again; with any other
        // value, init waits for ColorsChangedListener.
        if (!this.mInit && SystemSettingUtils.INITIAL_USER_SWITCH_DONE == initialSwitchWallpaper) {
            this.mInit = true;
            initState(sContext);
            WallpaperManager.getInstance(sContext)
                    .removeOnColorsChangedListener(wallpaperColorsChangeListener);
            SystemSettingUtils.setInitialSwitchWallpaper(sContext);
            LogXKt.i(TAG, "initState");
        }
        checkTrackSPRestore();
        try {
            // Looked up by name and invoked by reflection; any failure, such as
            // ClassNotFoundException when the class is absent, is logged and startup goes on.
            ReflectUtil.callStaticObjectMethod(
                    Class.forName("android.view.SurfaceControlRegistry"), "createProcessInstance",
                    new Class[]{Context.class}, this);
            LogXKt.i(TAG, "SCRegistry success");
        } catch (Exception e) {
            LogXKt.w(TAG, "SCRegistry error", e);
        }
        try {
            BackupManager.getBackupManager(this).setIsNeedBeKilled(false);
        } catch (Exception e) {
            LogXKt.w(TAG, "occurring error when backupManager create", e);
        }
        CoroutineHelperKt.runCoroutineTask(() -> {
            TrackDataUtils.init();
            MiuiWallpaperManagerService.getInstance().onProcessStart();
            // The task lambda must return a value, so it returns null.
            return null;
        });
    }

    public static Context getInstance() {
        return sContext;
    }

    private void checkTrackSPRestore() {
        // Posted to the same worker handler as initState, so when onCreate has already run
        // initState, this task runs after those checks.
        WallpaperServiceController.getInstance().getWorkerHandler().post(() -> {
            // Acts only while mRestoreTrackState is 0. It registers for user unlock, and if the
            // user is already unlocked it also calls userUnlockNotify once right away.
            if (TrackDataUtils.getInstance().mRestoreTrackState == 0) {
                Context context = getInstance();
                TrackDataUtils.TrackSPRestoreDefault trackSPRestoreDefault = new TrackDataUtils.TrackSPRestoreDefault();
                BroadCastReceiverUtils.registerUserUnlockedReceiver(context, trackSPRestoreDefault);
                if (UserManagerCompat.isUserUnlocked(context)) {
                    trackSPRestoreDefault.userUnlockNotify(context);
                }
            }
        });
    }

    class ColorsChangedListener implements WallpaperManager.OnColorsChangedListener {

        @Override
        public void onColorsChanged(WallpaperColors wallpaperColors, int which) {
            LogXKt.i(MiWallpaperApplication.TAG, "onColorChanged, which = " + which);
            // FLAG_SYSTEM is 1 and FLAG_LOCK is 2: which = 2 (lock only) is ignored, while which =
            // 3 (system and lock) runs init.
            if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
                MiWallpaperApplication.this.mInit = true;
                // Removing itself first means later color changes no longer reach this listener.
                WallpaperManager.getInstance(MiWallpaperApplication.sContext).removeOnColorsChangedListener(this);
                MiWallpaperApplication.this.initState(MiWallpaperApplication.sContext);
                SystemSettingUtils.setInitialSwitchWallpaper(MiWallpaperApplication.sContext);
                LogXKt.i(MiWallpaperApplication.TAG, "onColorsChanged initState");
            }
        }
    }
}
