/*
 * Decides when to refresh the lock-screen and home-screen gallery wallpapers, and does so by
 * calling methods on external content providers. It reacts to screen-state changes through
 * updateWallpaper and to the user unlocking through onUserUnLock. A single shared instance holds
 * the refresh interval and the last request time; both are kept in a preferences file so they
 * survive restarts. Volatile flags link the two paths: onUserUnLock sets mIsUnlock and computes
 * mIsTimeToUpdate, and the next updateWallpaper clears both and may then refresh the desktop.
 * International builds send a JSON request describing the current wallpaper; other builds send
 * bare method calls within a morning time window.
 */
package com.miui.miwallpaper.fashiongallery;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.miui.miwallpaper.IMiuiKeyguardWallpaperCallback;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.WallpaperResult;
import com.miui.miwallpaper.fashiongallery.model.RequestInfo;
import com.miui.miwallpaper.fashiongallery.model.WallpaperInfo;
import com.miui.miwallpaper.fashiongallery.utils.ContentProviderUtils;
import com.miui.miwallpaper.fashiongallery.utils.KeyguardWallpaperUtils;
import com.miui.miwallpaper.fashiongallery.utils.PackageUtils;
import com.miui.miwallpaper.fashiongallery.utils.PreferenceUtils;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import miui.os.Build;
import miui.os.UserHandle;

import miuix.util.Log;

import org.json.JSONObject;

/**
 * 用于处理锁屏壁纸
 *
 * 只给全球、国内锁屏时光机使用
 */
public class KeyguardWallpaperHelper {
    private static final String TAG = "KeyguardWallpaperHelper";

    // 全球锁屏时光机 壁纸内容Provider Uri
    public static final Uri CONTENT_URI_LOCK_MAGAZINE_DEFAULT = Uri.parse("content://" + WallpaperAuthorityUtil.PROVIDER_URI_LOCK_MAGAZINE_DEFAULT);
    // 获取下一张锁屏壁纸
    private static final String METHOD_GET_NEXT_LOCK_WALLPAPER = "getNextLockWallpaperUri";
    // 获取 UserUnLock 时 更新锁屏壁纸
    private static final String METHOD_UPDATE_LOCK_WALLPAPER = "updateLockWallpaper";
    // 唤醒国内私有锁屏时光机
    public static final String METHOD_WAKE_UP_CN_GOOD_MORNING_GALLERY = "wakeUpFashionGallery";
    // 更新国内私有时光机桌面壁纸
    public static final String METHOD_UPDATE_DESKTOP_WALLPAPER = "updateDesktopWallpaper";
    // 获取国内私有锁屏时光机开关状态
    public static final String METHOD_MAGAZINE_STATUS_CN = "getMagazineServiceStatus";

    // 全球锁屏时光机包名
    private static final String V_GLOBAL_LOCKSCREEN_MAGAZINE_PKG_NAME = "com.miui.android.fashiongallery";

    /**
     * Bundle key for the int result code that reportEventToGalleryIfNeed sends through
     * METHOD_DATA_CALLBACK.
     */
    public static final String EXTRA_KEY_RESULT = "result";  //打点
    public static final String METHOD_DATA_CALLBACK = "dataCallback";
    // 屏幕状态参数的两个取值
    public static final String V_SCREEN_OFF = "screenOff";
    public static final String V_SCREEN_ON = "screenOn";

    // 一天的时间
    private static final long ONE_DAY_TIME = 86400000;
    //早上6点的时间
    private static final long GOOD_MORNING_START = 21600000;
    //早上10点的时间
    private static final long GOOD_MORNING_END = 36000000;

    /**
     * Interval in minutes; isGalleryUpdateTime turns 60 into 60 * 60 * 1000 = 3,600,000 ms. A
     * value of 0 makes every interval check pass and also turns off the morning wake-up in
     * updateWallpaper.
     */
    private static final int DEFAULT_AUTO_UPDATE_TIME = 60;

    /**
     * Set when updateWallpaper starts a baby-wallpaper refresh, and cleared only by onUserUnLock,
     * so that refresh runs at most once between unlocks.
     */
    private volatile boolean mBabyGalleryUpdate;

    /**
     * In-memory copies of the two persisted preferences, loaded in the constructor and written
     * back by syncUpdateTime and updateLastRequestTime.
     */
    private volatile int mUpdateMinute;
    private volatile long mLastRequestTime;

    /**
     * Cached local midnight in epoch ms; the initial 0 makes the first inGoodMorningTime call
     * recompute it.
     */
    private long mTodayTime;
    /**
     * True once onUserUnLock has run its checks, so repeated unlock events are ignored until
     * updateWallpaper resets the flag.
     */
    private volatile boolean mIsUnlock;
    /**
     * Written by shouldUpdateWallpaper during unlock and consumed (reset to false) by the next
     * non-international updateWallpaper call, which refreshes the desktop gallery if that gallery
     * is active.
     */
    private volatile boolean mIsTimeToUpdate;

    private static volatile KeyguardWallpaperHelper sInstance;
    /**
     * Static flag held true while a provider request is in flight, so that updateWallpaper skips
     * overlapping screen-state events.
     */
    private static volatile boolean mIsChangingLockWallpaper = false;

    private final SharedPreferences mKeyguardSP;
    private final Context mContext;
    private final KeyguardManager mKeyguardManager;
    private final PowerManager mPowerManager;

    private static final String SP_NAME_KEYGUARD = "keyguard_sharedpreference";
    private static final String SP_KEY_KEYGUARD_MAGAZINE_AUTO_UPDATE_MINUTE =
            "pref_key_lock_screen_magazine_wallpaper_auto_update_minute";
    private static final String SP_KEY_REQUEST_KEYGUARD_MAGAZINE_TIME =
            "pref_key_request_lock_screen_magazine_wallpaper_time";
    /**
     * Callback registered through setSystemUIProxy; it stays null until then, and
     * setGalleryRemoteView reports a failure in that case.
     */
    private IMiuiKeyguardWallpaperCallback mSystemUIProxy;

    /**
     * Private so that instances come only from getInstance; it reads the unlock state and the
     * persisted interval and request time once.
     */
    private KeyguardWallpaperHelper() {
        mContext = MiWallpaperApplication.getInstance();
        mKeyguardManager = mContext.getSystemService(KeyguardManager.class);
        mPowerManager = mContext.getSystemService(PowerManager.class);
        mIsUnlock = SystemSettingUtils.isUserUnlocked();
        mKeyguardSP = PreferenceUtils.getSharedPreferences(mContext, SP_NAME_KEYGUARD);
        mUpdateMinute = mKeyguardSP.getInt(SP_KEY_KEYGUARD_MAGAZINE_AUTO_UPDATE_MINUTE,
                DEFAULT_AUTO_UPDATE_TIME);
        mLastRequestTime = mKeyguardSP.getLong(SP_KEY_REQUEST_KEYGUARD_MAGAZINE_TIME, 0);
    }

    /**
     * Double-checked locking: the volatile sInstance lets callers skip the lock after the first
     * creation and still see a fully built instance.
     */
    public static KeyguardWallpaperHelper getInstance() {
        if (sInstance == null) {
            synchronized (KeyguardWallpaperHelper.class) {
                if (sInstance == null) {
                    sInstance = new KeyguardWallpaperHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * 通过 provider 通知外部应用更新锁屏壁纸
     */
    private void updateSpecialLockWallpaper(Context context, String authority, String screenStatus) {
        Log.getFullLogger(mContext).info(TAG, "updateSpecialLockWallpaper, provider = " + authority);
        // The flag covers only this synchronous call; setLockWallpaperFromProvider catches its own
        // exceptions, so the reset below is reached after a failed request too.
        mIsChangingLockWallpaper = true;
        setLockWallpaperFromProvider(context, authority, screenStatus);
        mIsChangingLockWallpaper = false;
    }

    /**
     * Entry point for screen events; state is compared with V_SCREEN_ON, and V_SCREEN_OFF is the
     * other documented value.
     */
    public void updateWallpaper(Context context, String state) {
        // Clearing this lets the next onUserUnLock run its checks again.
        mIsUnlock = false;
        if (!mIsChangingLockWallpaper && !WallpaperServiceController.getInstance().isSuperSaveModeOn()) {
            // pair.first is used as the on/off gate for the lock gallery, and pair.second as the
            // provider authority to call.
            Pair<Boolean, String> pair = WallpaperAuthorityUtil.getLockWpState(context);

            if (Build.IS_INTERNATIONAL_BUILD) {
                // A screen-on event triggers a refresh only if the global gallery package declares
                // screen-on support in its metadata; screen-off events always pass this check.
                if (TextUtils.equals(V_SCREEN_ON, state) && !isLockscreenMagazineSupportScreenOn()) {
                    return;
                }
                if (Boolean.TRUE.equals(pair.first)) {
                    updateSpecialLockWallpaper(context, pair.second, state);
                }
            } else {
                if (WallpaperAuthorityUtil.isGalleryCloudBabyWallpaper(pair.second)) {
                    // Only one baby-wallpaper refresh is sent per unlock cycle; mBabyGalleryUpdate
                    // is reset only in onUserUnLock.
                    if (mBabyGalleryUpdate) {
                        return;
                    }
                    mBabyGalleryUpdate = true;
                    updateSpecialLockWallpaper(context, pair.second, state);
                } else {
                    boolean isDesktopOpen = desktopGalleryNeedUpdate();
                    // The desktop refresh runs at most once per unlock that found the interval
                    // elapsed, because the flag is cleared before the call.
                    if (mIsTimeToUpdate) {
                        mIsTimeToUpdate = false;
                        if (isDesktopOpen) {
                            updateCnDesktopGalleryWallpaper(context);
                        }
                    }
                    // The morning wake-up is sent when the interval is non-zero, the lock or
                    // desktop gallery is active, and the local time is in the window; it is not
                    // limited by mIsTimeToUpdate.
                    if (mUpdateMinute != 0) {
                        if (pair.first || isDesktopOpen) {
                            if (inGoodMorningTime()) {
                                callCnGoodMorningGallery(context);
                            }
                        }
                    }
                }
            }
        } else {
            Log.getFullLogger(mContext).info(TAG, "updateWallpaper, mIsChangingLockWallpaper = " + mIsChangingLockWallpaper);
        }
    }

    /**
     * Recomputes midnight only when now falls before the cached midnight or more than a day after
     * it. Example: for now = midnight + 7 h, the diff is 25,200,000, which lies in
     * 21,600,000..36,000,000, so the result is true; both bounds are inclusive, so 10:00:00.000
     * still counts.
     */
    private boolean inGoodMorningTime() {
        long nowTime = System.currentTimeMillis();
        long time = nowTime - mTodayTime;
        if (nowTime - mTodayTime < 0 || nowTime - mTodayTime > ONE_DAY_TIME) {
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date mTodayStartDate = calendar.getTime();
            mTodayTime = mTodayStartDate.getTime();
            time = nowTime - mTodayTime;
        }
        boolean result = false;
        if (time >= GOOD_MORNING_START && time <= GOOD_MORNING_END) {
            result = true;
        }
        Log.getFullLogger(mContext).info(TAG, "inGoodMorningTime nowTime = " + nowTime
                + ", mTodayTime = " + mTodayTime + ", diff = " + time + ", result = " + result);
        return result;
    }

    private void callCnGoodMorningGallery(Context context) {
        // An unstable client keeps a crash in the provider process from taking this process down;
        // try-with-resources releases it, and a null client (no such provider) silently skips the
        // call.
        try (ContentProviderClient provider = context.getContentResolver()
                .acquireUnstableContentProviderClient(CONTENT_URI_LOCK_MAGAZINE_DEFAULT)) {
            if (provider != null) {
                Log.getFullLogger(mContext).info(TAG, "call " + "METHOD_WAKE_UP_CN_GOOD_MORNING_GALLERY");
                provider.call(METHOD_WAKE_UP_CN_GOOD_MORNING_GALLERY, null, null);
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "call METHOD_WAKE_UP_CN_GOOD_MORNING_GALLERY fail", e);
        }
    }

    private void updateCnDesktopGalleryWallpaper(Context context) {
        try (ContentProviderClient provider = context.getContentResolver()
                .acquireUnstableContentProviderClient(CONTENT_URI_LOCK_MAGAZINE_DEFAULT)) {
            if (provider != null) {
                Log.getFullLogger(mContext).info(TAG, "call " + "METHOD_UPDATE_DESKTOP_WALLPAPER");
                provider.call(METHOD_UPDATE_DESKTOP_WALLPAPER, null, null);
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "call METHOD_UPDATE_DESKTOP_WALLPAPER fail", e);
        }
    }

    /**
     * True only when the system wallpaper type is exactly "gallery" and carousel mode is on for
     * it.
     */
    private boolean desktopGalleryNeedUpdate() {
        String type = MiuiWallpaperManagerService.getInstance().getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM);
        boolean carouselSwitch = MiuiWallpaperManagerService.getInstance().getCarousel(WallpaperManager.FLAG_SYSTEM);
        Log.getFullLogger(mContext).info(TAG, "check desktopGalleryNeedUpdate onUserUnLock type = " + type
                + " carousel = " + carouselSwitch);
        return "gallery".equals(type) && carouselSwitch;
    }

    private boolean isGalleryUpdateTime() {
        long currentTime = System.currentTimeMillis();
        // Two cases pass: the clock has gone back past the last request, or at least mUpdateMinute
        // minutes have elapsed. Example: with 60 and a last request at T, T+30 min (1,800,000 ms)
        // fails and T+61 min passes. On a pass, now becomes the new last request time.
        if (currentTime < mLastRequestTime || currentTime - mLastRequestTime >= mUpdateMinute * 60L * 1000L) {
            updateLastRequestTime(currentTime);
            return true;
        } else {
            Log.getFullLogger(mContext).info(TAG, "currentTime = " + currentTime
                    + ", lastRequestTime = " + mLastRequestTime);
            return false;
        }
    }

    public void updateLastRequestTime(long time) {
        mLastRequestTime = time;
        // apply() writes asynchronously; the field is set first, so later checks in this process
        // see the new time at once.
        mKeyguardSP.edit().putLong(SP_KEY_REQUEST_KEYGUARD_MAGAZINE_TIME, mLastRequestTime).apply();
        Log.getFullLogger(mContext).error(TAG, "update gallery last request time = " + time);
    }

    /**
     * 构造请求参数，通过指定 authority 的 Provider
     * 调用【METHOD_GET_NEXT_LOCK_WALLPAPER】来更新锁屏壁纸
     */
    private void setLockWallpaperFromProvider(Context context, String authority, String state) {
        // Builds a request whose mode is 1, with needLast false and the platform system UI package
        // name as requester. The current wallpaper info is parsed from JSON with Gson and
        // serialized again, then carried in the bundle with the authority and the screen state.
        Gson gson = new Gson();
        try {
            String currentJson = KeyguardWallpaperUtils.getCurrentWallpaperInfo(context);
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.mode = 1;
            requestInfo.currentWallpaperInfo = gson.fromJson(currentJson, WallpaperInfo.class);
            requestInfo.needLast = false;
            requestInfo.packageName = "com.android.systemui";
            String json = gson.toJson(requestInfo);

            Bundle bundle = new Bundle();
            bundle.putBoolean("force_refresh", false);
            bundle.putString("extra_current_provider", authority);
            bundle.putString("request_json", json);
            bundle.putString("screen_status", state);
            long versionCode = PackageUtils.getVersionCode(context);
            // The version code is added only when it is positive; otherwise the key is left out of
            // the bundle.
            if (versionCode > 0) {
                bundle.putLong("wallpaper_versionCode", versionCode);
            }

            // The existence check comes after the bundle is built, so a missing provider ends the
            // method without any call; the provider's result is not used.
            if (!ContentProviderUtils.isProviderExists(context, Uri.parse("content://" + authority))) {
                Log.getFullLogger(mContext).info(TAG, "setLockWallpaperFromProvider provider not exist :" + authority);
                return;
            }

            ContentProviderUtils.getResultFromProvider(context, Uri.parse("content://" + authority),
                    METHOD_GET_NEXT_LOCK_WALLPAPER, null, bundle);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "setLockWallpaperFromProvider fail", e);
        }
    }

    public void setSystemUIProxy(IMiuiKeyguardWallpaperCallback systemUIProxy) {
        mSystemUIProxy = systemUIProxy;
    }

    public void setGalleryRemoteView(RemoteViews remoteView, RemoteViews expanded) {
        // Reads the field once, so the null check and the call use the same reference even if
        // setSystemUIProxy replaces it meanwhile.
        IMiuiKeyguardWallpaperCallback systemUIProxy = mSystemUIProxy;
        if (systemUIProxy == null) {
            LogXKt.e(TAG, "setGalleryRemoteView fail, proxy is null");
            // A missing proxy and a failed remote call report different result codes; both are
            // reported only under the conditions checked in reportEventToGalleryIfNeed.
            reportEventToGalleryIfNeed("gallery", WallpaperResult.RESULT_PROXY_NULL);
            return;
        }
        try {
            systemUIProxy.onRemoteViewChange(remoteView, expanded);
            LogXKt.i(TAG, "setGalleryRemoteView, success");
        } catch (RemoteException e) {
            LogXKt.e(TAG, "setGalleryRemoteView fail", e);
            reportEventToGalleryIfNeed("gallery", WallpaperResult.RESULT_REMOTE_VIEW_TO_SYSTEMUI_FAIL);
        }
    }

    /**
     * 用户解锁时，按需通知时光机更新锁屏壁纸
     */
    public void onUserUnLock() {
        // Ignores unlocks that do not belong to the current foreground user; after that, only
        // non-international builds proceed, and not in super save mode.
        if (!validateCurrentUser()) return;
        if (!Build.IS_INTERNATIONAL_BUILD && !WallpaperServiceController.getInstance().isSuperSaveModeOn()) {
            if (mIsUnlock) {
                return;
            }
            mIsUnlock = true;
            // Re-arms the single baby-wallpaper refresh allowed per unlock cycle.
            mBabyGalleryUpdate = false;
            Context context = MiWallpaperApplication.getInstance();
            if (!shouldUpdateWallpaper(context)) {
                return;
            }
            updateLockWallpaperViaProvider(context);
        }
    }

    /**
     * Compares the current user id, fetched by reflection, with this process's user id; any
     * reflection failure counts as a mismatch, so the unlock is skipped.
     */
    private boolean validateCurrentUser() {
        try {
            Class<?> crossUserUtilsClass = Class.forName("miui.securityspace.CrossUserUtils");
            int currentUserId = ReflectUtil.callStaticObjectMethod(crossUserUtilsClass, int.class,
                    "getCurrentUserId", new Class[0]).intValue();
            int userId = UserHandle.myUserId();
            if (currentUserId != userId) {
                Log.getFullLogger(mContext).warn(TAG, "curUserId: " + currentUserId + ", userId: " + userId);
                return false;
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "get curUserId fail", e);
            return false;
        }
        return true;
    }

    /**
     * Returns false if neither gallery is active. Otherwise it runs the interval check, which
     * records a new request time when it passes. Example: lock gallery off, desktop gallery on,
     * interval elapsed: mIsTimeToUpdate becomes true but the method returns false, so only the
     * later updateWallpaper refreshes the desktop.
     */
    private boolean shouldUpdateWallpaper(Context context) {
        Pair<Boolean, String> pair = WallpaperAuthorityUtil.getLockWpState(context);
        boolean isDesktopOpen = desktopGalleryNeedUpdate();
        Log.getFullLogger(mContext).info(TAG, "on open keyguard and desktop gallery isDesktopOpen = " + isDesktopOpen
                + ", isKeyguardOpen = " + pair.first);
        if (!pair.first && !isDesktopOpen) {
            return false;
        }
        mIsTimeToUpdate = isGalleryUpdateTime();
        // An ad on the lock gallery forces a lock refresh even when the interval has not elapsed.
        boolean isAd = isCurrentKeyguardGalleryAd();
        String str = "onUserUnLock isTimeToUpdate = " + mIsTimeToUpdate + " isCurrentGalleryAd=" + isAd;
        if (!mIsTimeToUpdate && !isAd) {
            Log.getFullLogger(mContext).info(TAG, str);
            return false;
        }
        if (!pair.first) {
            Log.getFullLogger(mContext).info(TAG, "onUserUnLock isKeyguardOpen false, return");
            return false;
        }
        return true;
    }

    /**
     * wallpaper 应用获取可用的 锁屏 Provider URI。
     * 通过该Uri向 fashionGallery app 发送 【METHOD_UPDATE_LOCK_WALLPAPER】 消息。
     * fashionGallery app 开始请求更新锁屏壁纸。
     */
    private void updateLockWallpaperViaProvider(Context context) {
        // Reads the lock state again to get the authority; the call needs only the method name and
        // no arguments.
        Pair<Boolean, String> pair = WallpaperAuthorityUtil.getLockWpState(context);
        Uri contentUri = Uri.parse("content://" + pair.second);
        try (ContentProviderClient provider = context.getContentResolver()
                .acquireUnstableContentProviderClient(contentUri)) {
            if (provider != null) {
                Log.getFullLogger(mContext).info(TAG, "call " + "METHOD_UPDATE_LOCK_WALLPAPER");
                provider.call(METHOD_UPDATE_LOCK_WALLPAPER, null, null);
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "call METHOD_UPDATE_LOCK_WALLPAPER fail", e);
        }
    }

    /**
     * Persists the interval and updates the in-memory value; 0 turns off the morning wake-up and
     * makes every interval check pass.
     */
    public void syncUpdateTime(int updateTime) {
        mKeyguardSP.edit().putInt(SP_KEY_KEYGUARD_MAGAZINE_AUTO_UPDATE_MINUTE, updateTime).apply();
        mUpdateMinute = updateTime;
        Log.getFullLogger(mContext).error(TAG, "update gallery update time = " + updateTime);
    }

    /**
     * 判断当前锁屏时光机 是否为广告类型
     */
    public boolean isCurrentKeyguardGalleryAd() {
        // Gives false when the stored gallery JSON cannot be parsed or has no boolean "isAd"
        // field.
        boolean isAd = false;
        String lockscreenWpInfo = MiuiWallpaperManagerService.getInstance()
                .getGalleryJson(WallpaperManager.FLAG_LOCK);

        try {
            JSONObject jsonObject = new JSONObject(lockscreenWpInfo);
            isAd = jsonObject.getBoolean("isAd");
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "parse gallery json occur error, e=" + e);
        }
        return isAd;
    }

    /**
     * 全球锁屏时光机是否支持亮屏时更新
     */
    public boolean isLockscreenMagazineSupportScreenOn() {
        // Gives false when the package is missing or has no metadata, because the exception is
        // caught and the default is kept.
        boolean isSupport = false;
        try {
            ApplicationInfo appInfo = MiWallpaperApplication.getInstance()
                    .getPackageManager()
                    .getApplicationInfo(V_GLOBAL_LOCKSCREEN_MAGAZINE_PKG_NAME, PackageManager.GET_META_DATA);
            if (appInfo != null) {
                isSupport = appInfo.metaData.getBoolean("com_miui_android_fashiongallery_support_screenOn", false);
            }
        } catch (Exception e) {
            Log.d(TAG, "get isLockscreenMagazineSupportScreenOn flag fail", e);
        }
        Log.d(TAG, "get isLockscreenMagazineSupportScreenOn == " + isSupport);
        return isSupport;
    }

    /**
     * 国际版时光机支持关联打点时，上报结果
     */
    public void reportEventToGalleryIfNeed(String packageName, int result) {
        // Reports only on international builds, only for "gallery", and only when the gallery
        // package enables tracking; the provider call is asynchronous.
        if (Build.IS_INTERNATIONAL_BUILD && "gallery".equals(packageName) && isGalleryEnableTrack()) {
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_KEY_RESULT, result);
            ContentProviderUtils.callProviderAsync(mContext, Uri.parse("content://"
                            + WallpaperAuthorityUtil.PROVIDER_URI_LOCK_MAGAZINE_DEFAULT),
                    KeyguardWallpaperHelper.METHOD_DATA_CALLBACK, null, extras);
        } else {
            LogXKt.i(TAG, "trackGallery::reportEventToGalleryIfNeed ignore type=" + packageName + " result=" + result);
        }
    }

    /**
     * 当前时光机是否支持关联打点
     */
    private boolean isGalleryEnableTrack() {
        // Reads the tracking flag from the global gallery package metadata; any lookup failure
        // leaves it false.
        boolean support = false;
        try {
            ApplicationInfo info = mContext
                    .getPackageManager()
                    .getApplicationInfo(V_GLOBAL_LOCKSCREEN_MAGAZINE_PKG_NAME, PackageManager.GET_META_DATA);
            support = info.metaData.getBoolean("com_miui_android_fashiongallery_support_track", false);
        } catch (Exception e) {
            Log.e(TAG, "trackGallery::isGalleryEnableTrack flag fail", e);
        }
        Log.d(TAG, "trackGallery::isGalleryEnableTrack=" + support);
        return support;
    }
}
