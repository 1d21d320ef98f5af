/*
 * Keeps one saved record per screen side (type, component, effect, blur, colors and file paths)
 * and keeps the platform WallpaperManager and remote listeners in step with those records. A set
 * request first stages records in mTempWallpaperData under a key of which plus type and returns
 * the file paths the caller must write. When a file observer reports a written file,
 * onWallpaperFileChanged computes colors, makes the staged record live in mMiuiWallpaperData,
 * pushes the file or component to the system and calls dispatchWallpaperChanged. Settings
 * observers, component callbacks and broadcast receivers post their work to one worker
 * HandlerThread, and a second thread waits for draw-end latches. Writers serialize on
 * mWpModifyLock, while readers go straight to the concurrent maps.
 */
package com.miui.miwallpaper.server;

import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.miui.miwallpaper.IMiuiWallpaperManagerCallback;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.MiuiWallpaperFileUtils;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.WallpaperResult;
import com.miui.miwallpaper.container.sensor.module.PresetVideoUtils;
import com.miui.miwallpaper.container.videodepth.PresetDepthUtil;
import com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelper;
import com.miui.miwallpaper.fashiongallery.utils.ContentProviderUtils;
import com.miui.miwallpaper.fashiongallery.utils.KeyguardWallpaperUtils;
import com.miui.miwallpaper.fashiongallery.utils.PreferenceUtils;
import com.miui.miwallpaper.linkage.LinkageVideoParam;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.material.MiuiColorScheme;
import com.miui.miwallpaper.material.utils.MiuiWallpaperColors;
import com.miui.miwallpaper.material.utils.PartRectColorUtils;
import com.miui.miwallpaper.theme.ThemeWallpaperHelper;
import com.miui.miwallpaper.util.BitmapUtils;
import com.miui.miwallpaper.utils.CTSUtils;
import com.miui.miwallpaper.utils.CoroutineHelperKt;
import com.miui.miwallpaper.utils.EffectUtils;
import com.miui.miwallpaper.utils.FileUtils;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.ImageUtils;
import com.miui.miwallpaper.utils.ImageWpCacheManager;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.MiSightUtils;
import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;
import com.miui.miwallpaper.utils.NotifyThemeUtil;
import com.miui.miwallpaper.utils.PackageUtils;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.SuperWallpaperUtils;
import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.utils.TrackDataUtils;
import com.miui.miwallpaper.utils.UserUtils;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;
import com.miui.miwallpaper.utils.WallpaperConstants;
import com.miui.miwallpaper.utils.WallpaperManagerReflectUtil;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import miui.content.res.ThemeResources;

import miuix.os.Build;
import miuix.util.Log;

/**
 * Obtained only through getInstance. The private constructor runs once, when the nested Holder
 * class is first initialized, and everything it registers lives until destroy is called.
 */
public class MiuiWallpaperManagerService {

    private static final String TAG = "MiuiWallpaper-MiuiWallpaperManagerService";

    /**
     * Integer form of the service version. getMiuiWallpaperSdkVersionCode returns it to clients
     * and dump prints it as ServiceFeatureVersion, so clients can compare a plain int instead of a
     * float.
     */
    private static final int MI_WALLPAPER_SDK_VERSION_CODE = 300336;
    /**
     * Float form of the same version, returned by getMiuiWallpaperSdkVersion. It is parsed from
     * text once when the class loads.
     */
    private static final float MI_WALLPAPER_SDK_VERSION = Float.parseFloat("3.36");

    /**
     * Reason extra put on the super wallpaper apply-state broadcast when the AOD style must
     * refresh at once. turnOffFashionGallery, checkIsFallbackDefaultAOD and
     * updateSuperWallpaperAod all send it.
     */
    private static final String COMMON_REASON_NOTIFY_SUPERWALLPAPER_AOD_STYLE = "common_immediately";

    /**
     * One observer per directory made in createMiWallpaperDir. Each is handed this service so
     * written files come back through onWallpaperFileChangedOnHandler. All start in
     * registerFileObservers on the worker thread and stop in destroy.
     */
    private MiuiWallpaperFileObserver mMiuiWallpaperObserver;
    private MiuiWallpaperFileObserver mDarkModeWallpaperObserver;
    private MiuiWallpaperFileObserver mVideoWallpaperObserver;
    private MiuiWallpaperFileObserver mGalleryWallpaperObserver;
    private MiuiWallpaperFileObserver mVideoGalleryWallpaperObserver;
    private MiuiWallpaperFileObserver mMamlWallpaperObserver;
    private MiuiWallpaperFileObserver mSuperWallpaperObserver;
    private MiuiWallpaperFileObserver mSensorWallpaperObserver;
    private MiuiWallpaperFileObserver mLinkageVideoWallpaperObserver;
    private MiuiWallpaperFileObserver mDepthBlurWallpaperObserver;

    /**
     * Volatile because the observers and binder threads write these flags while the worker thread
     * reads them. The dark flag is compared with the live setting before any work is posted, so a
     * configuration change that leaves dark mode as it was triggers nothing.
     */
    private volatile boolean mIsDarkModeOn;
    private volatile boolean mDarkModeDimmingWallpaper;
    /**
     * Recomputed on every isWideColorGamutModeOn call. Apart from that call, dump is the only
     * place that reads it.
     */
    private volatile boolean mIsWideColorGamutModeOn;
    /**
     * While true, setWallpaper returns an empty map, type queries report super_save_power, the
     * preview comes from the power-save file, restoreMiuiWallpaper does nothing and
     * updateWallpaperEffectInfo clears every effect setting.
     */
    private volatile boolean mSuperSavePowerMode;

    /**
     * Cached screen-optimize and color-space settings. isWideColorGamutModeOn combines them, and a
     * change to either posts the shared redraw task.
     */
    private volatile int mScreenOptimizeMode;
    private volatile int mColorSpaceMode;

    /**
     * Bundle keys read by changeDesktopEffectTypePreview: the effect id, and whether blur should
     * be turned on along with it.
     */
    private final String EFFECT_TYPE_PARAM = "effectId";
    private final String IS_TURN_ON_BLUR_PARAM = "isTurnOnBlur";
    private final String DEPTH_IMAGE_PARAM = "depth_image";

    private final Context mContext;
    /**
     * Serial worker thread. Observers, broadcasts, dispatch follow-ups and delayed checks all run
     * here in post order, so wallpaper updates run one at a time and stay off the binder and main
     * threads.
     */
    private final Handler mWorkerHandler;
    /**
     * Separate thread for the draw-end wait. It blocks up to a second on a latch before sending
     * onDrawFrameEnd, so that wait never holds up mWorkerHandler.
     */
    private final Handler mDrawEndHandler;

    /**
     * Kept as one Runnable instance so changeColorMode can remove a pending copy before posting it
     * again. This collapses a burst of color-setting changes into a single redraw.
     */
    private final Runnable mWideColorModeChangeTask = this::onWideColorModeChange;

    private final WallpaperManager mWallpaperManager;

    /**
     * Holds a record under MI_WALLPAPER_WHICH_ALL only while a home-and-lock set is in progress.
     * isSetSystemAndLock reads it; single-side sets, the third-party path, turnOffFashionGallery
     * and the next single-side setWallpaper empty it. Guarded by mWpModifyLock.
     */
    private final SparseArray<MiuiWallpaperData> mSetWallpaperDataArr = new SparseArray<>();
    /**
     * Serializes setWallpaper, clearWallpaper, turnOffFashionGallery, onWallpaperFileChanged,
     * restoreMiuiWallpaper and isSetSystemAndLock, so staged and live records are never changed
     * halfway. Java monitors are reentrant, so onWallpaperFileChanged can call isSetSystemAndLock
     * while it already holds the lock.
     */
    private final Object mWpModifyLock = new Object();

    /**
     * Set by checkIsFallbackDefaultAOD when the lock side is a super wallpaper. The next lock-side
     * dispatch consumes it in updateSuperWallpaperAod and sends exactly one AOD notice.
     */
    private boolean mNotifySuperWallpaperAodChange = false;

    /**
     * Listeners keyed by binder plus registration time. The concurrent skip-list map lets a
     * dispatch loop walk and remove entries while other threads register or unregister, without a
     * ConcurrentModificationException. Dead binders are removed when a callback throws
     * DeadObjectException.
     */
    private final Map<TimestampBinderWrapper, WallpaperRemoteCallback> mWallpaperChangeListeners
            = new ConcurrentSkipListMap<>();

    /**
     * Live record per single which value. Every getter reads it, and saveWallpaperData writes it
     * and also persists it in the background.
     */
    private final ConcurrentHashMap<Integer, MiuiWallpaperData> mMiuiWallpaperData =
            new ConcurrentHashMap<>();

    /**
     * Staged records keyed by the string of which followed by type. For example which 1 with type
     * image gives the key 1image. onWallpaperFileChanged looks the key up when the matching file
     * has been written.
     */
    private final ConcurrentHashMap<String, MiuiWallpaperData> mTempWallpaperData =
            new ConcurrentHashMap<>();

    /**
     * On each configuration change the dark setting is re-read, and work happens only when it
     * differs from the cached flag. In super power save the flag is still updated but no redraw is
     * posted, because power save shows its own black wallpaper.
     */
    private ComponentCallbacks mDarkModeCallback = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Read from settings rather than from newConfig, so the same source is used here as in
            // the constructor and in onUserSwitched.
            boolean isDarkModeOn = SystemSettingUtils.isDarkMode(mContext);
            if (mIsDarkModeOn != isDarkModeOn) {
                mIsDarkModeOn = isDarkModeOn;
                if (!mSuperSavePowerMode) {
                    mWorkerHandler.post(() -> onDarkModeChanged());
                }
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    /**
     * An observer with a null handler gets onChange on the thread that delivers the notification.
     * The cached flag is refreshed first and the redraw posted after, so the worker reads the new
     * value.
     */
    private final ContentObserver mDarkModeDimmingContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mDarkModeDimmingWallpaper = SystemSettingUtils.darkModeDimmingWallpaper();
            mWorkerHandler.post(() -> onDarkModeDimmingChanged());
        }
    };

    /**
     * Refreshes the cached power-save flag, then posts onSuperSaveModeChanged. The constructor
     * also calls onChange once at start when the mode is already on, because registering does not
     * report the current value.
     */
    private final ContentObserver mSuperSaveModeContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mSuperSavePowerMode = SystemSettingUtils.isSuperSavePowerModeOn();
            mWorkerHandler.post(() -> onSuperSaveModeChanged());
        }
    };

    /**
     * Screen-optimize and color-space observers both refresh their cached value and then merge
     * into one redraw through changeColorMode.
     */
    private final ContentObserver mScreenOptimizeModeObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mScreenOptimizeMode = SystemSettingUtils.getScreenOptimizeMode();
            changeColorMode();
        }
    };

    private final ContentObserver mColorSpaceModeObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mColorSpaceMode = SystemSettingUtils.getColorSpaceMode();
            changeColorMode();
        }
    };

    /**
     * Remove-then-post keeps at most one redraw pending. If both color settings change together,
     * dispatchWallpaperRedraw runs once, after the later change.
     */
    private void changeColorMode() {
        mWorkerHandler.removeCallbacks(mWideColorModeChangeTask);
        mWorkerHandler.post(mWideColorModeChangeTask);
    }

    /**
     * When the lock wallpaper provider authority changes, the worker tells the magazine feature it
     * is closed. On international builds from Android V it also re-checks whether the AOD must
     * fall back from a super wallpaper style.
     */
    private final ContentObserver mKeyguardAuthorityContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mWorkerHandler.post(() -> {
                KeyguardWallpaperUtils.notifyMagazineClose(mContext);
                if (SystemBuildUtil.IS_ANDROID_V_AT_LEAST && Build.IS_INTERNATIONAL_BUILD) {
                    checkIsFallbackDefaultAOD();
                }
            });
        }
    };

    /**
     * only registered below android V
     */
    @Deprecated(since = "Android V")
    private BroadcastReceiver mWallpaperChangeReceiver;

    /**
     * Package events on the current user. A removal is handled on the worker by onPackageRemoved.
     * A restart of a super wallpaper package schedules restoreMiuiWallpaper(true) 800 ms later,
     * which re-applies the saved component.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.getFullLogger(mContext).info(TAG, "receive broadcast action = " + action);
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                mWorkerHandler.post(() -> onPackageRemoved(intent));
            } else if (Intent.ACTION_PACKAGE_RESTARTED.equals(action)) {
                // The package name is the scheme-specific part of the package: URI; with no URI
                // nothing is done.
                Uri uri = intent.getData();
                if (uri != null && SuperWallpaperUtils.isSuperWallpaperPackageName(
                        uri.getSchemeSpecificPart())) {
                    mWorkerHandler.postDelayed(() -> restoreMiuiWallpaper(true),
                            800);
                }
            }
        }
    };

    /**
     * Registered for all users by reflection in the constructor, so it hears user removal and user
     * switches for users other than this process's own. Both are handled on the worker.
     */
    private final BroadcastReceiver mAllUserBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.getFullLogger(mContext).info(TAG, "receive broadcast action = " + action);
            if ("android.intent.action.USER_REMOVED".equals(action)) {
                // A missing user extra is read as user 0.
                int userId = intent.getIntExtra("android.intent.extra.user_handle", 0);
                mWorkerHandler.post(() -> onUserRemoved(userId));
            } else if ("android.intent.action.USER_SWITCHED".equals(action)) {
                int userId = intent.getIntExtra("android.intent.extra.user_handle", 0);
                mWorkerHandler.post(() -> onUserSwitched(userId));
            }
        }
    };

    /**
     * Holder idiom: the JVM initializes Holder once and thread-safely on the first call, and that
     * runs the private constructor.
     */
    public static MiuiWallpaperManagerService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Order matters here. Directories and records must exist before observers start, and the
     * cached settings are read synchronously so the first getters see real values. All
     * registrations are posted to the worker, so they run after construction has finished.
     */
    private MiuiWallpaperManagerService() {
        mContext = MiWallpaperApplication.getInstance();

        // The worker thread is named after the tag, and the draw-end thread below gets a suffix,
        // so both can be told apart in thread dumps.
        HandlerThread workerThread = new HandlerThread(TAG);
        workerThread.start();
        mWorkerHandler = new Handler(workerThread.getLooper());

        HandlerThread drawEndHandler = new HandlerThread(TAG + "-DrawEndWorker");
        drawEndHandler.start();
        mDrawEndHandler = new Handler(drawEndHandler.getLooper());

        mWallpaperManager = (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);

        // The directories must exist before the file observers begin watching them.
        createMiWallpaperDir();
        SystemSettingUtils.getLockClockStyleType();

        // Loads or creates the record for each which before anything reads mMiuiWallpaperData.
        loadWallpaperData();

        // Read synchronously so isDarkModeOn and isDarkModeDimmingWallpaper answer correctly
        // before the observers are registered on the worker.
        mDarkModeDimmingWallpaper = SystemSettingUtils.darkModeDimmingWallpaper();
        mIsDarkModeOn = SystemSettingUtils.isDarkMode(mContext);

        mScreenOptimizeMode = SystemSettingUtils.getScreenOptimizeMode();
        mColorSpaceMode = SystemSettingUtils.getColorSpaceMode();

        // All observer and receiver registration runs on the worker, so the first onChange
        // callbacks cannot race with the constructor.
        mWorkerHandler.post(() -> {
            ContentResolver contentResolver = mContext.getContentResolver();

            contentResolver.registerContentObserver(Settings.System.getUriFor(
                    "darken_wallpaper_under_dark_mode"), false,
                    mDarkModeDimmingContentObserver);
            mContext.registerComponentCallbacks(mDarkModeCallback);

            contentResolver.registerContentObserver(Settings.System.getUriFor(
                    "power_supersave_mode_open"), false,
                    mSuperSaveModeContentObserver);
            // Registering does not fire onChange, so it is fired once by hand when power save was
            // already on at start.
            if (SystemSettingUtils.isSuperSavePowerModeOn()) {
                mSuperSaveModeContentObserver.onChange(true);
            }

            contentResolver.registerContentObserver(Settings.System.getUriFor(
                    "lock_wallpaper_provider_authority"), false,
                    mKeyguardAuthorityContentObserver);

            contentResolver.registerContentObserver(Settings.System.getUriFor(
                    "screen_optimize_mode"), false, mScreenOptimizeModeObserver);
            contentResolver.registerContentObserver(Settings.System.getUriFor(
                    "color_space_mode"), false, mColorSpaceModeObserver);

            // registerReceiverAsUser is called by reflection with user handle -1, which Android
            // uses for all users. If reflection fails, the error is logged and the service runs on
            // without user events.
            try {
                IntentFilter userFilter = new IntentFilter();
                userFilter.addAction("android.intent.action.USER_REMOVED");
                userFilter.addAction("android.intent.action.USER_SWITCHED");
                Class[] paramTypes = {BroadcastReceiver.class, UserHandle.class, IntentFilter.class,
                        String.class, Handler.class};
                Object[] args = {mAllUserBroadcastReceiver, UserUtils.newUserHandle(-1), userFilter,
                        null, null};
                ReflectUtil.callObjectMethod2(mContext, Intent.class, "registerReceiverAsUser",
                        paramTypes, args);
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "reflect registerReceiverAsUser exception!", e);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
            // Package broadcasts carry a package: URI, so the filter needs this data scheme or
            // they will not match at all.
            filter.addDataScheme("package");
            mContext.registerReceiver(mBroadcastReceiver, filter);
            registerFileObservers();
            // Before Android V, the wallpaper-changed broadcast is how the service learns that
            // some other app set a live wallpaper.
            if (!SystemBuildUtil.IS_ANDROID_V_AT_LEAST) {
                registerWallpaperChangedReceiver();
            }
        });
    }

    @Deprecated(since = "Android V")
    private void registerWallpaperChangedReceiver() {
        // When a live wallpaper is showing after the broadcast, the home side is marked as set by
        // the live picker unless it already is, and the same-wallpaper setting is written as 2.
        mWallpaperChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_WALLPAPER_CHANGED.equals(action)) {
                    WallpaperInfo wallpaperInfo = mWallpaperManager.getWallpaperInfo();
                    if (wallpaperInfo != null) {
                        String wallpaperType =
                                WallpaperServiceController.getInstance()
                                        .getHomeServerType();
                        if (!"live_picker".equals(wallpaperType)) {
                            WallpaperServiceController.getInstance()
                                    .onLivePickerSetWallpaper(WallpaperManager.FLAG_SYSTEM);
                        }
                        SystemSettingUtils.setMiuiSameWallpaperValue(2);
                    }
                }
                LogXKt.i(TAG, "receive broadcast action = " + action + "wallpaperInfo = "
                        + mWallpaperManager.getWallpaperInfo());
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        mContext.registerReceiver(mWallpaperChangeReceiver, filter);
    }

    /**
     * Reverses what the constructor and its posted task registered. The wallpaper-changed receiver
     * is unregistered only if it was created, which happens only below Android V. The image cache
     * is destroyed last.
     */
    public void destroy() {
        stopFileObserver(mMiuiWallpaperObserver, mDarkModeWallpaperObserver,
                mVideoWallpaperObserver, mGalleryWallpaperObserver, mVideoGalleryWallpaperObserver,
                mMamlWallpaperObserver, mSuperWallpaperObserver, mSensorWallpaperObserver,
                mLinkageVideoWallpaperObserver, mDepthBlurWallpaperObserver);
        mContext.unregisterComponentCallbacks(mDarkModeCallback);
        mContext.getContentResolver().unregisterContentObserver(mDarkModeDimmingContentObserver);
        mContext.getContentResolver().unregisterContentObserver(mSuperSaveModeContentObserver);
        mContext.getContentResolver().unregisterContentObserver(mKeyguardAuthorityContentObserver);
        mContext.getContentResolver().unregisterContentObserver(mScreenOptimizeModeObserver);
        mContext.getContentResolver().unregisterContentObserver(mColorSpaceModeObserver);
        mContext.unregisterReceiver(mAllUserBroadcastReceiver);
        mContext.unregisterReceiver(mBroadcastReceiver);
        if (mWallpaperChangeReceiver != null) {
            mContext.unregisterReceiver(mWallpaperChangeReceiver);
        }
        ImageWpCacheManager.getInstance().destroy();
    }

    /**
     * Stops every observer passed in that is not null, so it can run even if registration never
     * happened.
     */
    private void stopFileObserver(FileObserver... fileObservers) {
        for (int i = 0; i < fileObservers.length; i++) {
            FileObserver fileObserver = fileObservers[i];
            if (fileObserver != null) {
                fileObserver.stopWatching();
                fileObservers[i] = null;
            }
        }
    }

    /**
     * Fixed value from the class constant; the throws clause matches the binder interface shape.
     */
    public float getMiuiWallpaperSdkVersion() throws RemoteException {
        return MI_WALLPAPER_SDK_VERSION;
    }

    /**
     * Stages, without applying, a new record for each single which in multiwhich and returns per
     * which the file paths the caller must write. The written files later make
     * onWallpaperFileChanged finish the change. needDeleteFile is filled in place with the
     * replaced paths. Returns null for an invalid type and an empty map in power save.
     */
    public Map<Integer, List<String>> setWallpaper(int multiwhich, final String type,
            ComponentName componentName, List<String> needDeleteFile, Bundle extra) {
        Log.getFullLogger(mContext).info(TAG, "setWallpaper: >> " + mWpModifyLock);
        synchronized (mWpModifyLock) {
            Log.getFullLogger(mContext).info(TAG,
                    "MiuiWallpaperManagerService::setWallpaper::multiWhich = " + multiwhich + " type = " + type +
                            " callingUid = " + Binder.getCallingUid());
            // Only the sensor type on a device that is not foldable is rejected here.
            if (isWallpaperParamInvalid(type)) {
                Log.getFullLogger(mContext).warn(TAG, "setWallpaper: params is invalid");
                return null;
            }
            // A missing bundle is replaced with an empty one, so every read below falls back to
            // its default value.
            if (extra == null) {
                Log.getFullLogger(mContext).error(TAG, "extra param is null");
                extra = new Bundle();
            }
            String content = extra.getString("content");
            boolean loop = extra.getBoolean("loop_video", false);
            boolean carousel = extra.getBoolean("carousel", true);
            // An explicit pending_package extra wins. Otherwise the calling uid's package name is
            // used, and none if that is empty.
            String pendingPackage = getPendingPkgByClient(extra, Binder.getCallingUid());
            int effectId = extra.getInt("effect_id", -1);
            boolean supportDark = extra.getBoolean("support_dark", true);
            boolean supportMatting =
                    extra.getBoolean("support_matting", false);
            // Gallery and linkage video never enable doodle. Every other type reads the
            // doodle_enable extra through parseDoodleVal.
            boolean doodleEnable =   "gallery".equals(type) ||
                                    "linkage_video".equals(type) ?
                    false : parseDoodleVal(extra, multiwhich);
            // Values of enable_blur: -1(default), 0(false), 1(true)
            int enableBlur = extra.getInt("enable_blur", -1);
            String clockStyleType = extra.getString("clock_style_type");
            int[] clockTypeInfo = extra.getIntArray("clock_type_info");
            int originBitmapWidth = extra.getInt("origin_bitmap_width");
            int originBitmapHeight = extra.getInt("origin_bitmap_height");
            int allKeyFrame = extra.getInt("all_key_frame", 0);
            LinkageVideoParam linageVideoParam = parseLinageVideoParam(type, extra);

            Map<Integer, List<String>> result = new HashMap<>();
            // Checked after the extras are read but before anything is staged. The empty map tells
            // the caller there is nothing to write.
            if (mSuperSavePowerMode) {
                Log.getFullLogger(mContext).warn(TAG, "Not support set wallpaper in super save power mode.");
                return result;
            }
            // forAllWallpaper applies the lambda to the which values selected by multiwhich. Each
            // call stages its own record in mTempWallpaperData and adds its paths to result.
            MiuiWallpaperManager.forAllWallpaper(which -> {
                // A request of 1 is lowered to 0 when the type cannot blur; -1 and 0 pass through
                // unchanged.
                int blurState = getBlurState(enableBlur, type, effectId);
                updateMiWallpaperData(which, type, content, componentName, loop, carousel, needDeleteFile,
                        result, pendingPackage, supportDark, blurState, effectId, supportMatting, clockStyleType,
                        clockTypeInfo == null ? MiuiWallpaperManager.DEFAULT_CLOCK_TYPE_INFO : clockTypeInfo,
                        originBitmapWidth, originBitmapHeight, linageVideoParam, doodleEnable, allKeyFrame);
                return which;
            }, multiwhich);
            // For a both-sides set, the staged home record is stored under the all value so
            // isSetSystemAndLock reports a combined set. Any single-side set clears that marker.
            if (MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL == multiwhich) {
                mSetWallpaperDataArr.put(multiwhich,
                        mTempWallpaperData.get("" + WallpaperManager.FLAG_SYSTEM + type));
            } else {
                mSetWallpaperDataArr.clear();
            }
            Log.getFullLogger(mContext).info(TAG,
                    "MiuiWallpaperManagerService::setWallpaper::needDeleteFile = " + needDeleteFile + " wallpaperPaths " +
                            "= " + result + " effectId =" + effectId + " pendingPackage =" + pendingPackage + " " +
                            "isTurningOnBlur = " + enableBlur + " supportMatting = " + supportMatting + " " +
                            "clockStyleType = " + clockStyleType  + "clockTypeInfo = " + clockTypeInfo + " carousel = " + carousel);
            return result;
        }
    }

    /**
     * A Boolean extra is used as is. Anything else is parsed as an int, and a missing key throws
     * inside the try. A parse failure or a negative value falls back to the stored doodle status
     * for which. The result is true only for 0: 0 gives true and 1 gives false.
     */
    private boolean parseDoodleVal(Bundle extra, int which) {
        boolean enableDoodle = false;

        Object value = extra.get("doodle_enable");
        if (value instanceof Boolean) {
            enableDoodle = (Boolean) value;
        } else {
            int val;
            try {
                val = Integer.parseInt(value.toString());
            } catch (Exception e) {
                val = -1;
                Log.w(TAG, "parseDoodleVal: error, " + e.getMessage());
            }
            if (val < 0) {
                val = SystemSettingUtils.getDoodleStatus(mContext, which);
            }
            enableDoodle = val == 0;
        }

        return enableDoodle;
    }

    /**
     * Single-argument form; the pending package is recorded as none.
     */
    public void clearWallpaper(int which) {
        clearWallpaper(which, "none");
    }

    /**
     * Super wallpaper and linkage video cover both sides, so clearing either side clears all. The
     * work runs on the main thread under mWpModifyLock, using the which value fixed before the
     * post.
     */
    public void clearWallpaper(int multiWhich, String pendingPackage) {
        // there is only one wallpaper for super_wallpaper
        final int finalMultiWhich =
                "super_wallpaper".equals(getMiuiWallpaperType(multiWhich))
                || "linkage_video".equals(getMiuiWallpaperType(multiWhich)) ?
                        MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL : multiWhich;
        ThreadUtils.runOnMainThread(() -> {
            Log.getFullLogger(mContext).info(TAG, "clearWallpaper: >> " + mWpModifyLock);
            synchronized (mWpModifyLock) {
                Log.getFullLogger(mContext).info(TAG,
                        "clearWallpaper multiWhich = " + finalMultiWhich + " callingUid =  " + Binder.getCallingUid() +
                                " pendingPkg=" + pendingPackage);
                // Clearing a set that includes home also turns scroll-with-screen off.
                if ((finalMultiWhich & WallpaperManager.FLAG_SYSTEM) != 0) {
                    SystemSettingUtils.setScrollWithScreen(0);
                }
                // From Android V a single side is reset to a default record and its system flag is
                // updated on the worker, instead of clearing the system wallpaper.
                if (SystemBuildUtil.isAndroidVAtLeast()
                        && MiuiWallpaperManager.isSingleWhich(finalMultiWhich)) {
                    final MiuiWallpaperData miuiWallpaperData = makeWallpaperData(finalMultiWhich,
                            true, pendingPackage, null);
                    saveWallpaperData(finalMultiWhich, miuiWallpaperData);
                    ImageWpCacheManager.getInstance().recycle(finalMultiWhich, 0);
                    WallpaperServiceController.getInstance().clearBitmapSign(finalMultiWhich);
                    mWorkerHandler.post(() -> {
                        updateSystemFlag(miuiWallpaperData);
                        dispatchWallpaperChanged(miuiWallpaperData, "clearWallpaper");
                    });
                } else {
                    // Otherwise the system wallpaper is cleared first. Then each side drops its
                    // image cache and bitmap sign, gets a fresh default record that is saved, and
                    // listeners are told.
                    clearSystemWallpaper(finalMultiWhich);
                    MiuiWallpaperManager.forAllWallpaper(which -> {
                        ImageWpCacheManager.getInstance().recycle(which, 0);
                        WallpaperServiceController.getInstance().clearBitmapSign(which);
                        MiuiWallpaperData miuiWallpaperData = makeWallpaperData(which, true,
                                pendingPackage, null);
                        saveWallpaperData(which, miuiWallpaperData);
                        dispatchWallpaperChanged(miuiWallpaperData, "clearWallpaper");
                        return which;
                    }, finalMultiWhich);
                    // Records the pending package as the last changer for the whole cleared set.
                    SystemSettingUtils.markWallpaperChangePackage(finalMultiWhich, pendingPackage);
                }
            }
        });
    }

    /**
     * Puts back the wallpaper each side had before a gallery or video gallery wallpaper, using the
     * last-* fields that updateMiWallpaperData saved when the gallery was staged. Sides that are
     * not a gallery type are left alone. Runs under mWpModifyLock.
     */
    public void turnOffFashionGallery(int multiWhich) {
        synchronized (mWpModifyLock) {
            MiuiWallpaperManager.forAllWallpaper(which -> {
                MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
                if (miuiWallpaperData == null) {
                    return which;
                }
                String type = miuiWallpaperData.getConvertedWallpaperType();
                // Only the two gallery types can be turned off; any other type returns early for
                // that side.
                if (!"gallery".equals(type)
                        && !"video_gallery".equals(type)) {
                    Log.getFullLogger(mContext).warn(TAG,
                            "restoreLastWallpaper, current is not gallery, type = " + type);
                    return which;
                }
                String fType = miuiWallpaperData.getLastWallpaperType();
                // With no previous type saved, the gallery file itself is moved to the image path
                // and the side becomes an image wallpaper, so it is not left empty.
                if (fType == null) {
                    Log.getFullLogger(mContext).warn(TAG, "restoreLastWallpaper, last wallpaper type is null.");
                    MiuiWallpaperFileUtils.move(miuiWallpaperData.getWallpaperPath(isDarkModeOn()),
                            MiuiWallpaperPathUtils.getImageWallpaperPath(which));
                    fType = "image";
                }
                // A missing previous component falls back to the default wallpaper component.
                ComponentName fComponentName = miuiWallpaperData.getLastComponent();
                if (fComponentName == null) {
                    Log.getFullLogger(mContext).warn(TAG, "restoreLastWallpaper, componentName is null.");
                    fComponentName = MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT;
                }
                int fEffectId = miuiWallpaperData.getLastEffectId();
                boolean fSupportMatting = miuiWallpaperData.getLastSupportMatting();
                boolean fDoodleEnable = miuiWallpaperData.isDoodleLastEnable();
                // Effect type 2 is not carried back: the effect id becomes 0 and doodle is turned
                // off.
                if (EffectUtils.getEffectTypeByEffectId(fEffectId) == 2) {
                    fEffectId = 0;
                    fDoodleEnable = false;
                }
                boolean isEnableBlur = miuiWallpaperData.getLastBlurState();
                // A former live picker keeps its own pending package when one was saved. Any other
                // type uses the calling uid's package.
                String pendingPkg = "live_picker".equals(fType)
                        && !TextUtils.isEmpty(miuiWallpaperData.getLastPendingPkg())
                        ? miuiWallpaperData.getLastPendingPkg() :
                        PackageUtils.getPackageNameByUid(mContext, Binder.getCallingUid());
                LinkageVideoParam linkageVideoParam = miuiWallpaperData.getLastLinkageVideoParam();
                int fAllKeyFrame = miuiWallpaperData.getLastAllKeyFrame();

                MiuiWallpaperData newMiuiWallpaperData =
                        getWallpaperData(which, fType, fComponentName, fEffectId, fSupportMatting,
                                isEnableBlur, pendingPkg, null, miuiWallpaperData.isLastSupportDark(),
                                miuiWallpaperData.getOriginBitmapWidth(), miuiWallpaperData.getOriginBitmapHeight(),
                                linkageVideoParam, fDoodleEnable, fAllKeyFrame);
                // A restored wallpaper is never marked as a carousel.
                newMiuiWallpaperData.setCarousel(false);

                // Nothing is saved or dispatched unless the component update succeeds.
                if (updateWallpaperComponent(newMiuiWallpaperData, false, false)) {
                    Log.getFullLogger(mContext).info(TAG, "restoreLastWallpaper dispatchWallpaperChanged");
                    // On international builds from Android V, restoring a lock super wallpaper
                    // clears the system lock wallpaper. The record is saved, after an AOD notice,
                    // only when home is also a super wallpaper.
                    if (Build.IS_INTERNATIONAL_BUILD &&
                            SystemBuildUtil.isAndroidVAtLeast() && which == WallpaperManager.FLAG_LOCK
                        && "super_wallpaper".equals(fType)) {
                        clearSystemLockWallpaper();
                        if (fType.equals(getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM))) {
                            notifyAodAfterSuperWallpaper(COMMON_REASON_NOTIFY_SUPERWALLPAPER_AOD_STYLE);
                            saveWallpaperData(which, newMiuiWallpaperData);
                        }
                    } else {
                        saveWallpaperData(which, newMiuiWallpaperData);
                        WallpaperServiceController.getInstance().getMiuiWallpaperBitmap(which, true);
                        mSetWallpaperDataArr.clear();
                        updateSystemFlag(newMiuiWallpaperData);
                        // Drops the home video depth effect when the controller asks. The record
                        // already sits in mMiuiWallpaperData, so this change lands on the same
                        // object that is dispatched.
                        if (WallpaperServiceController.getInstance().needRemoveHomeWallpaperVideoDepthEffect(which)) {
                            newMiuiWallpaperData.setEffectId(0);
                        }
                    }
                    // Refreshes the controller bitmap again after the branch above, so both paths
                    // leave a fresh bitmap.
                    WallpaperServiceController.getInstance().getMiuiWallpaperBitmap(which, true);

                    dispatchWallpaperChanged(newMiuiWallpaperData, "turnOffFashionGallery");
                }
                return which;
            }, multiWhich);
        }
    }

    /**
     * With no record, the fixed DARK_WALLPAPER_COLOR is returned; otherwise colors depend on the
     * dark and dimming state.
     */
    public WallpaperColors getMiuiWallpaperColors(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        if (data == null) {
            return MiuiWallpaperData.DARK_WALLPAPER_COLOR;
        }
        return data.getPrimaryColors(isDarkModeOn(), isDarkModeDimmingWallpaper());
    }

    /**
     * A side with no record counts as supporting dark.
     */
    public boolean getMiuiWallpaperSupportDark(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data == null || data.isSupportDark();
    }

    public int getWallpaperBlurColors(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null ? data.getWallpaperBlurColors() : 0;
    }

    /**
     * Converted type of the record, super_save_power while power save is on, or null when no
     * record exists.
     */
    public String getMiuiWallpaperType(int which) {
        if (mSuperSavePowerMode) {
            return "super_save_power";
        }
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null ? data.getConvertedWallpaperType() : null;
    }

    /**
     * Same as getMiuiWallpaperType but returns the stored type without conversion.
     */
    public String getTypeOrDefault(int which) {
        if (mSuperSavePowerMode) {
            return "super_save_power";
        }
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null ? data.getWallpaperType() : null;
    }

    public String getLastMiuiWallpaperType(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null ? data.getLastWallpaperType() : null;
    }

    /**
     * An empty type falls back to the stored type for which before the path is built.
     */
    public String getMiuiWallpaperPath(String type, int which, boolean isDarkMode, boolean isOriginal) {
        if (TextUtils.isEmpty(type)) {
            type = getTypeOrDefault(which);
        }
        return MiuiWallpaperPathUtils.getWallpaperPath(type, which, isDarkMode, isOriginal);
    }

    public String getGalleryJson(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null ? data.getContent() : "";
    }

    /**
     * A missing record counts as effect 0 when the shader id is looked up.
     */
    public int getShaderId(int which) {
        MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
        int finalEffectId = miuiWallpaperData == null ? 0 : miuiWallpaperData.getEffectId();
        int shaderId = EffectUtils.getShaderIdByEffectId(finalEffectId);
        return shaderId;
    }

    /**
     * Tries sources in order and keeps the first descriptor that is not null: the power-save file,
     * the record's path, the sensor preset, the default dark image, the preset default, the system
     * file for which, then the system home file. Without a record, only the power-save file is
     * tried. The caller closes the result.
     */
    public ParcelFileDescriptor getMiuiWallpaperPreview(int which) {
        Log.getFullLogger(mContext).info(TAG, "getMiuiWallpaperPreview which = " + which + " callingUid = " + Binder.getCallingUid());
        ParcelFileDescriptor parcelFileDescriptor = null;
        if (mSuperSavePowerMode) {
            parcelFileDescriptor = MiuiWallpaperPathUtils.getParcelFileDescriptorFromPath(
                    MiuiWallpaperPathUtils.PATH_SUPER_SAVE_WALLPAPER);
            Log.getFullLogger(mContext).info(TAG, "get parcelFileDescriptor from: "
                    + MiuiWallpaperPathUtils.PATH_SUPER_SAVE_WALLPAPER + ", parcelFileDescriptor = " + parcelFileDescriptor);
        }
        // In power save the record is still read but every later step is skipped, because each one
        // checks for a null descriptor.
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        if (data != null) {
            String fWpType = data.getWallpaperType();
            String type = data.getConvertedWallpaperType();
            String path = data.getWallpaperPath(isDarkModeOn());
            if (parcelFileDescriptor == null && !TextUtils.isEmpty(path)) {
                parcelFileDescriptor = MiuiWallpaperPathUtils.getParcelFileDescriptorFromPath(path);
                Log.getFullLogger(mContext).info(TAG, "get parcelFileDescriptor from: " + " = "
                        + path + ", parcelFileDescriptor = " + parcelFileDescriptor);
            }
            if (parcelFileDescriptor == null && "sensor".equals(type)) {
                parcelFileDescriptor = MiuiWallpaperPathUtils.getParcelFileDescriptorFromPath(PresetVideoUtils.getDefaultSensorPreviewPath(which));
            }
            // The default dark image is used only for dark types and only while dark mode is on.
            if (parcelFileDescriptor == null && "dark".equals(type) && isDarkModeOn()) {
                parcelFileDescriptor = MiuiWallpaperPathUtils.getParcelFileDescriptorFromPath(
                        "/system/media/theme/default/wallpaper_default_dark.jpg");
                Log.getFullLogger(mContext).info(TAG, "get parcelFileDescriptor from dark mode, parcelFileDescriptor = " + parcelFileDescriptor);
            }
            // Checks the raw stored type, not the converted one, when picking the preset file.
            if (parcelFileDescriptor == null && "default".equals(fWpType)) {
                String presetPath = MiuiWallpaperPathUtils.getPresetWallpaperPath(which, isDarkModeOn(), true);
                parcelFileDescriptor = MiuiWallpaperPathUtils.getParcelFileDescriptorFromPath(presetPath);
                Log.getFullLogger(mContext).info(TAG, "get parcelFileDescriptor from default path, parcelFileDescriptor = "
                        + parcelFileDescriptor + " which=" + which + " path=" + presetPath);
            }
            if (parcelFileDescriptor == null) {
                parcelFileDescriptor = mWallpaperManager.getWallpaperFile(MiuiWallpaperManager.getSystemWhich(which));
                Log.getFullLogger(mContext).info(TAG, "get parcelFileDescriptor from system, parcelFileDescriptor = "
                        + parcelFileDescriptor);
            }
            if (parcelFileDescriptor == null) {
                parcelFileDescriptor = mWallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
                Log.getFullLogger(mContext).info(TAG, "get parcelFileDescriptor from system desktop, parcelFileDescriptor = " + parcelFileDescriptor);
            }
        }
        return parcelFileDescriptor;
    }

    /**
     * Decodes the full current wallpaper through getMiuiWallpaperBitmap and builds one palette for
     * the whole image.
     */
    public Map<String, Integer> getMiuiWallpaperPalette(int singleWhich) {
        Bitmap bitmap = getMiuiWallpaperBitmap(singleWhich);
        MiuiWallpaperColors wallpaperColors = MiuiWallpaperColors.fromBitmap(bitmap);
        return MiuiColorScheme.generatePalette(wallpaperColors);
    }

    public Map<String, Map<String, Integer>> getPartMiuiWallpaperPalette(int which, Map partRect) {
        return getPartMiuiWallpaperPalette(which, partRect, null);
    }

    /**
     * With no rectangles asked for, cached part palettes on the record are returned when present.
     * Otherwise the bitmap is fetched if not given, rectangles come from the clock style and lock
     * screen info scaled to the bitmap size, and palettes are generated.
     */
    public Map<String, Map<String, Integer>> getPartMiuiWallpaperPalette(int which, Map partRect, Bitmap bitmap) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        if ((partRect == null || partRect.isEmpty()) && data != null) {
            Map<String, Map<String, Integer>> colors = data.getPartPalette();
            if (colors != null && !colors.isEmpty()) {
                return colors;
            }
        }
        if (bitmap == null) {
            bitmap = getMiuiWallpaperBitmap(which);
        }
        if (partRect == null || partRect.isEmpty()) {
            String clockStyleType = SystemSettingUtils.getLockClockStyleType();
            int[] lockScreenInfo = SystemSettingUtils.getLockScreenInfo();
            partRect = PartRectColorUtils.getPartScreenRectUtils(mContext, clockStyleType, lockScreenInfo, bitmap.getWidth(), bitmap.getHeight(), which);
        }
        return generateMiuiWallpaperPalette(partRect, bitmap);
    }

    public Map<String, Integer> getMiuiLockPartWallpaperIsDeep(int which) {
        return getMiuiLockPartWallpaperIsDeep(which, null);
    }

    public Map<String, Integer> getMiuiLockPartWallpaperIsDeep(int which, Map lockScreenMap) {
        return getMiuiLockPartWallpaperIsDeep(which, lockScreenMap, null);
    }

    /**
     * A cached depth map is reused for lock, and for home only when it already has
     * status_bar_rect. Otherwise it is computed; on fold devices the sub-area (8 for lock, 4 for
     * home) is merged in. When this app's component is not showing the wallpaper, status bar
     * entries are set to 1. With a caller map, only clock_style_rect is set, from the whole
     * bitmap.
     */
    public Map<String, Integer> getMiuiLockPartWallpaperIsDeep(int which, Map lockScreenMap, Bitmap bitmap) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        Map<String, Integer> lockScreenInfoIsDeep = null;
        // sometimes status_bar_rect just can be generated by getPartScreenRectUtils method.
        if ((lockScreenMap == null || lockScreenMap.isEmpty()) && data != null) {
            lockScreenInfoIsDeep = data.getPartIsDeep();
            if (lockScreenInfoIsDeep != null && !lockScreenInfoIsDeep.isEmpty()) {
                if ((MiuiWallpaperManager.isHomeWhich(which) && lockScreenInfoIsDeep.containsKey(
                        "status_bar_rect")) || MiuiWallpaperManager.isLockWhich(which)) {
                    return lockScreenInfoIsDeep;
                }
            }
        }
        // The bitmap is fetched only when the cache was not enough and the caller gave none.
        if (bitmap == null) {
            bitmap = getMiuiWallpaperBitmap(which);
        }
        if (lockScreenMap == null || lockScreenMap.isEmpty()) {
            String clockStyleType = SystemSettingUtils.getLockClockStyleType();
            int[] lockScreenInfo = SystemSettingUtils.getLockScreenInfo();
            lockScreenInfoIsDeep = computeLockScreenInfoIsDeep(bitmap, which, clockStyleType, lockScreenInfo);
            if (SystemSettingUtils.IS_FOLD_DEVICE) {
                Map<String, Integer> map = computeLockScreenInfoIsDeep(bitmap, MiuiWallpaperManager.isLockWhich(which) ?
                        8 : 4, clockStyleType, lockScreenInfo);
                lockScreenInfoIsDeep.putAll(map);
            }
            // The status bar filter matches any key containing status_bar_rect, so the fold
            // sub-area entries are covered as well.
            if (!isMiuiWallpaperComponentUsing(which) && lockScreenInfoIsDeep != null) {
                lockScreenInfoIsDeep.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getKey().contains("status_bar_rect")).forEach(entry -> {
                    entry.setValue(1);
                });
            }
        } else {
            // A caller map means no cached map was read, so a new map is made here.
            if (lockScreenInfoIsDeep == null) {
                lockScreenInfoIsDeep = new HashMap<>();
            }
            lockScreenInfoIsDeep.put("clock_style_rect", MiuiColorScheme.getIsDeepWallpaper(bitmap, false) ? 1 : 0);
        }
        return lockScreenInfoIsDeep;
    }

    /**
     * Computes one palette per named rectangle under the global bitmap lock, so the bitmap cannot
     * be recycled while it is being read. A rectangle that fails keeps an empty palette instead of
     * stopping the loop.
     */
    public Map<String, Map<String, Integer>> generateMiuiWallpaperPalette(Map<String, Rect> partRectMap, Bitmap bitmap) {
        long startTime = System.currentTimeMillis();
        Map<String, Map<String, Integer>> colors = new HashMap<>();
        synchronized (WallpaperServiceController.sGlobalBitMapLock) {
            for (Map.Entry<String, Rect> partRectEntry : partRectMap.entrySet()) {
                String key = partRectEntry.getKey();
                Map<String, Integer> palette = new HashMap<>();
                try {
                    palette = MiuiColorScheme.getMiuiWallpaperPalette(key, bitmap, partRectEntry.getValue());
                } catch (Exception e) {
                    Log.getFullLogger(mContext).info(TAG, "generate palette failed" + e);
                }
                colors.put(key, palette);
            }
        }
        long time = System.currentTimeMillis() - startTime;
        LogXKt.d(TAG, "getPalette,duration=" + time);
        return colors;
    }

    /**
     * The key adds nanoTime to the binder, so the same binder registered twice gets two entries.
     * The package falls back to the calling process name when none is given.
     */
    public void registerWallpaperChangeListener(IMiuiWallpaperManagerCallback listener, int which, String pkg) {
        int pid = Binder.getCallingPid();
        long now = System.nanoTime();
        TimestampBinderWrapper binder = new TimestampBinderWrapper(listener.asBinder(), now);
        WallpaperRemoteCallback remoteCallback = new WallpaperRemoteCallback(pid, which,
                TextUtils.isEmpty(pkg) ? PackageUtils.getCallingProcessName(mContext) : pkg, listener);
        mWallpaperChangeListeners.put(binder, remoteCallback);
        LogXKt.i(TAG, "registerWallpaperChangeListener: callback=" + remoteCallback);
    }

    /**
     * Removes every entry for this binder, whatever its registration time.
     */
    public void unRegisterWallpaperChangeListener(IMiuiWallpaperManagerCallback callback) {
        IBinder callbackBinder = callback.asBinder();
        mWallpaperChangeListeners.keySet().removeIf(key -> key.mBinder.equals(callbackBinder));
        LogXKt.i(TAG, "unRegisterWallpaperChangeListener caller=" + PackageUtils.getCallingProcessName(mContext));
    }

    /**
     * 创建壁纸相关文件夹
     */
    private void createMiWallpaperDir() {
        // Every wallpaper directory watched by registerFileObservers is made here, each with mode
        // 0777.
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_MI_WALLPAPER), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_WALLPAPER_DARK_MODE), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_VIDEO_WALLPAPER), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_GALLERY_WALLPAPER), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_VIDEO_GALLERY_WALLPAPER),
                0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_MAML_WALLPAPER), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_SUPER_WALLPAPER), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_SUPER_SAVE_WALLPAPER),
                0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_WALLPAPER_DATA), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_SENSOR_WALLPAPER), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_LINKAGE_VIDEO_WALLPAPER), 0777);
        MiuiWallpaperFileUtils.mkdirs(new File(MiuiWallpaperPathUtils.DIR_DEPTH_BLUR_WALLPAPER), 0777);
    }

    /**
     * 注册FileObserver监听壁纸文件变化
     */
    private void registerFileObservers() {
        // Builds one observer per directory, each given this service to report to, then starts
        // them all. Runs on the worker after the directories exist.
        mMiuiWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_MI_WALLPAPER, this);
        mDarkModeWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_WALLPAPER_DARK_MODE, this);
        mVideoWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_VIDEO_WALLPAPER, this);
        mGalleryWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_GALLERY_WALLPAPER, this);
        mVideoGalleryWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_VIDEO_GALLERY_WALLPAPER, this);
        mMamlWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_MAML_WALLPAPER, this);
        mSuperWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_SUPER_WALLPAPER, this);
        mSensorWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_SENSOR_WALLPAPER, this);
        mLinkageVideoWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_LINKAGE_VIDEO_WALLPAPER, this);
        mDepthBlurWallpaperObserver = new MiuiWallpaperFileObserver(mContext,
                MiuiWallpaperPathUtils.DIR_DEPTH_BLUR_WALLPAPER, this);

        mMiuiWallpaperObserver.startWatching();
        mDarkModeWallpaperObserver.startWatching();
        mVideoWallpaperObserver.startWatching();
        mGalleryWallpaperObserver.startWatching();
        mVideoGalleryWallpaperObserver.startWatching();
        mMamlWallpaperObserver.startWatching();
        mSuperWallpaperObserver.startWatching();
        mSensorWallpaperObserver.startWatching();
        mLinkageVideoWallpaperObserver.startWatching();
        mDepthBlurWallpaperObserver.startWatching();
    }

    /**
     * 加载壁纸数据
     */
    private void loadWallpaperData() {
        // Missing stored records are built from the default type and effect and saved. Stored
        // default-type records are refreshed when the overlay type changed, and all others are put
        // into memory as they are.
        String defaultWallpaperType = WallpaperTypeUtils.getDefaultWallpaperType();
        int defaultEffectId = EffectUtils.getDefaultEffectId();
        boolean isNeedRefreshData = WallpaperTypeUtils.checkOverlayTypeChanged(mContext);
        MiuiWallpaperManager.forAllWallpaper(which -> {
            MiuiWallpaperData miuiWallpaperData = DataXMLUtils.getMiuiWallpaperData(mContext,
                    which);
            if (miuiWallpaperData == null) {
                miuiWallpaperData = getWallpaperData(which, defaultWallpaperType,
                        MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT, defaultEffectId,
                        false, false, "none", null, true, 0, 0, null, true,
                        PresetDepthUtil.getDefaultAllKeyFrame(WallpaperTypeUtils.OVERLAY_WALLPAPER_TYPE, defaultEffectId));
                saveWallpaperData(which, miuiWallpaperData);

            } else {
                if ("default".equals(miuiWallpaperData.getWallpaperType())
                        && isNeedRefreshData) {
                    onOverlayChange(miuiWallpaperData, defaultEffectId, which);
                } else {
                    mMiuiWallpaperData.put(which, miuiWallpaperData);
                }
            }
            Log.getFullLogger(mContext).info(TAG, "loadWallpaperData::miuiWallpaperData = " + miuiWallpaperData);
            return which;
        }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
    }

    /**
     * Applies the new overlay default effect and keyframe count. Only a real change is saved and
     * dispatched; otherwise the record just goes into memory.
     */
    private void onOverlayChange(MiuiWallpaperData miuiWallpaperData, int newEffectType, int which) {
        int originEffectType = miuiWallpaperData.getEffectId();
        boolean notify = false;
        if (newEffectType != originEffectType) {
            notify = true;
            miuiWallpaperData.setEffectId(newEffectType);
        }
        int allKeyFrame = PresetDepthUtil.getDefaultAllKeyFrame(WallpaperTypeUtils.OVERLAY_WALLPAPER_TYPE, newEffectType);
        if (allKeyFrame != miuiWallpaperData.getAllKeyFrame()) {
            notify = true;
            miuiWallpaperData.setAllKeyFrame(allKeyFrame);
        }
        LogXKt.i(TAG,
                "loadWallpaperData::default overlay type may be changed, notify=" + notify);
        if (notify) {
            saveWallpaperData(which, miuiWallpaperData);
            dispatchWallpaperChanged(miuiWallpaperData, "defaultOverlayChange");
        } else {
            mMiuiWallpaperData.put(which, miuiWallpaperData);
        }
    }

    /**
     * Entry point for the file observers; moves the work onto the worker thread.
     */
    public void onWallpaperFileChangedOnHandler(int which, String type, String previewPath) {
        mWorkerHandler.post(() -> onWallpaperFileChanged(which, type, previewPath));
    }

    /**
     * Finishes a staged set once its file exists. The staged record must be found under which plus
     * type and its path must equal the written path; otherwise a failure is reported to the
     * gallery and nothing changes. Colors, blur color and wide-gamut flag are then computed from
     * the file before the record goes live.
     */
    public void onWallpaperFileChanged(int which, String type, String previewPath) {
        Log.getFullLogger(mContext).info(TAG, "onWallpaperFileChanged: >> " + mWpModifyLock);
        synchronized (mWpModifyLock) {
            MiuiWallpaperData miuiWallpaperData = mTempWallpaperData.get("" + which + type);
            if (miuiWallpaperData == null) {
                Log.getFullLogger(mContext).warn(TAG, "miuiWallpaperData is null");
                KeyguardWallpaperHelper.getInstance().reportEventToGalleryIfNeed(type, WallpaperResult.RESULT_TMP_DATA_NULL);
                return;
            } else if (!TextUtils.equals(previewPath,
                    miuiWallpaperData.getWallpaperPath(isDarkModeOn()))) {
                Log.getFullLogger(mContext).warn(TAG, "miuiWallpaperData = " + miuiWallpaperData + " previewPath = " + previewPath);
                KeyguardWallpaperHelper.getInstance().reportEventToGalleryIfNeed(type, WallpaperResult.RESULT_PREVIEW_PATH_ERROR);
                return;
            }
            boolean isFoldSubArea = false;
            int newWhich = which;
            // Fold sub-area values 4 and 8 map to home and lock for bitmap lookup but skip the
            // image cache update and use the small-sample color path.
            if (which == 4) {
                newWhich = WallpaperManager.FLAG_SYSTEM;
                isFoldSubArea = true;
            } else if (which == 8) {
                newWhich = WallpaperManager.FLAG_LOCK;
                isFoldSubArea = true;
            }
            ImageWpCacheManager.getInstance().recycle(which, 0);
            // On OS1 and later for main areas, colors come from the controller's full bitmap;
            // otherwise from a small sample decoded here.
            boolean isForMiuiColors =
                    SystemBuildUtil.isOsMiuiVersion1AtLeast() && !isFoldSubArea;
            Bitmap bitmap =
                    isForMiuiColors ? WallpaperServiceController.getInstance()
                            .getMiuiWallpaperBitmap(newWhich, false, previewPath) :
                            getSmallBitmapForWallpaperColor(previewPath);
            if (bitmap == null || bitmap.isRecycled()) {
                Log.getFullLogger(mContext).warn(TAG,
                        "BitmapFactory.decodeFile null, previewPath = " + previewPath);
                KeyguardWallpaperHelper.getInstance().reportEventToGalleryIfNeed(type, WallpaperResult.RESULT_READ_PREVIEW_FILE_FAIL);
                return;
            }

            WallpaperColors primColors = isForMiuiColors ?
                    MiuiWallpaperColors.generateWallpaperColors(bitmap)
                    : WallpaperColors.fromBitmap(bitmap);
            // Blur color and wide-gamut flag are taken from the same bitmap the colors come from.
            final int wallpaperBlurColors = MiuiWallpaperManager.computeFinalBlurColor(bitmap);
            final boolean isWideColorGamut = bitmap.getColorSpace().isWideGamut();
            miuiWallpaperData.setPrimaryColors(primColors);
            miuiWallpaperData.setWallpaperBlurColors(wallpaperBlurColors);
            miuiWallpaperData.setWallpaperWideColor(isWideColorGamut);
            String pendingPackage = miuiWallpaperData.getPendingPackage();
            SystemSettingUtils.markWallpaperChangePackage(which,
                    miuiWallpaperData.getPendingPackage());
            // A lock change from any package but the theme manager closes the theme carousel.
            closeThemeCarousalIfNeeded(which, pendingPackage);
            // Home scroll-with-screen is 1 for super wallpaper and 0 for other types from OS3.
            if (which == WallpaperManager.FLAG_SYSTEM) {
                if ("super_wallpaper".equals(type)) {
                    SystemSettingUtils.setScrollWithScreen(1);
                } else {
                    if (SystemBuildUtil.isOs3AtLeast()) {
                        SystemSettingUtils.setScrollWithScreen(0);
                    }
                }
            }
            MiuiWallpaperData homeData = mMiuiWallpaperData.get(WallpaperManager.FLAG_SYSTEM);
            // On a lock-only change the home effect 100000 is cleared, which the log tags as video
            // depth, unless the magazine status is on. The home record is then saved and
            // dispatched.
            if (!isSetSystemAndLock() && which == WallpaperManager.FLAG_LOCK &&
                homeData != null && homeData.getEffectId() == 100000
                && !KeyguardWallpaperUtils.getLockScreenMagazineStatus(mContext)) {
                Log.d("VideoDepth", "onWallpaperFileChanged, clear home video depth effect");
                homeData.setEffectId(0);
                saveWallpaperData(WallpaperManager.FLAG_SYSTEM, homeData);
                dispatchWallpaperChanged(homeData, null);
            }
            // The staged record becomes live only if the component update succeeds; on failure it
            // stays staged.
            if (updateWallpaperComponent(miuiWallpaperData, false, false)) {
                saveWallpaperData(which, miuiWallpaperData);
                WallpaperServiceController.getInstance().updateType(which, type);
                if (!isFoldSubArea) {
                    WallpaperServiceController.getInstance()
                            .updateImgWpCache(newWhich, bitmap);
                }
                Log.getFullLogger(mContext).info(TAG,
                        "onWallpaperFileChanged dispatchWallpaperChanged" + which);
                updateWallpaperEffectInfo(miuiWallpaperData);
                updateSystemFlag(previewPath, which, type, pendingPackage);
                // The decoded bitmap goes along with the dispatch so part colors can be computed
                // without decoding again.
                dispatchWallpaperChanged(miuiWallpaperData, bitmap, "fileChange");
            }
        }
    }

    /**
     * On fold devices home adds 4 and lock adds 8, e.g. 1 becomes 5 and 3 becomes 15. A set stages
     * records and copies the system file to each staged path, so the observer finishes the change.
     * A reset saves default records and dispatches at once.
     */
    public void wallpaperChangedByThirdApp(int multiWhich, boolean isReset, String pkg) {
        Log.getFullLogger(mContext).info(TAG, "wallpaperChangedByThirdApp multiWhich = " + multiWhich +
                " clear = " + isReset + " pkg " + pkg);
        if (SystemSettingUtils.IS_FOLD_DEVICE) {
            if ((multiWhich & WallpaperManager.FLAG_SYSTEM) != 0) {
                multiWhich |= 4;
            }
            if ((multiWhich & WallpaperManager.FLAG_LOCK) != 0) {
                multiWhich |= 8;
            }
            Log.getFullLogger(mContext).info(TAG,
                    "IS_FOLD_DEVICE multiWhich = " + multiWhich);
        }
        SystemSettingUtils.markWallpaperChangePackage(multiWhich, pkg);
        closeThemeCarousalIfNeeded(multiWhich, pkg);
        MiuiWallpaperManager.forAllWallpaper(which -> {
            MiuiWallpaperData miuiWallpaperData = makeWallpaperData(which, isReset, pkg, null);
            if (!isReset) {
                String wallpaperType = miuiWallpaperData.getWallpaperType();
                mTempWallpaperData.put("" + which + wallpaperType, miuiWallpaperData);
                mSetWallpaperDataArr.clear();
                // Falls back to the system home file when which has no file of its own. The
                // descriptor is closed after copying.
                ParcelFileDescriptor parcelFileDescriptor = getSystemFile(which);
                if (parcelFileDescriptor != null) {
                    MiuiWallpaperFileUtils.copyStreamToWallpaperFile(
                            new FileInputStream(parcelFileDescriptor.getFileDescriptor()),
                            miuiWallpaperData.getWallpaperPath(false));
                    FileUtils.closeStream(parcelFileDescriptor);
                } else {
                    Log.getFullLogger(mContext).error(TAG,
                            "wallpaperChangedByThirdApp, parcelFileDescriptor is null, miuiWallpaperData = " +
                                    miuiWallpaperData);
                }
            } else {
                saveWallpaperData(which, miuiWallpaperData);
                ImageWpCacheManager.getInstance().recycle(which, 0);
                dispatchWallpaperChanged(miuiWallpaperData, "changeByThird");
            }
            return which;
        }, multiWhich);
    }

    public boolean getLoop(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null && data.getLoop();
    }

    public boolean getCarousel(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null && data.getCarousel();
    }

    public boolean isDarkModeOn() {
        return mIsDarkModeOn;
    }

    /**
     * Dimming only takes effect before OS1; from OS1 it always reads false.
     */
    public boolean isDarkModeDimmingWallpaper() {
        return mDarkModeDimmingWallpaper && !SystemBuildUtil.isOsMiuiVersion1AtLeast();
    }

    /**
     * Wide gamut is on in standard mode when the standard setting is off, or in expert mode with
     * the nature color space. Every other combination turns it off.
     */
    public boolean isWideColorGamutModeOn() {
        if ((mScreenOptimizeMode == SystemSettingUtils.SCREEN_OPTION_STANDARD && !SystemSettingUtils.getIsStandardMode())
                || (mScreenOptimizeMode == SystemSettingUtils.SCREEN_OPTION_EXPERT && mColorSpaceMode == SystemSettingUtils.COLOR_SPACE_MODE_NATURE_MODE)) {
            mIsWideColorGamutModeOn = true;
        } else {
            mIsWideColorGamutModeOn = false;
        }
        return mIsWideColorGamutModeOn;
    }

    /**
     * Two passes: read the bounds only, then decode with inSampleSize = sqrt(area / 20736),
     * truncated. For 1080x2400 the area is 2,592,000, the ratio 125 and the sample size 11. Small
     * images give 0, which BitmapFactory treats as 1.
     */
    private Bitmap getSmallBitmapForWallpaperColor(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(path, options);
        long area = (long) options.outWidth * options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) Math.sqrt(area / 20736.0);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Builds a full record from the file already at the type's path. A sample bounded to 112x112
     * gives the blur color, depth map and part palettes, then colors. If the file cannot be
     * decoded, colors come from the system manager. The last-* history starts empty.
     */
    private MiuiWallpaperData getWallpaperData(int which, String type, ComponentName componentName,
            int effectId, boolean supportMatting, boolean isEnableBlur, String pendingPackage,
            String lastPendingPkg, boolean supportDark, int originBitmapWidth,
            int originBitmapHeight, LinkageVideoParam linkageVideoParam, boolean doodleEnable,
            int allKeyFrame) {
        List<String> wallpaperPaths =
                MiuiWallpaperPathUtils.getWallpaperPathsForWhich(which, type);
        Bitmap bitmap = ImageUtils.decodeSampledBitmapFromPath(
                MiuiWallpaperPathUtils.getWallpaperPath(type, which, isDarkModeOn(), true), 112, 112);
        final int wallpaperBlurColors = MiuiWallpaperManager.computeFinalBlurColor(bitmap);
        Map<String, Integer> lockScreenInfoIsDeep = getMiuiLockPartWallpaperIsDeep(which,
                null, bitmap);
        Map<String, Map<String, Integer>> partPaletteMap =
                getPartMiuiWallpaperPalette(which, null, bitmap);

        WallpaperColors finalWallpaperColors;
        boolean isWideColorGamut = false;
        if (bitmap != null) {
            finalWallpaperColors = SystemBuildUtil.isOsMiuiVersion1AtLeast() ?
                    MiuiWallpaperColors.generateWallpaperColors(bitmap)
                    : WallpaperColors.fromBitmap(bitmap);
            isWideColorGamut = bitmap.getColorSpace().isWideGamut();
            // Recycled here because every derived value has already been computed from it.
            BitmapUtils.recycleBitmap(bitmap);
        } else {
            finalWallpaperColors =
                    mWallpaperManager.getWallpaperColors(MiuiWallpaperManager.getSystemWhich(which));
        }

        MiuiWallpaperData miuiWallpaperData =
                new MiuiWallpaperData(which, type, null, componentName, null /* lastComponentName */,
                        finalWallpaperColors, wallpaperPaths, null /* content */,
                        false /* loop */, true, wallpaperBlurColors, pendingPackage,
                        lastPendingPkg, supportDark, true, lockScreenInfoIsDeep, partPaletteMap,
                        isEnableBlur, effectId, 0, supportMatting, false /* lastSupportMatting */,
                        false /* lastBlurState */, SystemSettingUtils.getLockClockStyleType(),
                        SystemSettingUtils.getLockScreenInfo(), isWideColorGamut,
                        originBitmapWidth, originBitmapHeight, linkageVideoParam,
                        null /* lastLinkageVideoParam */, doodleEnable, false,
                        allKeyFrame, 0 /* lastAllKeyFrame */);
        return miuiWallpaperData;
    }

    /**
     * From OS1 only dark-type records react. Image types and super wallpaper refresh the
     * controller bitmap and dispatch; dark types also push the matching light or dark file to the
     * system first.
     */
    private void onDarkModeChanged() {
        MiuiWallpaperManager.forAllWallpaper(which -> {
            MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
            if (miuiWallpaperData == null) {
                return which;
            }
            String type = miuiWallpaperData.getConvertedWallpaperType();
            if (SystemBuildUtil.isOsMiuiVersion1AtLeast() && !"dark".equals(type)) {
                return which;
            }
            if (WallpaperTypeUtils.isImageType(type) || TextUtils.equals(type,
                    "super_wallpaper")) {
                if ("dark".equals(type)) {
                    setSystemWallpaper(miuiWallpaperData.getWallpaperPath(isDarkModeOn()), which,
                            type);
                }
                Log.getFullLogger(mContext).info(TAG,
                        "mDarkModeContentObserver dispatchWallpaperChanged::mIsDarkModeOn = " + mIsDarkModeOn);
                WallpaperServiceController.getInstance().getMiuiWallpaperBitmap(which, true);
                dispatchWallpaperChanged(miuiWallpaperData, "darkModeChanged");
            }
            return which;
        }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
    }

    /**
     * Entering power save builds a super_save_power record per side and copies the black asset to
     * the power-save path; leaving keeps the stored record. That record is dispatched but never
     * saved, so the stored one is still there when the mode ends.
     */
    private void onSuperSaveModeChanged() {
        MiuiWallpaperManager.forAllWallpaper(which -> {
            MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
            int originBitmapWidth = miuiWallpaperData.getOriginBitmapWidth();
            int originBitmapHeight = miuiWallpaperData.getOriginBitmapHeight();
            Bitmap bitmap = null;
            if (mSuperSavePowerMode) {
                miuiWallpaperData =
                        getWallpaperData(which, "super_save_power",
                                MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT, 0, false, false,
                                "none", miuiWallpaperData.getLastPendingPkg(), true,
                                originBitmapWidth, originBitmapHeight, null, false,
                                0);
                try {
                    InputStream inputStream = mContext.getResources().getAssets().open("black_wallpaper.webp");
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.reset();
                    MiuiWallpaperFileUtils.copyStreamToWallpaperFile(inputStream,
                            MiuiWallpaperPathUtils.PATH_SUPER_SAVE_WALLPAPER);
                } catch (IOException e) {
                    Log.getFullLogger(mContext).error(TAG, "copyStreamToWallpaperFile fail", e);
                }
            }
            // Passes needNotifyAod and the power-save flag so home switches to the default
            // component even from Android V.
            if (updateWallpaperComponent(miuiWallpaperData, true, true, "superSavePower")) {
                Log.getFullLogger(mContext).info(TAG,
                        "mSuperSaveModeContentObserver dispatchWallpaperChanged::mSuperSavePowerMode = "
                                + mSuperSavePowerMode);
                // On international builds, leaving power save with a home super wallpaper
                // re-applies the system flag for each side.
                if (!mSuperSavePowerMode && Build.IS_INTERNATIONAL_BUILD && "super_wallpaper".equals(
                        mMiuiWallpaperData.get(WallpaperManager.FLAG_SYSTEM).getWallpaperType())) {
                    updateSystemFlag(miuiWallpaperData);
                }
                WallpaperServiceController.getInstance().getMiuiWallpaperBitmap(which, true);
                // The decoded black bitmap, or null when leaving the mode, goes along with the
                // dispatch.
                dispatchWallpaperChanged(miuiWallpaperData, bitmap, "superSavePowerMode");
            }

            return which;
        }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
    }

    /**
     * Runs on the worker through the shared task and only asks the controller to redraw.
     */
    private void onWideColorModeChange() {
        WallpaperServiceController.getInstance().dispatchWallpaperRedraw();
    }

    /**
     * Only image and gallery types change with dimming, and only while dark mode is on.
     */
    private void onDarkModeDimmingChanged() {
        if (mIsDarkModeOn) {
            MiuiWallpaperManager.forAllWallpaper(which -> {
                MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
                if (miuiWallpaperData != null) {
                    String type = miuiWallpaperData.getConvertedWallpaperType();
                    if ("image".equals(type)
                            || "gallery".equals(type)) {
                        WallpaperServiceController.getInstance().getMiuiWallpaperBitmap(which, true);
                        dispatchWallpaperChanged(miuiWallpaperData, "darkModeDimmingChanged");
                    }
                }
                return which;
            }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
        }
    }

    /**
     * Deletes the removed user's folder under the theme magic path.
     */
    private void onUserRemoved(int removeUserId) {
        Log.getFullLogger(mContext).info(TAG, "user removed， userId = " + removeUserId);
        String baseMagicPath = MiuiWallpaperPathUtils.getMagicPath(ThemeResources.THEME_MAGIC_PATH);
        String magicPath = baseMagicPath + "users/" + removeUserId;
        MiuiWallpaperFileUtils.deleteFolder(new File(magicPath));
    }

    /**
     * Back on this process's user, dark mode is re-read and a change triggers a redraw. Switching
     * to another user resets the keyguard ratio.
     */
    private void onUserSwitched(int userId) {
        Log.getFullLogger(mContext).info(TAG, "user switched， userId = " + userId);
        if (userId == miui.os.UserHandle.myUserId()) {
            boolean isDarkModeOn = SystemSettingUtils.isDarkMode(mContext);
            if (mIsDarkModeOn != isDarkModeOn) {
                mIsDarkModeOn = isDarkModeOn;
                mWorkerHandler.post(this::onDarkModeChanged);
            }
        } else {//switch to other user
            WallpaperServiceController.getInstance().resetKeyguardWallpaperRatio();
        }
    }

    /**
     * Ignores other users, package updates with EXTRA_REPLACING, and missing URIs. Removing the
     * home component's package clears every side. Removing the fashion gallery package restores
     * the wallpapers it replaced.
     */
    private void onPackageRemoved(Intent intent) {
        int userId = intent.getIntExtra("android.intent.extra.user_handle", 0);
        if (userId != miui.os.UserHandle.myUserId()) {
            return;
        }
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String packageName = uri.getSchemeSpecificPart();
        MiuiWallpaperData homeWallpaperData = mMiuiWallpaperData.get(WallpaperManager.FLAG_SYSTEM);
        if (homeWallpaperData == null || homeWallpaperData.getComponent() == null) {
            return;
        }
        if (TextUtils.equals(packageName, homeWallpaperData.getComponent().getPackageName())) {
            Log.getFullLogger(mContext).info(TAG, "package removed: " + packageName + "clear wallpaper");
            clearWallpaper(MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
        }

        if (TextUtils.equals(packageName, WallpaperConstants.FASHION_GALLERY_PKG_NAME)) {
            Log.getFullLogger(mContext).info(TAG, "package removed: " + packageName + "restore wallpaper");
            turnOffFashionGallery(MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
        }
    }

    /**
     * Re-applies this service's wallpaper when the system lost it. Streaming mode pushes one file
     * to both sides and stops. Otherwise home is pushed if it has a path, no live wallpaper and no
     * system file; else lock likewise when not same-layer; else on restart the image component is
     * checked. Maml and super wallpaper components are re-applied afterwards.
     */
    public void restoreMiuiWallpaper(boolean isRestart) {
        if (mSuperSavePowerMode) {
            return;
        }
        Log.getFullLogger(mContext).info(TAG, "restoreMiuiWallpaper: >> " + mWpModifyLock);
        synchronized (mWpModifyLock) {
            MiuiWallpaperData homeData = mMiuiWallpaperData.get(WallpaperManager.FLAG_SYSTEM);
            MiuiWallpaperData lockData = mMiuiWallpaperData.get(WallpaperManager.FLAG_LOCK);
            ComponentName componentName = null;
            String desktopWpType = null;
            String desktopWpPath = null;
            String lockWpType = null;
            String lockWpPath = null;
            WallpaperInfo desktopWallpaperInfo = mWallpaperManager.getWallpaperInfo();
            WallpaperInfo lockWallpaperInfo = null;
            if (homeData != null) {
                componentName = homeData.getComponent();
                desktopWpType = homeData.getConvertedWallpaperType();
                desktopWpPath = homeData.getWallpaperPath(mIsDarkModeOn);
            }
            if (lockData != null) {
                lockWpType = lockData.getConvertedWallpaperType();
                lockWpPath = lockData.getWallpaperPath(mIsDarkModeOn);
            }
            boolean isSameLayer = WallpaperServiceController.getInstance()
                    .canBeSameLayerExceptSerialEffect();
            if (SystemBuildUtil.isAndroidVAtLeast()) {
                lockWallpaperInfo = mWallpaperManager.getWallpaperInfo(WallpaperManager.FLAG_LOCK);
            }
            Log.getFullLogger(mContext).info(TAG, "restoreMiuiWallpaper::componentName = " + componentName
                    + " desktopType = " + desktopWpType + " desktopPath = " + desktopWpPath + " lockType = " + lockWpType + " lockPath = " + lockWpPath
                    + " sameLayer = " + isSameLayer + " desktopWallpaperInfo = " + desktopWallpaperInfo
                    + " lockWallpaperInfo = " + lockWallpaperInfo + ", isRestart = " + isRestart);
            // Prefers the home path and falls back to the lock path; either way both sides get the
            // same file.
            if (EffectUtils.isCanBeSeeStreaming()) {
                if (!TextUtils.isEmpty(desktopWpPath)) {
                    setSystemWallpaper(desktopWpPath, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL, desktopWpType);
                } else if (!TextUtils.isEmpty(lockWpPath)) {
                    setSystemWallpaper(lockWpPath, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL, lockWpType);
                }
                return;
            }
            if (!TextUtils.isEmpty(desktopWpPath)
                    && desktopWallpaperInfo == null
                    && isSystemWallpaperFileMissing(WallpaperManager.FLAG_SYSTEM)) {
                // When home and lock can share a layer, one push covers both sides.
                setSystemWallpaper(desktopWpPath, isSameLayer ? WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM
                        : WallpaperManager.FLAG_SYSTEM, desktopWpType);
            } else if (!TextUtils.isEmpty(lockWpPath)
                    && lockWallpaperInfo == null
                    && isSystemWallpaperFileMissing(WallpaperManager.FLAG_LOCK)
                    && !isSameLayer) {
                setSystemWallpaper(lockWpPath, WallpaperManager.FLAG_LOCK, lockWpType);
            } else if (isRestart) {
                checkImgWpComponent(isSameLayer, lockWpType, desktopWpType);
            }

            // A maml lock file is re-pushed every time, whatever happened above.
            if ("maml".equals(lockWpType)) {
                setSystemWallpaper(lockWpPath, WallpaperManager.FLAG_LOCK, lockWpType);
            }
            // The maml home component is re-set only when the system shows no live wallpaper or a
            // different one.
            if (MiuiWallpaperManager.MAML_WALLPAPER_COMPONENT.equals(componentName)
                    && (desktopWallpaperInfo == null || !desktopWallpaperInfo.getComponent()
                    .equals(componentName))) {
                setComponentWithFlags(mWallpaperManager, componentName, WallpaperManager.FLAG_SYSTEM);
            }
            // On restart a super wallpaper component is restored, then AOD is either reset to
            // default (international, Android V and later, lock state on) or told about a force
            // stop.
            if (isRestart && SuperWallpaperUtils.isSuperWallpaperComponent(componentName)) {
                restoreSuperWallpaperComponent(desktopWpType, lockWpType, componentName);
                boolean lockWpAodState = WallpaperAuthorityUtil.getLockWpState(mContext).first;
                if (Build.IS_INTERNATIONAL_BUILD && SystemBuildUtil.isAndroidVAtLeast()
                        && lockWpAodState) {
                    NotifyThemeUtil.notifyAodSPWPRestoreDefault(mContext);
                } else {
                    notifyAodAfterSuperWallpaper("forceStop");
                }
            }
            return;
        }
    }

    /**
     * Opens the system file only to test that it exists, closing it right away.
     */
    private boolean isSystemWallpaperFileMissing(int which) {
        ParcelFileDescriptor pfd = mWallpaperManager.getWallpaperFile(which);
        if (pfd == null) {
            return true;
        }
        FileUtils.closeStream(pfd);
        return false;
    }

    /**
     * With per-screen live wallpapers, flags come from the sides that are a super wallpaper: both
     * give 3, lock only gives 2, neither gives 0, which setComponentWithFlags refuses. Otherwise
     * both sides are set.
     */
    private void restoreSuperWallpaperComponent(String desktopWpType, String lockWpType,
            ComponentName componentName) {
        if (supportLockLiveWp()) {
            int flag = ("super_wallpaper".equals(desktopWpType) ?
                    WallpaperManager.FLAG_SYSTEM : 0) |
                    ("super_wallpaper".equals(lockWpType) ?
                    WallpaperManager.FLAG_LOCK : 0);
            setComponentWithFlags(mWallpaperManager, componentName, flag);
        } else {
            setComponent(mWallpaperManager, componentName);
        }
    }

    /**
     * Acts only on Android V and later when same-layer and both sides share one image type; then
     * the lock record's file is pushed through the flag logic.
     */
    public void checkImgWpComponent(boolean isSameLayer, String lockWpType, String desktopWpType) {
        LogXKt.i(TAG, "checkImgWpComponent: " + mWallpaperManager.getWallpaperId(
                WallpaperManager.FLAG_LOCK));
        if (isSameLayer && SystemBuildUtil.IS_ANDROID_V_AT_LEAST
                && WallpaperTypeUtils.isImageType(lockWpType)
                && lockWpType.equals(desktopWpType)) {
            MiuiWallpaperData miuiWallpaperData = getMiuiWallpaperData(
                    WallpaperManager.FLAG_LOCK);
            checkIsNeedUpdateSystemFlag(miuiWallpaperData.getWallpaperPath(isDarkModeOn()),
                    WallpaperManager.FLAG_LOCK, lockWpType, miuiWallpaperData.getPendingPackage());
        }
    }

    /**
     * Deletes the old files of which, and those of its last type, then builds a default record on
     * reset or an image record for a file set by someone else. Before OS2 a non-reset record keeps
     * the old effect when it still matches the new type and package.
     */
    private MiuiWallpaperData makeWallpaperData(int singleWhich, boolean isReset,
            String pendingPackage, String lastPendingPkg) {
        MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(singleWhich);
        if (miuiWallpaperData != null && miuiWallpaperData.getWallpaperPaths() != null) {
            if (miuiWallpaperData.getLastWallpaperType() != null) {
                MiuiWallpaperFileUtils.removeFile(MiuiWallpaperPathUtils.getWallpaperPathsForWhich(singleWhich,
                        miuiWallpaperData.getLastWallpaperType()));
            }
            MiuiWallpaperFileUtils.removeFile(miuiWallpaperData.getWallpaperPaths());
        }
        int originBitmapWidth = 0;
        int originBitmapHeight = 0;
        int allKeyFrame = 0;
        if (miuiWallpaperData != null) {
            originBitmapWidth = miuiWallpaperData.getOriginBitmapWidth();
            originBitmapHeight = miuiWallpaperData.getOriginBitmapHeight();
        }
        int defaultEffectId = EffectUtils.getDefaultEffectId();
        // Support-dark is true only for the non-reset image record; the keyframe count stays 0
        // unless this is a reset.
        MiuiWallpaperData newWallpaperData = getWallpaperData(singleWhich,
                isReset ? WallpaperTypeUtils.getDefaultWallpaperType() : "image",
                MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT,
                isReset ? defaultEffectId : 0, false,
                false, pendingPackage, lastPendingPkg, !isReset,
                originBitmapWidth, originBitmapHeight, null, false,
                isReset ? PresetDepthUtil.getDefaultAllKeyFrame(WallpaperTypeUtils.OVERLAY_WALLPAPER_TYPE, defaultEffectId) : allKeyFrame);
        if (!SystemBuildUtil.isOs2AtLeast()) {
            String type = newWallpaperData.getWallpaperType();
            if (miuiWallpaperData != null && !isReset && EffectUtils.checkEffectMatched(miuiWallpaperData.getEffectId(), type, pendingPackage)) {
                newWallpaperData.setEffectId(miuiWallpaperData.getEffectId());
            }
        }
        return newWallpaperData;
    }

    /**
     * Builds the staged record for one which. If the type is unchanged, the last-* history is
     * carried forward; if it changed, the current values become the history. An invalid effect id
     * keeps the old one before OS2 and becomes 0 from OS2. Unmatched effects become 0, carousel
     * galleries drop blur and effect, and home sensor wallpapers drop effect.
     */
    private void updateMiWallpaperData(int which, String type, String content, ComponentName component,
            boolean loop, boolean carousel, List<String> needDeleteFile, Map<Integer, List<String>> result,
            String pendingPackage, boolean supportDark, int blurState, int effectId,
            boolean supportMatting, String clockStyleType, int[] clockTypeInfo, int originBitmapWidth,
            int originBitmapHeight, LinkageVideoParam linkageVideoParam, boolean doodleEnable,
            int allKeyFrame) {
        MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
        if (miuiWallpaperData != null) {
            // Old files go into the deletion list except when the new type is gallery or video
            // gallery.
            if (miuiWallpaperData.getWallpaperPaths() != null
                    && !"gallery".equals(type)
                    && !"video_gallery".equals(type)) {
                needDeleteFile.addAll(miuiWallpaperData.getWallpaperPaths());
            }
        }
        List<String> path = MiuiWallpaperPathUtils.getWallpaperPathsForWhich(which, type);
        result.put(which, path);
        int effectIdDoodleEnable = 0;
        boolean isBlur = false;
        String lastType = null;
        ComponentName lastComponentName = null;
        String lastPendingPkg = null;
        boolean supportDarkTag = false;
        boolean lastSupportMatting = false;
        boolean lastBlurState = false;
        boolean doodleLastEnable = false;
        LinkageVideoParam lastLinkageVideoParam = null;
        int lastAllKeyFrame = 0;
        if (miuiWallpaperData != null) {
            supportDarkTag = miuiWallpaperData.isSupportDark();
            // Same type means the current record's own history is copied, so a repeated set of one
            // type keeps the older previous wallpaper.
            if (TextUtils.equals(miuiWallpaperData.getWallpaperType(), type)) {
                lastType = miuiWallpaperData.getLastWallpaperType();
                lastComponentName = miuiWallpaperData.getLastComponent();
                effectIdDoodleEnable = miuiWallpaperData.getLastEffectId();
                lastSupportMatting = miuiWallpaperData.getLastSupportMatting();
                doodleLastEnable = miuiWallpaperData.isDoodleLastEnable();
                lastBlurState = miuiWallpaperData.getLastBlurState();
                lastLinkageVideoParam = miuiWallpaperData.getLastLinkageVideoParam();
                lastAllKeyFrame = miuiWallpaperData.getLastAllKeyFrame();
                lastPendingPkg = miuiWallpaperData.getLastPendingPkg();
            } else {
                lastType = miuiWallpaperData.getWallpaperType();
                lastComponentName = miuiWallpaperData.getComponent();
                effectIdDoodleEnable = miuiWallpaperData.getEffectId();
                lastSupportMatting = miuiWallpaperData.getSupportMatting();
                doodleLastEnable = miuiWallpaperData.isDoodleEnable();
                lastBlurState = miuiWallpaperData.getBlurState();
                lastLinkageVideoParam = miuiWallpaperData.getLinkageVideoParam();
                lastAllKeyFrame = miuiWallpaperData.getAllKeyFrame();
                lastPendingPkg = miuiWallpaperData.getPendingPackage();
            }
            boolean isOS2 = SystemBuildUtil.isOs2AtLeast();
            if (!EffectUtils.checkEffectId(effectId)) {
                Log.getFullLogger(mContext).info(TAG, "effect-log:updateMiWallpaperData keep effect");
                effectId = isOS2 ? 0 : miuiWallpaperData.getEffectId();
            }
            // Blur comes from the request, or from the previous state when the request is -1. From
            // OS2 the previous state counts as off.
            isBlur = computeBlur(type, blurState, isOS2 ? false : miuiWallpaperData.getBlurState());
        } else {
            // With no record yet, start with no effect.
            effectId = 0;
        }
        if (!EffectUtils.checkEffectMatched(effectId, type, pendingPackage)) {
            Log.getFullLogger(mContext).info(TAG,
                    "effect-log:updateMiWallpaperData clear effect for not support, effect=" + effectId);
            effectId = 0;
        }
        // For gallery the carousel flag is asked from the magazine state, not taken from the
        // caller.
        if ("gallery".equals(type)) {
            carousel = queryCarouselState(which);
            if (carousel) {
                isBlur = false;
                effectId = 0;
            }
        }
        // Colors are null and the part maps empty here; onWallpaperFileChanged sets colors, blur
        // color and wide gamut once the file is written, and later dispatch computes part colors.
        MiuiWallpaperData data = new MiuiWallpaperData(which, type, lastType, component,
                lastComponentName, null, path, content, loop, carousel, 0x80000000, pendingPackage,
                lastPendingPkg, supportDark, supportDarkTag, new HashMap<>(), new HashMap<>(), isBlur,
                effectId, effectIdDoodleEnable, supportMatting, lastSupportMatting, lastBlurState,
                clockStyleType, clockTypeInfo, false, originBitmapWidth, originBitmapHeight,
                linkageVideoParam, lastLinkageVideoParam, doodleEnable, doodleLastEnable,
                allKeyFrame, lastAllKeyFrame);
        // Sensor wallpapers on home (1) or the fold home area (4) never keep an effect.
        if ((which == WallpaperManager.FLAG_SYSTEM || which == 4)
                && "sensor".equals(type)) {
            data.setEffectId(0);
        }
        Log.getFullLogger(mContext).info(TAG,
                "MiuiWallpaperManagerService::updateMiWallpaperData::miuiWallpaperData = "
                        + data);
        mTempWallpaperData.put("" + which + type, data);
    }

    /**
     * Updates memory at once and persists on a background coroutine, so readers see the change
     * before the file is written.
     */
    private void saveWallpaperData(int which, MiuiWallpaperData miuiWallpaperData) {
        Log.getFullLogger(mContext).info(TAG,
                "MiuiWallpaperManagerService::saveWallpaperData, singleWhich = " + which
                        + ", wallpaperData = " + miuiWallpaperData);
        mMiuiWallpaperData.put(which, miuiWallpaperData);
        CoroutineHelperKt.runCoroutineTask(
                () -> DataXMLUtils.saveMiuiWallpaperData(mContext, miuiWallpaperData));
    }

    /**
     * Runs the full dispatch on the worker thread with no bitmap.
     */
    private void dispatchWallpaperChanged(final MiuiWallpaperData data, final String reason) {
        ThreadUtils.runOnHandlerThread(mWorkerHandler,
                () -> dispatchWallpaperChanged(data, null, reason));
    }

    /**
     * Updates settings, tracking and AOD, then calls onWallpaperChanged on each listener whose
     * which mask overlaps this which; a listener for 3 hears both 1 and 2. Home and lock then
     * recompute part colors and shrink the image cache on the worker. Image types also wait up to
     * 1000 ms on the draw latch before sending onDrawFrameEnd.
     */
    private void dispatchWallpaperChanged(final MiuiWallpaperData data, final Bitmap b,
            final String reason) {
        LogXKt.i(TAG, "MiuiWallpaperManagerService::dispatchWallpaperChanged for reason=" + reason
                + ", data=" + data);
        updateWallpaperEffectInfo(data);
        trackMiuiWallpaperDate(data);
        updateSuperWallpaperAod(data);
        int singleWhich = data.getWhich();
        String type = data.getConvertedWallpaperType();
        String lastType = WallpaperTypeUtils.convertWallpaperType(data.getLastWallpaperType());
        if (WallpaperTypeUtils.isImageType(type) && (singleWhich == WallpaperManager.FLAG_LOCK
                || singleWhich == WallpaperManager.FLAG_SYSTEM)) {
            // The latch is created before listeners are told, so the waiter posted below has one
            // to count down on.
            ThreadUtils.getOrCreateLatch(singleWhich);
        }
        final Iterator<Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback>> iterator =
                mWallpaperChangeListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback> entry = iterator.next();
            // Colors are read for each listener, so every listener gets the current dark and
            // dimming result.
            final WallpaperColors colors =
                    data.getPrimaryColors(isDarkModeOn(), isDarkModeDimmingWallpaper());
            final WallpaperRemoteCallback remoteCallback = entry.getValue();
            if (remoteCallback == null || (remoteCallback.getWhich() & singleWhich) == 0) {
                LogXKt.i(TAG,
                        "MiuiWallpaperManagerService::dispatchWallpaperChanged::skipRemote, remoteCallback = "
                                + remoteCallback);
                continue;
            }
            try {
                remoteCallback.getCallback().onWallpaperChanged(colors, type, singleWhich);
                LogXKt.i(TAG, "dispatchWallpaperChanged to remote=" + remoteCallback);
            } catch (Throwable e) {
                Log.getFullLogger(mContext).error(TAG,
                        "DispatchWallpaperChanged fail:" + "pid = " + remoteCallback.getPid() + " pkg="
                                + remoteCallback.getPackageName() + " e=" + e);
                // Only dead binders are dropped; other failures keep the listener for the next
                // dispatch.
                if (e instanceof DeadObjectException) {
                    iterator.remove();
                }
                // A failure toward system UI is also reported to the gallery.
                if ("com.android.systemui".equals(remoteCallback.getPackageName())) {
                    KeyguardWallpaperHelper.getInstance().reportEventToGalleryIfNeed(type, WallpaperResult.RESULT_DISPATCH_CHANGE_FAIL);
                }
            }
        }
        /**
         * 单独对主屏/锁屏做特殊处理
         */
        if (singleWhich == WallpaperManager.FLAG_SYSTEM || singleWhich == WallpaperManager.FLAG_LOCK) {
            // Taken now on the dispatching thread and used later in the posted task; may be null.
            Bitmap bitmap = ImageWpCacheManager.getInstance().obtain(singleWhich);
            if (bitmap == null) {
                Log.w(TAG, "dispatchWallpaperChanged: bitmap cache is null");
            }
            mWorkerHandler.post(() -> {
                computePartWallpaperColors(data.getWhich(), b);
                if (bitmap != null) {
                    Log.d(TAG, "dispatchWallpaperChanged: reduce, " + singleWhich + "|" + bitmap.isRecycled());
                    boolean sameImageWallpaper =
                            WallpaperServiceController.getInstance().isSameImageWallpaper();
                    // On lock with the same image on both sides, the cache is reduced with the
                    // flag set.
                    ImageWpCacheManager.getInstance().reduce(singleWhich, bitmap,
                            sameImageWallpaper && singleWhich == WallpaperManager.FLAG_LOCK);
                }
                // Moving from an image type to a non-image type reduces the cache with the flag
                // set.
                if (WallpaperTypeUtils.isImageType(lastType) && !WallpaperTypeUtils.isImageType(type)) {
                    ImageWpCacheManager.getInstance().reduce(singleWhich, bitmap, true);
                }
            });
        }
        if (WallpaperTypeUtils.isImageType(type)) {
            mDrawEndHandler.post(() -> {
                // Blocks the draw-end thread up to 1000 ms for this which's latch before telling
                // listeners.
                ThreadUtils.waitCountDown(1000, singleWhich);
                Iterator<Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback>> iterator2 =
                        mWallpaperChangeListeners.entrySet().iterator();
                while (iterator2.hasNext()) {
                    Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback> entry2 =
                            iterator2.next();
                    final WallpaperRemoteCallback remoteCallback2 = entry2.getValue();
                    if (remoteCallback2 == null || (remoteCallback2.getWhich() & singleWhich) == 0) {
                        continue;
                    }
                    try {
                        remoteCallback2.getCallback().onDrawFrameEnd();
                        Log.getFullLogger(mContext).info(TAG,
                                "MiuiWallpaperManagerService::dispatchWallpaperChanged::onDrawFrameEnd");
                    } catch (Throwable e2) {
                        Log.getFullLogger(mContext).error(TAG,
                                "DrawFrame " + "DispatchWallpaperChanged fail: pid = " + remoteCallback2.getPid()
                                        + " e=" + e2);
                        if (e2 instanceof DeadObjectException) {
                            iterator2.remove();
                        }
                    }
                }
            });
        }
        // Checks the keyguard state 2 s after every dispatch.
        mWorkerHandler.postDelayed(
                () -> MiSightUtils.getInstance().checkNoKeyguardState(), 2000);
    }

    /**
     * Accepts only effect types 3 or 0 on an image home wallpaper, then applies the effect and
     * blur to home and records the theme package as pending.
     */
    public boolean changeDesktopEffectTypePreview(Bundle extra) {
        int effectType = extra.getInt(EFFECT_TYPE_PARAM);
        boolean isTurnOnBlur = extra.getBoolean(IS_TURN_ON_BLUR_PARAM);
        int realEffectType = EffectUtils.getEffectTypeByEffectId(effectType);
        Log.d(TAG, "changeDesktopEffectTypePreview effectId: " + effectType + " isTurnOnBlur: " + isTurnOnBlur);
        if (!checkParamMatchDesktopWallpaperType(realEffectType)) {
            return false;
        }
        changeMiuiWallpaperInfo(WallpaperManager.FLAG_SYSTEM, effectType, isTurnOnBlur ? 1 : 0,
                false, true);
        return true;
    }

    /**
     * Both conditions are needed: an image type on home and an effect type of 3 or 0.
     */
    private boolean checkParamMatchDesktopWallpaperType(int realEffectType) {
        return WallpaperTypeUtils.isImageType(getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM))
                && (realEffectType == 3 || realEffectType == 0);
    }

    /**
     * Sent to every listener whatever its which mask; failures are logged and the listener is
     * kept.
     */
    public void onWallpaperFirstFrameRendered(int which) {
        Iterator<Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback>> iterator =
                mWallpaperChangeListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback> entry = iterator.next();
            WallpaperRemoteCallback remoteCallback = entry.getValue();
            if (remoteCallback != null) {
                try {
                    remoteCallback.getCallback().onWallpaperFirstFrameRendered(which);
                    Log.getFullLogger(mContext).info(TAG,
                            "dispatch onWallpaperFirstFrameRendered to remote=" + remoteCallback);
                } catch (Throwable e) {
                    LogXKt.e(TAG,
                            "onWallpaperFirstFrameRendered fail: remote=" + remoteCallback + " e="
                                    + e);
                }
            }
        }
    }

    /**
     * Overwrites part colors and clock info on the live record and saves it, so the record must
     * already exist.
     */
    private void savePartColorInfo(int which, Map partPalette, Map partLockScreenIsDeep,
            String clockStyleType, int[] clockTypeInfo) {
        MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
        miuiWallpaperData.setPartPalette(partPalette);
        miuiWallpaperData.setPartIsDeep(partLockScreenIsDeep);
        miuiWallpaperData.setClockStyleType(clockStyleType);
        miuiWallpaperData.setClockTypeInfo(clockTypeInfo);
        saveWallpaperData(which, miuiWallpaperData);
    }

    /**
     * Only from OS1. Uses the record's clock style and type info, falling back to settings when
     * missing. Home gets palettes for its rectangles (plus area 4 on folds), a whole-bitmap clock
     * palette and depth map, and its clock style is cleared before saving. Lock gets palettes and
     * depth for its rectangles (plus area 8).
     */
    public void computePartWallpaperColors(int which, Bitmap bitmap) {
        // 目前仅支持os1及以上系统
        if (!SystemBuildUtil.isOsMiuiVersion1AtLeast()) {
            return;
        }
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        Map<String, Map<String, Integer>> colorScheme = new HashMap<>();
        Map<String, Integer> lockScreenInfoIsDeep = new HashMap<>();

        //当锁屏模板未更新时使用服务内存储的数据用于计算卡片配色
        String clockStyleType = data.getClockStyleType();
        clockStyleType = clockStyleType == null ? SystemSettingUtils.getLockClockStyleType() : clockStyleType;
        int[] originClockTypeInfo = data.getClockTypeInfo();
        // Info of [-1, -1] is treated as unset and replaced by the current lock screen info.
        int[] clockTypeInfo = originClockTypeInfo[0] == -1 && originClockTypeInfo[1] == -1 ?
                SystemSettingUtils.getLockScreenInfo() : originClockTypeInfo;

        boolean getBitmapFromServer = false;
        // A missing or recycled bitmap is decoded here, and this method then recycles it.
        if (bitmap == null || bitmap.isRecycled()) {
            getBitmapFromServer = true;
            bitmap = getMiuiWallpaperBitmap(which);
        }

        // Rectangle maps are merged, so fold sub-area keys sit next to the main keys.
        if (WallpaperManager.FLAG_SYSTEM == which) {
            Map<String, Rect> homePartRectMap = PartRectColorUtils.getPartScreenRectUtils(mContext,
                    clockStyleType, clockTypeInfo, bitmap.getWidth(), bitmap.getHeight(), which);
            try {
                if (SystemSettingUtils.IS_FOLD_DEVICE) {
                    homePartRectMap.putAll(PartRectColorUtils.getPartScreenRectUtils(mContext,
                            clockStyleType, clockTypeInfo, bitmap.getWidth(), bitmap.getHeight(),
                            4));
                }
                colorScheme = generateMiuiWallpaperPalette(homePartRectMap, bitmap);
                // 用全局锁保护bitmap的局部深浅色计算
                synchronized (WallpaperServiceController.sGlobalBitMapLock) {
                    colorScheme.put("clock_style_rect",
                            MiuiColorScheme.getMiuiWallpaperPalette(bitmap, (Rect) null));
                    lockScreenInfoIsDeep = MiuiColorScheme.getIsDeepWallpaperMap(bitmap, homePartRectMap);
                    lockScreenInfoIsDeep.put("clock_style_rect",
                            MiuiColorScheme.getIsDeepWallpaper(bitmap, false) ? 1 : 0);
                    // Home saves a null clock style, so the next home computation reads the
                    // setting again.
                    clockStyleType = null;
                }
            } catch (Exception e) {
                Log.getFullLogger(mContext).info(TAG, "onPartColorComputeComplete home wallpaper failed" + e);
            }
        }

        // Lock computes palettes and depth only; there is no whole-bitmap clock entry.
        if (WallpaperManager.FLAG_LOCK == which) {
            try {
                Map<String, Rect> lockPartRectMap = PartRectColorUtils.getPartScreenRectUtils(mContext,
                        clockStyleType, clockTypeInfo, bitmap.getWidth(), bitmap.getHeight(), which);
                if (SystemSettingUtils.IS_FOLD_DEVICE) {
                    lockPartRectMap.putAll(PartRectColorUtils.getPartScreenRectUtils(mContext,
                            clockStyleType, clockTypeInfo, bitmap.getWidth(), bitmap.getHeight(),
                            8));
                }
                colorScheme = generateMiuiWallpaperPalette(lockPartRectMap, bitmap);
                synchronized (WallpaperServiceController.sGlobalBitMapLock) {
                    lockScreenInfoIsDeep = MiuiColorScheme.getIsDeepWallpaperMap(bitmap, lockPartRectMap);
                }
            } catch (Exception e) {
                Log.getFullLogger(mContext).info(TAG, "onPartColorComputeComplete lock wallpaper failed" + e);
            }
        }

        //若getBitmapFromServer= true, 则该bitmap来自computePartWallpaperColors方法内部，需要在该方法的下游回收
        if (getBitmapFromServer) {
            BitmapUtils.recycleBitmap(bitmap);
        }

        //对状态栏深浅色策略规范化
        if (MiuiWallpaperManager.isSystemWhich(which) && !isMiuiWallpaperComponentUsing(which)) {
            Log.getFullLogger(mContext).info(TAG,
                    "Force status bar deep mode for wallpaper, which=" + which);
            lockScreenInfoIsDeep.entrySet().stream()
                    .filter(entry -> entry.getKey() != null && entry.getKey().contains("status_bar_rect"))
                    .forEach(entry -> {
                        entry.setValue(1);
                    });
        }

        // Saved even when a branch failed, keeping whatever maps were built before the exception.
        savePartColorInfo(which, colorScheme, lockScreenInfoIsDeep, clockStyleType, clockTypeInfo);
        Log.getFullLogger(mContext).info(TAG,
                "computePartWallpaperColors, lockScreenInfoIsDeep = " + lockScreenInfoIsDeep + " , " +
                        "clockStyleType = " + clockStyleType +
                        " , clockTypeInfo = " + Arrays.toString(clockTypeInfo));
        // Only home and lock results go out to listeners.
        if (WallpaperManager.FLAG_LOCK == which || WallpaperManager.FLAG_SYSTEM == which) {
            notifyPartColorComputeComplete(data, colorScheme, lockScreenInfoIsDeep);
        }
    }

    private Map<String, Integer> computeLockScreenInfoIsDeep(Bitmap bitmap, int which, String clockStyleType,
            int[] clockTypeInfo) {
        return MiuiColorScheme.getIsDeepWallpaperMap(mContext, which, bitmap, clockStyleType,
                clockTypeInfo);
    }

    /**
     * Same mask filter and dead-binder removal as dispatchWallpaperChanged.
     */
    private void notifyPartColorComputeComplete(MiuiWallpaperData miuiWallpaperData, Map colorScheme, Map lockScreenInfoIsDeep) {
        Iterator<Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback>> iterator =
                mWallpaperChangeListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TimestampBinderWrapper, WallpaperRemoteCallback> entry = iterator.next();
            int which = miuiWallpaperData.getWhich();
            WallpaperRemoteCallback remoteCallback = entry.getValue();
            if (remoteCallback == null || (remoteCallback.getWhich() & which) == 0) {
                continue;
            }
            Log.getFullLogger(mContext).info(TAG,
                    "onPartColorComputeComplete pid=" + remoteCallback.getPid());
            try {
                remoteCallback.getCallback()
                        .onPartColorComputeComplete(colorScheme, lockScreenInfoIsDeep, which);
            } catch (Throwable e) {
                Log.getFullLogger(mContext).error(TAG,
                        "onPartColorComputeComplete fail: ", e);
                if (e instanceof DeadObjectException) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Used for callers outside this app. Only live_picker on a system which changes the component;
     * other types return true. Nothing is set when the system already shows that component. From
     * API 36 only this side is set unless the other side shows the same live picker component.
     */
    private boolean updateLivePickerComponent(String type, int which, ComponentName componentName, String... reasons) {
        if (componentName == null) {
            LogXKt.w(TAG, "updateLivePickerComponent ignore, unexpected situation");
            return false;
        }
        // 实况壁纸由其他应用提供时，需要同步系统的壁纸组件
        if ("live_picker".equals(type)
                && MiuiWallpaperManager.isSystemWhich(which)) {
            boolean supportLockLiveWp = supportLockLiveWp();
            WallpaperInfo lastWallpaperInfo = supportLockLiveWp ? mWallpaperManager.getWallpaperInfo(which) : mWallpaperManager.getWallpaperInfo();
            //当前服务组件已是目标组件，忽略该操作
            if (lastWallpaperInfo != null && lastWallpaperInfo.getComponent().equals(componentName)) {
                return true;
            }
            // 另一侧也使用同一实况壁纸组件时，两侧一起设置
            boolean setBoth = false;
            if (supportLockLiveWp && shouldSetBoth(which, componentName)) {
                setBoth = true;
            }
            LogXKt.i(TAG, "updateWallpaperComponent to " + componentName + " for " +
                    Arrays.toString(reasons) + " setBoth=" + setBoth
                    + " supportFlagFeature=" + supportLockLiveWp + " which=" + which);
            // E.g. on API 36 with the other side using a different component, only which is set;
            // on older APIs both sides are always set.
            return supportLockLiveWp && !setBoth ?
                    setComponentWithFlags(mWallpaperManager, componentName, which) :
                    setComponent(mWallpaperManager, componentName);
        }
        Log.getFullLogger(mContext).info(TAG, "updateLivePickerComponent ignore, return true");
        return true;
    }

    private boolean supportLockLiveWp(){
        return android.os.Build.VERSION.SDK_INT >= 36;
    }

    /**
     * True only when the other side on the same display is live_picker with the same component.
     */
    private boolean shouldSetBoth(int which, ComponentName componentName) {
        int anotherWhichOnSameDisplay = MiuiWallpaperManager.getAnotherWhichOnSameDisplay(which);
        MiuiWallpaperData data = getMiuiWallpaperData(anotherWhichOnSameDisplay);
        return data != null && componentName != null &&
                "live_picker".equals(data.getWallpaperType()) &&
                componentName.equals(data.getComponent());
    }

    /**
     * Home: maml sets its component on that side, super wallpaper on both, and other types switch
     * to the default component when a live wallpaper shows and either before Android V or in power
     * save. Lock: a super wallpaper may notify AOD, and in power save the default component is
     * restored when another component is showing.
     */
    private boolean updateWallpaperComponent(MiuiWallpaperData miuiWallpaperData,
            boolean needNotifyAod, boolean isSuperSavePowerMode, String... reasons) {
        int which = miuiWallpaperData.getWhich();
        String type = miuiWallpaperData.getConvertedWallpaperType();
        ComponentName componentName = miuiWallpaperData.getComponent();
        // Packages for which PackageUtils.isMiuiApp is false go through the live picker path only.
        if (!PackageUtils.isMiuiApp(miuiWallpaperData.getPendingPackage())) {
            return updateLivePickerComponent(type, which, componentName, reasons);
        }

        boolean result = true;
        WallpaperInfo lastWallpaperInfo = mWallpaperManager.getWallpaperInfo();
        if (MiuiWallpaperManager.isHomeWhich(which)) {
            if ("maml".equals(type)) {
                result = setComponentWithFlags(mWallpaperManager, componentName, which);
            } else if ("super_wallpaper".equals(type)) {
                result = setComponent(mWallpaperManager, componentName);
            } else if (lastWallpaperInfo != null
                    && (!SystemBuildUtil.isAndroidVAtLeast() || isSuperSavePowerMode)) {
                result = setComponent(mWallpaperManager, MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT);
            }
        } else {
            if (which == WallpaperManager.FLAG_LOCK && needNotifyAod && "super_wallpaper".equals(type)) {
                boolean lockWpAodState = WallpaperAuthorityUtil.getLockWpState(mContext).first;
                // AOD is notified unless this is an international build with the lock state on.
                if (!Build.IS_INTERNATIONAL_BUILD || !lockWpAodState) {
                    notifyAodAfterSuperWallpaper(reasons);
                }
            }
            if (mSuperSavePowerMode && !isMiuiWallpaperComponentUsing(which)) {
                result = setComponent(mWallpaperManager, MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT);
            }

        }
        Log.getFullLogger(mContext).info(TAG, "updateWallpaperComponent, result = " + result + ", which = " + which);
        return result;
    }

    /**
     * The broadcast goes to system UI only; the first reason, if any, goes into the reason extra.
     */
    public void notifyAodAfterSuperWallpaper(String... reasons) {
        Context ctx = MiWallpaperApplication.getInstance();
        Intent intent = new Intent("miui.miwallpaper.action.SUPER_WALLPAPER_APPLY_STATE_CHANGED");
        intent.setPackage("com.android.systemui");
        if (reasons.length > 0) {
            intent.putExtra("reason", reasons[0]);
        }
        ctx.sendBroadcast(intent);
    }

    /**
     * Sets the component on both sides with flags 3.
     */
    private boolean setComponent(WallpaperManager wallpaperManager, ComponentName componentName) {
        return setComponentWithFlags(wallpaperManager, componentName,
                WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
    }

    /**
     * Calls setWallpaperComponentWithFlags by reflection. Only 1, 2 or 3 pass the check, so 0 and
     * 4 are refused. Any reflection or call failure returns false after logging.
     */
    private boolean setComponentWithFlags(WallpaperManager wallpaperManager, ComponentName componentName, int flag) {
        boolean result = false;
        if (flag <= 0 || flag > 3) {
            LogXKt.e(TAG, "setComponentWithFlags fail, param error which=" + flag);
            return false;
        }
        try {
            Method method = WallpaperManager.class.getMethod(
                    "setWallpaperComponentWithFlags", ComponentName.class, int.class);
            result = (boolean) method.invoke(wallpaperManager, componentName, flag);
            Log.getFullLogger(mContext).info(TAG, "setComponentWithFlags: " + flag + ", " + componentName);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "setComponent fail : ", e);
        }
        return result;
    }

    private void setSystemWallpaper(String path, int singleWhich, final String type) {
        setSystemWallpaper(path, singleWhich, type, "none");
    }

    /**
     * Refreshes the controller's type and bitmap from the light-mode path, then pushes that path
     * through the system flag logic.
     */
    private void updateSystemFlag(MiuiWallpaperData miuiWallpaperData) {
        WallpaperServiceController controller = WallpaperServiceController.getInstance();
        int which = miuiWallpaperData.getWhich();
        String type = miuiWallpaperData.getWallpaperType();

        String path = miuiWallpaperData.getWallpaperPath(false);
        controller.updateType(which, type);
        controller.getMiuiWallpaperBitmap(which, true, path);
        updateSystemFlag(path, which, type, miuiWallpaperData.getPendingPackage());
    }

    /**
     * Before Android V, a lock super wallpaper clears the system lock wallpaper and other types
     * may push the file; from Android V the flag logic picks the sides.
     */
    private void updateSystemFlag(String path, int which, String type, String pendingPackage) {
        if (!SystemBuildUtil.isAndroidVAtLeast()) {
            if ("super_wallpaper".equals(type) && which == WallpaperManager.FLAG_LOCK) {
                clearSystemLockWallpaper();
            } else {
                checkIsNeedSetSystemWallpaper(path, which, type, pendingPackage);
            }
        } else {
            checkIsNeedUpdateSystemFlag(path, which, type, pendingPackage);
        }
    }

    /**
     * Refuses non-system which values and empty paths unless the type is default. A default type
     * with no path streams the current preview of home, if which includes home, or else lock.
     * Failures are logged only.
     */
    private void setSystemWallpaper(String path, int singleWhich, final String type, String pendingPackage) {
        boolean isDefault = "default".equals(type);
        if (TextUtils.isEmpty(path) && !isDefault || !MiuiWallpaperManager.isSystemWhich(
                singleWhich)) {
            Log.getFullLogger(mContext).error(TAG, "setSystemWallpaper: which error=" + singleWhich +
                    ", path=" + path);
            return;
        }

        try {
            ParcelFileDescriptor pfd = null;
            if (isDefault && TextUtils.isEmpty(path)) {
                pfd = getMiuiWallpaperPreview((singleWhich & WallpaperManager.FLAG_SYSTEM)
                        != 0 ? WallpaperManager.FLAG_SYSTEM :
                        WallpaperManager.FLAG_LOCK);
            }
            // The stream is closed by try-with-resources and the preview descriptor in the finally
            // block.
            try (FileInputStream fis = pfd != null ? new FileInputStream(pfd.getFileDescriptor()) :
                    !TextUtils.isEmpty(path) ?
                            new FileInputStream(path) : null) {
                long startTime = System.currentTimeMillis();
                // Pushed with allowBackup true to the which flags given, which may be both sides
                // at once.
                mWallpaperManager.setStream(fis, null, true, singleWhich);
                LogXKt.i(TAG, "setSystemWallpaper: setStream, path=" + path + " type=" + type
                        + " pkg=" + pendingPackage + " which = " + singleWhich + ", dur=" + (
                        System.currentTimeMillis() - startTime));
                MiSightUtils.getInstance().reportSetStreamEventIfNeed(path, singleWhich, type,
                        pendingPackage, System.currentTimeMillis() - startTime);
            } finally {
                if (pfd != null) {
                    FileUtils.closeStream(pfd);
                }
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "setSystemWallpaper: fail, path=" + path +
                    ", " + e.getMessage());
        }
    }

    /**
     * Skips gallery types, super wallpaper, the AOD package and packages for which isMiuiApp is
     * false; everything else is pushed as given.
     */
    private void checkIsNeedSetSystemWallpaper(String path, int single, final String type, String packageName) {
        if ("gallery".equals(type)
                || "video_gallery".equals(type)
                || "super_wallpaper".equals(type)
                || "com.miui.aod".equals(packageName)
                || !PackageUtils.isMiuiApp(packageName)) {
            Log.getFullLogger(mContext).error(TAG,
                    "type ignore type = " + type + " pendingPkg=" + packageName);
        } else {
            setSystemWallpaper(path, single, type, packageName);
        }
    }

    /**
     * Uses the stored effect ids: lock from which 2 and home from which 1, not an effect-only
     * change.
     */
    public void checkIsNeedUpdateSystemFlag(String path, int single, final String type, String packageName) {
        checkUpdateSystemFlag(path, single, type, packageName, getEffectId(2), getEffectId(1), false);
    }

    public void checkIsNeedUpdateSystemFlag(String path, int single, final String type, String packageName,
            int lockEffectId, int desktopEffectId, boolean onlyIsChangeEffect) {
        checkUpdateSystemFlag(path, single, type, packageName, lockEffectId, desktopEffectId,
                onlyIsChangeEffect);
    }

    /**
     * Picks which system sides get the file, checking in this order: super wallpaper, outside
     * packages and maml home are skipped; both sides when both use shader effects on high-end
     * devices that are not tablets; effect-only changes; maml lock; combined sets; carousel
     * galleries; then both sides when same-layer, else just this side.
     */
    private void checkUpdateSystemFlag(String path, int single, final String type, String packageName,
            int lockEffectId, int desktopEffectId, boolean onlyIsChangeEffect) {
        WallpaperServiceController controller = WallpaperServiceController.getInstance();
        if ("super_wallpaper".equals(type) || !PackageUtils.isMiuiApp(
                packageName)) {
            LogXKt.w(TAG, "checkIsNeedUpdateSystemFlag: SUPER_WALLPAPER");
            return;
        }
        if ("maml".equals(type) && single == WallpaperManager.FLAG_SYSTEM) {
            LogXKt.w(TAG, "checkIsNeedUpdateSystemFlag: SUPER_WALLPAPER");
            return;
        }
        // 高端设备(非平板)两侧都使用特效时，主屏和锁屏一起设置
        if (isAllUseEffect(lockEffectId, desktopEffectId) && SystemSettingUtils.isHighEndDevice() &&
                !miui.os.Build.IS_TABLET) {
            setSystemWallpaper(path, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, type,
                    packageName);
            LogXKt.w(TAG, "checkIsNeedUpdateSystemFlag: isAllUseEffect");
            return;
        }
        // 处理仅切换特效的情况
        if (onlyIsChangeEffect) {
            // 单纯的特效受到影响的本质：1、两侧的特效不一致 2、两侧的透明度不一致
            if (lockEffectId == desktopEffectId && isSameBlurState()) {
                // Matching effects and blur push both sides only when the controller sees the same
                // image apart from the effect.
                if (controller.isSameImageWallpaperButEffect()) {
                    setSystemWallpaper(path, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, type,
                            packageName);
                } else {
                    setSystemWallpaper(path, single, type, packageName);
                }
            } else {
                setSystemWallpaper(path, single, type, packageName);
            }
            LogXKt.i(TAG,
                    "checkIsNeedUpdateSystemFlag: onlyChangeEffect:: " + "keyguardEffectId: " + lockEffectId +
                            " desktopEffectId: " + desktopEffectId + " isSameBlurState: " + isSameBlurState());
            return;
        }
        // A maml lock file always goes to lock alone.
        if (single == WallpaperManager.FLAG_LOCK && "maml".equals(type)) {
            LogXKt.i(TAG, "checkIsNeedUpdateSystemFlag: lockwallpaper type is maml");
            setSystemWallpaper(path, WallpaperManager.FLAG_LOCK, type, packageName);
            return;
        }
        // In a combined set, only the home call pushes, and to both sides; the lock call returns
        // without pushing.
        if (isSetSystemAndLock()) {
            LogXKt.i(TAG, "checkIsNeedUpdateSystemFlag: isSetSystemAndLock, " + single);
            // 添加系统壁纸和锁屏壁纸一起设置的情况
            if (single == WallpaperManager.FLAG_SYSTEM) {
                setSystemWallpaper(path, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, type,
                        packageName);
            }
            return;
        }
        boolean isSameLayer = controller.canBeSameLayerExceptSerialEffect();
        boolean isNoKeySystem = controller.noKeyguard();

        boolean isCarouselGallery = isCarouselGalleryWallpaper(single);
        boolean isBilateralGalleryWallpaper = isCarouselGallery &&
                isCarouselGalleryWallpaper(MiuiWallpaperManager.getAnotherWhichOnSameDisplay(single));
        LogXKt.i(TAG, "checkIsNeedUpdateSystemFlag: type=" + type + ", which=" + single
                + ", pkg=" + packageName + ", sameLayer=" + isSameLayer + ", noKeyguard=" + isNoKeySystem
                + ", bothCarousel=" + isBilateralGalleryWallpaper);
        // Skips when noKeyguard and same-layer are both true or both false, this side is a
        // carousel gallery, and the system shows no live wallpaper on it.
        if (isCarouselGallery
                && (isNoKeySystem ? isSameLayer : !isSameLayer)
                && mWallpaperManager.getWallpaperInfo(single) == null) {
            LogXKt.w(TAG, "checkIsNeedUpdateSystemFlag: TYPE_GALLERY");
            return;
        }
        if ("video".equals(type)) {
            controller.checkIsSameVideoWpFile();
        }
        if (isSameLayer) {
            setSystemWallpaper(path, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, type,
                    packageName);
        } else {
            setSystemWallpaper(path, single, type, packageName);
        }
    }

    /**
     * Before Android V and outside CTS, for user 0 with a static home wallpaper, fills an empty
     * system lock slot from the default lock file or, failing that, from the home drawable.
     */
    public void setSystemLockWallpaper() {
        if (CTSUtils.isInCTSMode() || SystemBuildUtil.IS_ANDROID_V_AT_LEAST) {
            Log.getFullLogger(mContext).info(TAG, "setSystemLockWallpaper::in cts mode or at least V. ignore");
            return;
        }
        if (miui.os.UserHandle.myUserId() != 0) {
            Log.getFullLogger(mContext).info(TAG, "setSystemLockWallpaper::only support for "
                    + "user 0. myUserId = " + miui.os.UserHandle.myUserId());
            return;
        }
        if (WallpaperManager.getInstance(mContext).getWallpaperInfo() != null) {
            Log.getFullLogger(mContext).info(TAG, "setSystemLockWallpaper::only support static wallpaper");
            return;
        }
        ParcelFileDescriptor lockWallpaperDescriptor =
                mWallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
        Log.getFullLogger(mContext).info(TAG,
                "setSystemLockWallpaper::lockWallpaperDescriptor = " + lockWallpaperDescriptor);
        // Closed at once, since only whether it was null is used.
        FileUtils.closeStream(lockWallpaperDescriptor);
        if (lockWallpaperDescriptor == null) {
            Bitmap bitmap;
            String defaultLockWallpaperFilePath =
                    MiuiWallpaperPathUtils.getDefaultLockWallpaperFilePath(mContext);
            File defaultFile = new File(defaultLockWallpaperFilePath);
            if (defaultFile.exists() && defaultFile.canRead()) {
                Log.getFullLogger(mContext).info(TAG, "setSystemLockWallpaper::set from default");
                bitmap = BitmapFactory.decodeFile(defaultLockWallpaperFilePath);
            } else {
                bitmap = ((BitmapDrawable) mWallpaperManager.getDrawable()).getBitmap();
            }
            Log.getFullLogger(mContext).info(TAG, "setSystemLockWallpaper::bitmap = " + bitmap);
            if (bitmap != null) {
                try {
                    mWallpaperManager.setBitmap(bitmap, null, true,
                            WallpaperManager.FLAG_LOCK);
                } catch (Exception e) {
                    Log.getFullLogger(mContext).info(TAG, "setSystemLockWallpaper fail: ", e);
                }
            }
        }
    }

    /**
     * The which is converted to a platform value before clearing.
     */
    private void clearSystemWallpaper(int which) {
        int singleWhich = MiuiWallpaperManager.getSystemWhich(which);
        try {
            mWallpaperManager.clear(singleWhich);
        } catch (IOException e) {
            Log.getFullLogger(mContext).info(TAG, "clearSystemWallpaper fail: ", e);
        }
    }

    /**
     * True only when the stored raw type is default.
     */
    public boolean isMiuiDefaultWallpaper(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        String type = data != null ? data.getWallpaperType() : null;
        return "default".equals(type);
    }

    public String getDefaultWallpaperType(int which) {
        return WallpaperTypeUtils.getOverlayWallpaperType();
    }

    /**
     * Prints each record with its file existence, the staged records, cached flags, preset files
     * and listener count.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("beginning dump of MiuiWallpaperManagerService:");
        pw.println("ServiceFeatureVersion=" + MI_WALLPAPER_SDK_VERSION_CODE);
        MiuiWallpaperManager.forAllWallpaper(which -> {
            MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
            pw.println("miuiWallpaperData = " + miuiWallpaperData);
            if (miuiWallpaperData != null) {
                pw.println("miuiWallpaperData content = " + miuiWallpaperData.getContent());
                List<String> wallpaperPaths =
                        MiuiWallpaperPathUtils.getWallpaperPathsForWhich(which,
                                miuiWallpaperData.getWallpaperType());
                for (String path : wallpaperPaths) {
                    File file = new File(path);
                    pw.println("wallpaper file " + file + " is exist ? " + file.exists());
                }
            }
            return which;
        }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
        pw.println("mTempWallpaperData = " + mTempWallpaperData);
        pw.println("mIsDarkModeOn = " + mIsDarkModeOn);
        pw.println("mDarkModeDimmingWallpaper = " + mDarkModeDimmingWallpaper);
        pw.println("mIsWideColorModeOn = " + mIsWideColorGamutModeOn);
        pw.println("enableSuperWallpaper = " + com.miui.superwallpaper.SuperWallpaperUtils.enableSuperWallpaper(mContext));
        pw.println("defaultWallpaperType = " + WallpaperTypeUtils.OVERLAY_WALLPAPER_TYPE);
        pw.println("defaultWallpaperEnableDark = " + WallpaperTypeUtils.OVERLAY_WALLPAPER_ENABLE_DARK);

        MiuiWallpaperManager.forAllWallpaper(which -> {
            String defaultWallpaperPath =
                    MiuiWallpaperPathUtils.getPresetWallpaperPath(which, false, true);
            if (!TextUtils.isEmpty(defaultWallpaperPath)) {
                File defaultWallpaperFile = new File(defaultWallpaperPath);
                pw.println("preset wallpaper " + which + " file " + defaultWallpaperFile
                        + " is exist ? " + defaultWallpaperFile.exists());
            }
            return which;
        }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
        pw.println("mWallpaperChangeListeners.size=" + mWallpaperChangeListeners.size());
        pw.println("fullscreen aod state = " + FullscreenAodUtil.isFullscreenAodOn() + ", " + FullscreenAodUtil.CAN_FULLSCREEN_AOD);
    }

    /**
     * Applies effect, blur and matting to each which, may take the theme package as pending,
     * pushes the file per platform version, persists and dispatches. An effect is applied only
     * when valid, and blur -1 leaves the state unchanged.
     */
    public void changeMiuiWallpaperInfo(int which, int effectId, int isTurnOnBlur,
            boolean supportMatting, boolean notWritePendingPackage) {
        Log.getFullLogger(mContext).info(TAG, "effect-log:change wallpaper info which="
                + which + " effectId=" + effectId + " enableBlur=" + isTurnOnBlur
                + "supportMatting = " + supportMatting);
        MiuiWallpaperManager.forAllWallpaper(singlewhich -> {
            MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(singlewhich);
            if (miuiWallpaperData != null) {
                if (EffectUtils.checkEffectId(effectId)) {
                    miuiWallpaperData.setEffectId(effectId);
                }
                if (isTurnOnBlur != -1) {
                    miuiWallpaperData.setBlurState(isTurnOnBlur == 1);
                }
                miuiWallpaperData.setSupportMatting(supportMatting);
                // When the flag is set, the pending package is overwritten with the theme package
                // unless it already matches.
                if (notWritePendingPackage && !ThemeWallpaperHelper.getThemePackageName().equals(miuiWallpaperData.getPendingPackage())) {
                    miuiWallpaperData.setPendingPackage(ThemeWallpaperHelper.getThemePackageName());
                }
                // Below Android V files go through checkIsNeedSetSystemWallpaper; from V the other
                // side's effect id is passed so the two can be compared.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    checkIsNeedSetSystemWallpaper(miuiWallpaperData.getWallpaperPath(isDarkModeOn()),
                            singlewhich, miuiWallpaperData.getWallpaperType(),
                            miuiWallpaperData.getPendingPackage());
                } else if (SystemBuildUtil.isAndroidVAtLeast()) {
                    if (singlewhich == WallpaperManager.FLAG_SYSTEM) {
                        checkIsNeedUpdateSystemFlag(miuiWallpaperData.getWallpaperPath(isDarkModeOn()), singlewhich,
                                miuiWallpaperData.getWallpaperType(), miuiWallpaperData.getPendingPackage(),
                                mMiuiWallpaperData.get(WallpaperManager.FLAG_LOCK).getEffectId(),
                                effectId, notWritePendingPackage);
                    } else {
                        checkIsNeedUpdateSystemFlag(miuiWallpaperData.getWallpaperPath(isDarkModeOn()), singlewhich,
                                miuiWallpaperData.getWallpaperType(),
                                miuiWallpaperData.getPendingPackage(), effectId,
                                mMiuiWallpaperData.get(WallpaperManager.FLAG_SYSTEM).getEffectId(),
                                notWritePendingPackage);
                    }
                }
                // Persisted without saveWallpaperData because the record in mMiuiWallpaperData was
                // changed in place.
                CoroutineHelperKt.runCoroutineTask(
                        () -> DataXMLUtils.saveMiuiWallpaperData(mContext, miuiWallpaperData));
                dispatchWallpaperChanged(miuiWallpaperData, "changeMiuiWallpaperInfo");
            }
            return singlewhich;
        }, which);
    }

    /**
     * Mirrors the record's effect, matting and doodle flags into settings. Power save clears them.
     * A type that cannot blur has blur cleared, unmatched effects write type 0, and effect type 0
     * with blur on writes 3.
     */
    private void updateWallpaperEffectInfo(MiuiWallpaperData wallpaperData) {
        if (wallpaperData == null) {
            Log.getFullLogger(mContext).error(TAG, "effect-log:update effect fail, wallpaper data is null");
            return;
        }
        int which = wallpaperData.getWhich();
        if (mSuperSavePowerMode) {
            SystemSettingUtils.setWallpaperEffectType(which, 0);
            SystemSettingUtils.setIsSupportWallpaperMatting(which, false);
            SystemSettingUtils.setDoodleTextEnable(2, false);
            Log.getFullLogger(mContext).info(TAG,
                    "effect-log:update effect info, clear effect for super power save mode, which=" + which);
            return;
        }
        String type = wallpaperData.getWallpaperType();
        int effectIdDoodleEnable = wallpaperData.getEffectId();
        String pendingPackage = wallpaperData.getPendingPackage();
        if (!EffectUtils.isSupportBlur(type)) {
            wallpaperData.setBlurState(false);
        }
        if (!EffectUtils.checkEffectMatched(effectIdDoodleEnable, type, pendingPackage)) {
            SystemSettingUtils.setWallpaperEffectType(which, 0);
            Log.getFullLogger(mContext).info(TAG,
                    "effect-log:clear effect because the current situation is not support it, which=" + which);
        } else {
            int shaderId = EffectUtils.getShaderIdByEffectId(effectIdDoodleEnable);
            int effectType = EffectUtils.getEffectTypeByEffectId(effectIdDoodleEnable);
            Log.getFullLogger(mContext).info(TAG,
                    "effect-log:update effect info shaderId=" + shaderId + " effectType=" + effectType + " "
                            + "which=" + which);
            // Blur alone is written as effect type 3, e.g. effect type 0 with blur on gives 3 and
            // with blur off gives 0.
            if (effectType == 0 && isEnableBlur(which)) {
                SystemSettingUtils.setWallpaperEffectType(which, 3);
            } else {
                SystemSettingUtils.setWallpaperEffectType(which, effectType);
            }
        }
        SystemSettingUtils.setIsSupportWallpaperMatting(which, wallpaperData.getSupportMatting());
        SystemSettingUtils.setDoodleTextEnable(which, wallpaperData.isDoodleEnable());

        // The change-package marker is only rewritten when it differs from the pending package.
        String wallpapreChangePackage = SystemSettingUtils.getWallpaperChangePackage(which);
        if (wallpapreChangePackage == null || !wallpapreChangePackage.equals(pendingPackage)) {
            SystemSettingUtils.markWallpaperChangePackage(which, pendingPackage);
        }
    }

    public boolean isEnableBlur(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data != null && data.getBlurState();
    }

    private String getPendingPkgByClient(Bundle extra, int callingUid) {
        String temp = extra.getString("pending_package");
        if (TextUtils.isEmpty(temp)) {
            temp = PackageUtils.getPackageNameByUid(mContext, callingUid);
            if (TextUtils.isEmpty(temp)) {
                temp = "none";
            }
        }
        return temp;
    }

    /**
     * Only a request of 1 is checked; an unsupported type lowers it to 0.
     */
    private int getBlurState(int param, String type, int effectId) {
        int value = param;
        if (value == 1) {
            if (!EffectUtils.isSupportBlur(type)) {
                value = 0;
                Log.getFullLogger(mContext).info(TAG,
                        "current wallpaper is not support blur, type=" + type + " effectId=" + effectId);
            }
        }
        return value;
    }

    /**
     * Reads the preview descriptor and closes it. If decoding fails, the platform default home
     * wallpaper is decoded instead; decode errors there are logged and null is returned.
     */
    public Bitmap getMiuiWallpaperBitmap(int which) {
        ParcelFileDescriptor pfd = getMiuiWallpaperPreview(which);
        Bitmap bitmap = MiuiWallpaperFileUtils.readFromFile(pfd);
        FileUtils.closeStream(pfd);
        if (bitmap == null) {
            try (InputStream is = WallpaperManagerReflectUtil.openDefaultWallpaper(WallpaperManager.FLAG_SYSTEM)){
                bitmap = is != null ? BitmapFactory.decodeStream(is) : null;
            } catch (OutOfMemoryError | IOException e) {
                Log.getFullLogger(mContext).warn(TAG,"Can't decode stream", e);
            }
        }
        return bitmap;
    }

    public int getEffectId(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data == null ? 0 : data.getEffectId();
    }

    public boolean isSameEffect() {
        return getEffectId(WallpaperManager.FLAG_LOCK)
                == getEffectId(WallpaperManager.FLAG_SYSTEM);
    }

    /**
     * Types that cannot blur never blur. Otherwise -1 keeps lastState and any other value means on
     * only for 1; e.g. (-1, true) gives true and (0, true) gives false.
     */
    private boolean computeBlur(String type, int isTurnOnBlur, boolean lastState) {
        boolean isSupportBlur = EffectUtils.isSupportBlur(type);
        boolean blur = false;
        if (isSupportBlur) {
            if (isTurnOnBlur == -1) {
                blur = lastState;
            } else {
                blur = isTurnOnBlur == 1;
            }
        } else {
            blur = false;
        }
        return blur;
    }

    /**
     * Before the user is unlocked, the stored type decides and anything but live_picker counts as
     * this app. After unlock, home and lock ask the platform wallpaper info.
     */
    public boolean isMiuiWallpaperComponentUsing(int single) {
        UserManager um = mContext.getSystemService(UserManager.class);
        boolean isUserUnlocked = um == null || um.isUserUnlocked();
        if (!isUserUnlocked) {
            String type = getMiuiWallpaperType(single);
            return !"live_picker".equals(type);
        }
        return MiuiWallpaperManager.isHomeWhich(single) ? isMiuiWallpaperHome(single)
                : isMiuiWallpaperLock(single);
    }

    /**
     * desc: com.miui.miwallpaper(计算主屏、双图层屏：主屏、折叠屏：副屏)
     */
    private boolean isMiuiWallpaperHome(int single) {
        // No live wallpaper on home counts as this app; otherwise the component package must
        // contain the app package name.
        boolean result = false;
        WallpaperInfo wallpaperInfo =
                mWallpaperManager.getWallpaperInfo();
        if (wallpaperInfo != null) {
            result = wallpaperInfo.getComponent().getPackageName().contains("com.miui.miwallpaper");
            Log.getFullLogger(mContext).info(TAG,
                    "isMiuiWallpaperComponentUsing: " + single + "|" + wallpaperInfo + " result="
                            + result);
        }else{
            result = true;
            Log.getFullLogger(mContext).info(TAG,
                    "isMiuiWallpaperComponentUsing: true singleWhich=" + single);
        }
        return result;
    }

    /**
     * desc: com.miui.miwallpaper (计算锁屏、双图层屏 : 锁屏)
     */
    private boolean isMiuiWallpaperLock(int single) {
        // No lock live wallpaper plus a home live wallpaper with a negative lock id counts only
        // gallery, video gallery, AOD-set or super wallpaper lock types. With no live wallpaper at
        // all, the answer is true.
        boolean result = false;
        WallpaperInfo lockWallpaperInfo = getWallpaperInfo(WallpaperManager.FLAG_LOCK);
        if (lockWallpaperInfo != null) {
            result = lockWallpaperInfo.getComponent().getPackageName()
                    .contains("com.miui.miwallpaper");
            Log.getFullLogger(mContext).info(TAG,
                    "isMiuiWallpaperComponentUsing: " + single + "|" + lockWallpaperInfo
                            + " result=" + result);
        } else {
            WallpaperInfo mainWallpaper =
                    getWallpaperInfo(WallpaperManager.FLAG_SYSTEM);
            String type = getMiuiWallpaperType(WallpaperManager.FLAG_LOCK);
            if (mainWallpaper != null
                    && mWallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK) < 0) {
                String pendingPkg =
                        SystemSettingUtils.getWallpaperChangePackage(WallpaperManager.FLAG_LOCK);
                result = "gallery".equals(type)
                        || "video_gallery".equals(type)
                        || "com.miui.aod".equals(pendingPkg)
                        || "super_wallpaper".equals(type);
                Log.getFullLogger(mContext).info(TAG,
                        "isMiuiWallpaperComponentUsing: " + single + "|" + type + "|"
                                + pendingPkg);
            } else {
                result = true;
                Log.getFullLogger(mContext).info(TAG,
                        "isMiuiWallpaperComponentUsing: true singleWhich=" + single);
            }
        }
        return result;
    }

    /**
     * True when blur is on or off on both sides alike.
     */
    public boolean isSameBlurState() {
        return isEnableBlur(WallpaperManager.FLAG_LOCK)
                == isEnableBlur(WallpaperManager.FLAG_SYSTEM);
    }

    public boolean isWallpaperWideColor(int which) {
        MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(which);
        if (miuiWallpaperData == null) {
            return false;
        }
        return miuiWallpaperData.getWallpaperWideColor();
    }

    private void clearSystemLockWallpaper() {
        try {
            mWallpaperManager.clear(WallpaperManager.FLAG_LOCK);
        } catch (IOException e) {
            Log.getFullLogger(mContext).error(TAG, "clear lock fail", e);
        }
    }

    public int getOriginBitmapWidth(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        if (data != null) {
            return data.getOriginBitmapWidth();
        }
        return 0;
    }

    public int getOriginBitmapHeight(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        if (data != null) {
            return data.getOriginBitmapHeight();
        }
        return 0;
    }

    public MiuiWallpaperData getMiuiWallpaperData(int which) {
        return mMiuiWallpaperData.get(which);
    }

    /**
     * Converts which to a platform value, falls back to the home file, and leaves closing to the
     * caller.
     */
    public ParcelFileDescriptor getSystemFile(int which) {
        int singleWhich = MiuiWallpaperManager.getSystemWhich(which);
        ParcelFileDescriptor parcelFileDescriptor =
                mWallpaperManager.getWallpaperFile(
                        MiuiWallpaperManager.getSystemWhich(singleWhich));
        return parcelFileDescriptor == null ? mWallpaperManager.getWallpaperFile(
                MiuiWallpaperManager.getSystemWhich(WallpaperManager.FLAG_SYSTEM))
                : parcelFileDescriptor;
    }

    /**
     * Reads the combined-set marker under the lock; reentrant calls from locked methods are fine.
     */
    private boolean isSetSystemAndLock() {
        synchronized (mWpModifyLock) {
            MiuiWallpaperData miuiWallpaperData =
                    mSetWallpaperDataArr.get(MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
            return miuiWallpaperData != null;
        }
    }

    /**
     * Only for linkage video; empty or unparsable JSON yields null after logging.
     */
    private LinkageVideoParam parseLinageVideoParam(String wallpaperType, Bundle extra) {
        boolean isLinkageVideo = "linkage_video".equals(wallpaperType);
        if (!isLinkageVideo) {
            return null;
        }

        LinkageVideoParam linkageVideoParam = null;
        String linkageParamJson = extra.getString("linkage_video_param");
        if (!TextUtils.isEmpty(linkageParamJson)) {
            try {
                Gson gson = new Gson();
                linkageVideoParam = gson.fromJson(linkageParamJson, LinkageVideoParam.class);
                Log.d(TAG, "linkageVideo-parseLinageVideoParam, linkageVideoParam=" + linkageVideoParam);
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "linkageVideo-linkageParamJson");
            }
        } else {
            Log.getFullLogger(mContext).error(TAG, "linkageVideo-linkageParamJson is empty");
        }
        return linkageVideoParam;
    }

    public LinkageVideoParam getLinkageVideoParam(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        return data == null ? null : data.getLinkageVideoParam();
    }

    /**
     * The lock carousel state comes from the authority query rather than the stored record.
     */
    public boolean isCarouselGalleryWallpaper(int which) {
        String type = getMiuiWallpaperType(which);
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        if ("gallery".equals(type) && null != data) {
            boolean carousel = data.getCarousel();
            //对于锁屏的轮播壁纸状态需要授权获取
            return MiuiWallpaperManager.isLockWhich(which) ?
                    WallpaperAuthorityUtil.getLockWpState(mContext).first : carousel;
        }
        return false;
    }

    /**
     * Only home and lock. International builds read lock from the lock authority state and report
     * home as false. Other builds ask the magazine provider for its lock or desk flag, and no
     * result means false.
     */
    public boolean queryCarouselState(int which) {
        if (which != WallpaperManager.FLAG_SYSTEM && which != WallpaperManager.FLAG_LOCK)
            return false;
        boolean state = false;
        if (Build.IS_INTERNATIONAL_BUILD) {
            if (which == WallpaperManager.FLAG_LOCK)
                state = WallpaperAuthorityUtil.getLockWpState(mContext).first;
        } else {
            Bundle result = ContentProviderUtils.getResultFromProvider(mContext,
                    KeyguardWallpaperHelper.CONTENT_URI_LOCK_MAGAZINE_DEFAULT,
                    "getMagazineServiceStatus", "", null);
            if (result != null) {
                state = result.getBoolean(which == WallpaperManager.FLAG_LOCK ? "lock" : "desk");
            }
        }
        return state;
    }

    /**
     * Same fold widening as wallpaperChangedByThirdApp. Each side gets a live picker record that
     * is saved at once, its image cache and bitmap sign are dropped, and listeners are told.
     */
    public void liveWallpaperSetting(int multiWhich, String pendingPkg) {
        if (SystemSettingUtils.IS_FOLD_DEVICE) {
            if ((multiWhich & WallpaperManager.FLAG_SYSTEM) != 0) {
                multiWhich |= 4;
            }
            if ((multiWhich & WallpaperManager.FLAG_LOCK) != 0) {
                multiWhich |= 8;
            }
            Log.getFullLogger(mContext).info(TAG,
                    "liveWallpaperSetting IS_FOLD_DEVICE multiWhich = " + multiWhich);
        }
        closeThemeCarousalIfNeeded(multiWhich, pendingPkg);
        MiuiWallpaperManager.forAllWallpaper(singleWhich -> {
            MiuiWallpaperData miuiWallpaperData =
                    getLivePickerWallpaperData(singleWhich, pendingPkg);
            saveWallpaperData(singleWhich, miuiWallpaperData);
            ImageWpCacheManager.getInstance().recycle(singleWhich, 0);
            WallpaperServiceController.getInstance().clearBitmapSign(singleWhich);
            dispatchWallpaperChanged(miuiWallpaperData, "liveWallpaperSetting");
            return singleWhich;
        }, multiWhich);
    }

    /**
     * Lock without its own info uses home's. A missing component is logged but the record is still
     * built with null.
     */
    private MiuiWallpaperData getLivePickerWallpaperData(int which, String pendingPkg) {
        WallpaperInfo wallpaperInfo = getWallpaperInfo(which);
        if (wallpaperInfo == null && MiuiWallpaperManager.isLockWhich(which)) {
            wallpaperInfo = mWallpaperManager.getWallpaperInfo();
        }
        ComponentName componentName =
                wallpaperInfo == null ? null : wallpaperInfo.getComponent();
        if (componentName == null) {
            Log.getFullLogger(mContext).error(TAG, "LivePicker wallpaper component is null!!");
        }
        MiuiWallpaperData miuiWallpaperData =
                getWallpaperData(which, "live_picker", componentName, 0, false,
                        false, pendingPkg, null, false, 0, 0, null, false,
                        0);
        return miuiWallpaperData;
    }

    /**
     * From API 34, info is read per side; before that a single live wallpaper covers both sides.
     */
    public WallpaperInfo getWallpaperInfo(int which) {
        WallpaperInfo wallpaperInfo = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            wallpaperInfo = MiuiWallpaperManager.isHomeWhich(
                    which) ? mWallpaperManager.getWallpaperInfo(
                    WallpaperManager.FLAG_SYSTEM) : mWallpaperManager
                    .getWallpaperInfo(WallpaperManager.FLAG_LOCK);
        } else {
            wallpaperInfo = mWallpaperManager.getWallpaperInfo();
        }
        return wallpaperInfo;
    }

    private boolean isWallpaperParamInvalid(String type) {
        return !MiuiWallpaperManager.IS_FOLDABLE_DEVICE && "sensor".equals(
                type);
    }

    /**
     * For a super wallpaper lock, arms the next lock-side notice, then restores the default AOD
     * when the magazine is open, or refreshes the AOD style when home is also a super wallpaper.
     */
    private void checkIsFallbackDefaultAOD() {
        String lockType = getMiuiWallpaperType(WallpaperManager.FLAG_LOCK);
        String desktopType = getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM);
        boolean isLockScreenMagazineOpened = WallpaperAuthorityUtil.getLockWpState(mContext).first;
        Log.getFullLogger(mContext).info(TAG,
                "checkIsFallbackDefaultAOD , lockType = " + lockType + ", isLockScreenMagazineOpened = " + isLockScreenMagazineOpened +
                        ", desktopType = " + desktopType);
        if ("super_wallpaper".equals(lockType)) {
            mNotifySuperWallpaperAodChange = true;
            if (isLockScreenMagazineOpened) {
                NotifyThemeUtil.notifyAodSPWPRestoreDefault(mContext);
            } else {
                if ("super_wallpaper".equals(desktopType)) {
                    notifyAodAfterSuperWallpaper(COMMON_REASON_NOTIFY_SUPERWALLPAPER_AOD_STYLE);
                }
            }
        }
    }

    /**
     * One-shot: the flag is cleared by the first lock-side dispatch after
     * checkIsFallbackDefaultAOD set it.
     */
    private void updateSuperWallpaperAod(MiuiWallpaperData data) {
        Log.getFullLogger(mContext).info(TAG,
                "updateSuperWallpaperAod , mNotifySuperWallpaperAodChange = " + mNotifySuperWallpaperAodChange);
        if (mNotifySuperWallpaperAodChange && WallpaperManager.FLAG_LOCK == data.getWhich()) {
            mNotifySuperWallpaperAodChange = false;
            if ("super_wallpaper".equals(data.getWallpaperType())) {
                notifyAodAfterSuperWallpaper(COMMON_REASON_NOTIFY_SUPERWALLPAPER_AOD_STYLE);
            } else {
                NotifyThemeUtil.notifyAodSPWPRestoreDefault(mContext);
            }
        }
    }

    /**
     * result[0] is set to 0 only when the preview was applied and an array was given.
     */
    public void changeDesktopEffectType(Bundle extra, int[] result) {
        boolean toDesktop = changeDesktopEffectTypePreview(extra);
        if (toDesktop && result != null) {
            result[0] = 0;
        }
    }

    /**
     * True only when both effect ids use a shader effect.
     */
    public boolean isAllUseEffect(int lockEffectId, int desktopEffectId) {
        boolean result = false;
        if (EffectUtils.isUseShaderEffect(lockEffectId) && EffectUtils.isUseShaderEffect(
                desktopEffectId)) {
            result = true;
        }
        return result;
    }

    /**
     * Honored only for the theme manager package with its effect switch on; all other callers are
     * ignored.
     */
    public void changeScrollWithScreen(boolean isTurnOn) {
        int callingUid = Binder.getCallingUid();
        String packageName = PackageUtils.getPackageNameByUid(mContext, callingUid);
        Log.getFullLogger(mContext).info(TAG,
                "changeScrollWithScreen isTurnOn=" + isTurnOn + " callingUid=" + callingUid
                        + " packageName: " + packageName);
        if ("com.android.thememanager".equals(packageName) && PackageUtils.getThemeManagerEffectSwitchStatus(
                mContext)) {
            WallpaperServiceController.getInstance().changeScrollWithScreen(isTurnOn);
        }
    }

    public boolean couldSetEffectToDesktop() {
        return isMiuiWallpaperComponentUsing(WallpaperManager.FLAG_SYSTEM)
                && WallpaperServiceController.getInstance().couldSetEffectToDesktop();
    }

    /**
     * From OS2, clears effects and blur that no longer fit the type, package or theme carousel
     * state. Only changed sides are saved, redrawn, pushed and dispatched.
     */
    private void checkEffectMatch() {
        if (!SystemBuildUtil.isOs2AtLeast()) {
            return;
        }
        MiuiWallpaperManager.forAllWallpaper(singleWhich -> {
            MiuiWallpaperData miuiWallpaperData = getMiuiWallpaperData(singleWhich);
            if (miuiWallpaperData == null) {
                Log.getFullLogger(mContext).error(TAG, "effect-log:checkEffect MiuiWallpaperData "
                        + "is null, which=" + singleWhich);
                return singleWhich;
            }
            String type = miuiWallpaperData.getWallpaperType();
            String pendingPackage = miuiWallpaperData.getPendingPackage();

            int effectIdDoodleEnable = miuiWallpaperData.getEffectId();
            // Effect 0 always matches; others must match the type and package with no theme
            // carousel.
            boolean effectMatch = effectIdDoodleEnable == 0
                    || (EffectUtils.checkEffectMatched(effectIdDoodleEnable, type, pendingPackage)
                    && !EffectUtils.checkThemeCarousalState(mContext, singleWhich));
            if (!effectMatch) {
                miuiWallpaperData.setEffectId(0);
            }

            boolean blurState = miuiWallpaperData.getBlurState();
            boolean blurStateMatch = !blurState || (EffectUtils.isSupportBlur(type)
                    && !EffectUtils.checkThemeCarousalState(mContext, singleWhich));
            if (!blurStateMatch) {
                miuiWallpaperData.setBlurState(false);
            }

            Log.getFullLogger(mContext).info(TAG, "checkEffectMatch blurStateMatch=" +
                    blurStateMatch + " effectMatch=" + effectMatch + " which=" + singleWhich);
            if (!effectMatch || !blurStateMatch) {
                saveWallpaperData(singleWhich, miuiWallpaperData);
                WallpaperServiceController.getInstance()
                        .getMiuiWallpaperBitmap(singleWhich, true);
                updateSystemFlag(getMiuiWallpaperPath(type, singleWhich, false, true),
                        singleWhich, type, pendingPackage);
                dispatchWallpaperChanged(miuiWallpaperData, "checkEffectMatch");
            }
            return singleWhich;
        }, MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL);
    }

    public boolean supportEffectChange(int which) {
        return EffectUtils.supportEffectChange(mContext, which, getMiuiWallpaperType(which));
    }

    /**
     * False unless the tag is set and both sides are image types with streaming on.
     */
    public boolean isCanBeSeeStreaming(boolean tag) {
        if (!tag) {
            return false;
        }
        return WallpaperServiceController.getInstance().isImageKeyguard()
                && WallpaperServiceController.getInstance().isImageDesDesktop()
                && EffectUtils.isCanBeSeeStreaming();
    }

    /**
     * Lock changes, including fold lock 8, from any package but the theme manager close the theme
     * carousel.
     */
    private void closeThemeCarousalIfNeeded(int multiWhich, String pendingPkg) {
        // 锁屏（含折叠屏锁屏）变化时
        if ((multiWhich & (WallpaperManager.FLAG_LOCK | 8)) != 0
                && !"com.android.thememanager".equals(pendingPkg)) {
            WallpaperAuthorityUtil.closeThemeCarousalIfNeeded(mContext);
        }
    }

    /**
     * Waits until the initial switch setting is at least 1, then unregisters itself, restores the
     * wallpaper and checks effects. Once, recorded in preferences, it re-runs
     * onWallpaperFileChanged 3 s later for non-default sides set by this app so part colors are
     * recalculated.
     */
    public void onProcessStart() {
        mWorkerHandler.post(() -> SystemSettingUtils.registerInitialUserStateListener(mContext,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        int initial = SystemSettingUtils.getInitialSwitchWallpaper(mContext);
                        LogXKt.i(TAG, "onProcessStart#onChange initial=" + initial);
                        if (initial >= 1) {
                            mContext.getContentResolver().unregisterContentObserver(this);
                            restoreMiuiWallpaper(true);
                            checkEffectMatch();
                            if (!PreferenceUtils.hasRecalculatedStatusBar(mContext)) {
                                mWorkerHandler.postDelayed(() -> {
                                    LogXKt.i(TAG, "onProcessStart#onChange: recalculate " +
                                            "statusBar");
                                    PreferenceUtils.setRecalculatedStatusBar(mContext, true);
                                    // 仅在进程启动时强制重新取色，保证状态栏计算精确
                                    if (!isMiuiDefaultWallpaper(WallpaperManager.FLAG_SYSTEM)) {
                                        MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(WallpaperManager.FLAG_SYSTEM);
                                        if (PackageUtils.isMiuiApp(miuiWallpaperData.getPendingPackage())) {
                                            String type = miuiWallpaperData.getWallpaperType();
                                            // putIfAbsent lets the staged lookup in
                                            // onWallpaperFileChanged find a record without
                                            // replacing one already staged.
                                            mTempWallpaperData.putIfAbsent("" + WallpaperManager.FLAG_SYSTEM + type, miuiWallpaperData);
                                            onWallpaperFileChanged(WallpaperManager.FLAG_SYSTEM,
                                                    type, miuiWallpaperData.getWallpaperPath(false));
                                        }
                                    }
                                    if (!isMiuiDefaultWallpaper(WallpaperManager.FLAG_LOCK)) {
                                        MiuiWallpaperData miuiWallpaperData = mMiuiWallpaperData.get(WallpaperManager.FLAG_LOCK);
                                        if (PackageUtils.isMiuiApp(miuiWallpaperData.getPendingPackage())) {
                                            String type = miuiWallpaperData.getWallpaperType();
                                            mTempWallpaperData.putIfAbsent("" + WallpaperManager.FLAG_LOCK + type, miuiWallpaperData);
                                            onWallpaperFileChanged(WallpaperManager.FLAG_LOCK,
                                                    type, miuiWallpaperData.getWallpaperPath(false));
                                        }
                                    }
                                }, 3000);
                            }
                        }
                    }
                }));
    }

    /**
     * Tracks only system which values, tagging lock and home events apart with type and effect id.
     */
    private void trackMiuiWallpaperDate(MiuiWallpaperData miuiWallpaperData) {
        int which = miuiWallpaperData.getWhich();
        if (!MiuiWallpaperManager.isSystemWhich(which)) {
            return;
        }
        boolean isLockWallpaper = MiuiWallpaperManager.isLockWhich(which);

        TrackDataUtils.getInstance().trackEvent(isLockWallpaper ? "keyguard_wallpaper_type" :
                        "desktop_wallpaper_type", TrackDataUtils.getTypeAndEffectIdParams(miuiWallpaperData.getWallpaperType(),
                miuiWallpaperData.getEffectId()));
    }

    /**
     * Home lists only effect 30000; every other which gets an empty list.
     */
    public List getEnablePreviewEffectList(int which) {
        List<Integer> result = new ArrayList<>();
        if (which == WallpaperManager.FLAG_SYSTEM) {
            result.add(30000);
        }
        return result;
    }

    /**
     * A failure from the none provider re-checks the home image component, passing the home type
     * for both sides.
     */
    public void updateSystemFlagIfNeeded(boolean success, String packageName) {
        if (!success && "com.miui.home.none_provider".equals(packageName)) {
            boolean isSameLayer = WallpaperServiceController.getInstance()
                    .canBeSameLayerExceptSerialEffect();
            MiuiWallpaperData homeWallpaperData =
                    mMiuiWallpaperData.get(WallpaperManager.FLAG_SYSTEM);
            String type = null;
            if (homeWallpaperData != null) {
                type = homeWallpaperData.getConvertedWallpaperType();
            }
            checkImgWpComponent(isSameLayer, type, type);
        }
    }

    /**
     * Refreshes the lock clock info from settings, then recomputes lock part colors on the worker.
     */
    public void correctColorForMissingTemplateInfo() {
        MiuiWallpaperData miuiWallpaperData = getMiuiWallpaperData(
                WallpaperManager.FLAG_LOCK);
        miuiWallpaperData.setClockStyleType(SystemSettingUtils.getLockClockStyleType());
        miuiWallpaperData.setClockTypeInfo(SystemSettingUtils.getLockScreenInfo());
        mWorkerHandler.post(() -> computePartWallpaperColors(WallpaperManager.FLAG_LOCK, null));
    }

    public int getDefaultEffectId(int which) {
        return EffectUtils.getDefaultEffectId();
    }

    /**
     * A subject path exists only for a default video wallpaper; every other case returns null.
     */
    public String getSubjectPath(int which) {
        if (isMiuiDefaultWallpaper(which) && "video".equals(
                getMiuiWallpaperType(which))) {
            return MiuiWallpaperPathUtils.getDefaultSubjectPath();
        }
        return null;
    }

    /**
     * Keyframes are reported only for the video type; any other type gives 0.
     */
    public int getAllKeyFrame(int which) {
        MiuiWallpaperData data = mMiuiWallpaperData.get(which);
        if (data != null && "video".equals(data.getConvertedWallpaperType())) {
            return data.getAllKeyFrame();
        }
        return 0;
    }

    public int getMiuiWallpaperSdkVersionCode() {
        return MI_WALLPAPER_SDK_VERSION_CODE;
    }

    public void resetDesktopStatus() {
    }

    /**
     * Loaded on the first getInstance call, which creates the single instance.
     */
    private static class Holder {
        private static final MiuiWallpaperManagerService INSTANCE = new MiuiWallpaperManagerService();
    }
}
