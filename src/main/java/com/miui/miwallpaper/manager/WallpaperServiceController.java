/*
 * Keeps the home and lock wallpaper state for the wallpaper process in one lazily built singleton,
 * and turns change and lock events into calls on per-screen WallpaperUpdateListener objects.
 * Change callbacks from MiuiWallpaperManagerService are moved onto a private worker thread. There,
 * dispatchWallpaperChange updates the cached server types, reloads image bitmaps and their sample
 * signatures, and recomputes whether both screens show the same image or video;
 * checkMiuiContentType writes the result to a system setting. Lock, unlock, screen and swipe
 * events are stored in volatile flags at once, and the listener calls are posted to the main
 * thread. Home and lock share a bitmap cache, a signature map and a same-image flag keyed by
 * FLAG_SYSTEM | FLAG_LOCK, so each signature update is followed by checkIsSameImage, which
 * updateImageWpSign does.
 */
package com.miui.miwallpaper.manager;

import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.icu.text.SimpleDateFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.IMiuiKeyguardWallpaperCallback;
import com.miui.miwallpaper.IMiuiWallpaperManagerCallback;
import com.miui.miwallpaper.IRemoteAnimationFinishedCallback;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.MiuiWallpaperFileUtils;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.container.sensor.module.PresetVideoUtils;
import com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelper;
import com.miui.miwallpaper.fashiongallery.utils.KeyguardWallpaperUtils;
import com.miui.miwallpaper.keyguard.KeyguardWallpaperWindowController;
import com.miui.miwallpaper.keyguard.MiuiKeyguardWallpaperWindowController;
import com.miui.miwallpaper.keyguard.MiuiVKeyguardWallpaperWindowController;
import com.miui.miwallpaper.opengl.depth.GradualDepthBlurShaderAnimatorProgram;
import com.miui.miwallpaper.opengl.depth.GradualDepthBlurShaderProgram;
import com.miui.miwallpaper.opengl.geo.GeometryAnimGLProgram;
import com.miui.miwallpaper.opengl.geo.GeometryAnimatorProgram;
import com.miui.miwallpaper.opengl.gradient2D.Gradient2DAnimGLProgram;
import com.miui.miwallpaper.opengl.gradient2D.Gradient2DAnimatorProgram;
import com.miui.miwallpaper.opengl.gradient3D.Gradient3DAnimGLProgram;
import com.miui.miwallpaper.opengl.gradient3D.Gradient3DAnimatorProgram;
import com.miui.miwallpaper.opengl.gradient3d2.Gradient3D2AnimGLProgram;
import com.miui.miwallpaper.opengl.gradient3d2.Gradient3D2AnimatorProgram;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimGLProgram;
import com.miui.miwallpaper.opengl.guass.BlurGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimGLProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassAnimatorProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;
import com.miui.miwallpaper.opengl.rain.RainAnimGLProgram;
import com.miui.miwallpaper.opengl.rain.RainAnimatorProgram;
import com.miui.miwallpaper.opengl.ripple.RippleAnimGLProgram;
import com.miui.miwallpaper.opengl.ripple.RippleAnimatorProgram;
import com.miui.miwallpaper.opengl.wave.WaveAnimGLProgram;
import com.miui.miwallpaper.opengl.wave.WaveAnimatorProgram;
import com.miui.miwallpaper.server.MiuiWallpaperData;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.theme.ThemeWallpaperHelper;
import com.miui.miwallpaper.util.BitmapUtils;
import com.miui.miwallpaper.util.SystemUtil;
import com.miui.miwallpaper.utils.BitmapSampleSignature;
import com.miui.miwallpaper.utils.BroadCastReceiverUtils;
import com.miui.miwallpaper.utils.EffectUtils;
import com.miui.miwallpaper.utils.FileUtils;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.ImageUtils;
import com.miui.miwallpaper.utils.ImageWpCacheManager;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.MiSightUtils;
import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;
import com.miui.miwallpaper.utils.PackageUtils;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.ScenarioRecognitionUtil;
import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.utils.TrackDataUtils;
import com.miui.miwallpaper.utils.WallpaperAuthorityUtil;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.wallpaperservice.service.AnimRateCallback;
import com.miui.miwallpaper.wallpaperservice.service.WallpaperUpdateListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import miui.os.Build;
import miui.os.UserHandle;

import miuix.util.Log;

public class WallpaperServiceController {
    /**
     * Serves both as the log tag and as the name of the worker HandlerThread.
     */
    private static final String TAG = "MiuiWallpaper-WallpaperEventManager";
    /**
     * getMiuiWallpaperBitmap holds this lock while it decodes a wallpaper file, possibly into a
     * reused cached bitmap, so the decode does not overlap any other block that holds this lock.
     */
    public static final Object sGlobalBitMapLock = new Object();
    /**
     * Settings.System key for super-save mode. It is observed only when the process runs as user
     * 0.
     */
    private static final String SUPER_SAVE_POWER_MODE_ENABLE = "power_supersave_mode_open";

    private final Context mContext;

    private final WallpaperManager mWallpaperManager;
    private final KeyguardManager mKeyguardManager;
    /**
     * Posts to mWorker, which the constructor starts. Change dispatch, observer setup, delayed
     * cache clearing and post-unlock work all run in order on this one thread.
     */
    private final Handler mWorkerHandler;
    protected HandlerThread mWorker;

    /**
     * Chosen once in the constructor from IS_ANDROID_V_AT_LEAST, and never replaced afterwards.
     */
    private final KeyguardWallpaperWindowController mKeyguardWallpaperWindowManager;
    private final MiuiWallpaperManagerService mService;

    /**
     * Per-which sample signatures, created lazily by getSignature. Comparing the FLAG_SYSTEM and
     * FLAG_LOCK entries decides whether the two screens show the same image.
     */
    private final SparseArray<BitmapSampleSignature> mBitmapSignatures = new SparseArray<>();
    /**
     * Only the key FLAG_SYSTEM | FLAG_LOCK (1 | 2 = 3) is used. It holds the raw signature
     * comparison from checkIsSameImage and is set to false whenever either side stops being an
     * image type. A missing key reads as false.
     */
    private final SparseBooleanArray mSameImageWpArr = new SparseBooleanArray(1);
    /**
     * Holds the value of mSameImageWpArr as it was before the latest checkIsSameImage.
     * getLastSameImageWallpaper reads it.
     */
    private final SparseBooleanArray mLastSameImageWpArr = new SparseBooleanArray(1);
    /**
     * Dark-colour result per which, filled in updateImgWpCache. It is concurrent because the
     * worker writes it while other threads read it through getIsDarkWallpaperColor.
     */
    private final Map<Integer, Boolean> mWallpaperColorIsDarkMap = new ConcurrentHashMap<>();
    /**
     * Keyed by which, so each screen has at most one listener. Adding a second listener for the
     * same which replaces the first.
     */
    private final Map<Integer, WallpaperUpdateListener> mListeners = new ConcurrentHashMap<>();

    /**
     * Actions waiting for a listener of a given which. A later action for the same which replaces
     * the earlier one, and each action runs once, then is dropped.
     */
    private final Map<Integer, Consumer<WallpaperUpdateListener>> mListenersCallback = new HashMap<>();
    private final Handler mMainHandler;
    private FoldManager mFoldManager;
    /**
     * Timestamped dispatch messages for dump. recordMsg keeps at most twenty of them.
     */
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    private final SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Created once by getClearLockCacheRunnable, so removeCallbacks can find the same instance
     * that was posted earlier.
     */
    private Runnable mClearLockCacheRunnable;

    /**
     * Server type strings per screen, compared against literals such as "sensor", "maml",
     * "gallery", "live_picker" and "super_wallpaper". They are read from the service at
     * construction, then replaced by updateType and dispatchWallpaperChange.
     */
    private String mHomeServerType;
    private String mLockServerType;

    private boolean mIsSuperSaveModeOn;
    private boolean mIsAODModeOn;
    private boolean mIsSuperWallpaperAODModeOn;
    /**
     * Volatile so that a value set by one thread is seen by reads in tasks posted to the main and
     * worker threads.
     */
    private volatile boolean mIsScreenOn;
    /**
     * noKeyguard reads this only when isAndroidVAtLeast holds; before that it asks the keyguard
     * window controller instead. The value comes from setKeyguardConnect.
     */
    private boolean mIsKeyguardConnected;

    /**
     * Force-reload flags set by setDesktopForceReload and setKeyguardForceReload. getDesktopBitmap
     * and getKeyguardBitmap clear them after reloading.
     */
    private volatile boolean mDesktopNeedUpdateCache;
    private volatile boolean mKeyguardNeedUpdateCache;
    /**
     * Lock state as the listeners see it. In updateKeyguardWallpaperStateAnim it changes inside
     * the main-thread task after the show or hide calls, while mIsKeyguardLocked changes at once
     * on the calling thread.
     */
    private volatile boolean mStreamingIsKeyguardLocked;
    /**
     * Result of the latest checkIsSameVideoWpFile run. isSameVideoWpFile and the keyguard create
     * checks read it without running a new check.
     */
    private volatile boolean mIsSameVideoWpFile;
    private volatile boolean mIsKeyguardLocked;
    /**
     * Thumbnail signatures for the two video wallpapers. checkKeyFrameSame creates each once and
     * then refills it on every check.
     */
    private BitmapSampleSignature mDesktopVideoThumbnailSign;
    private BitmapSampleSignature mKeyguardVideoThumbnailSign;
    /**
     * Set only when the lock screen is dismissed with a non-null callback.
     * onRemoteAnimationFinished calls it and then clears it.
     */
    private volatile IRemoteAnimationFinishedCallback mRemoteAnimationFinishedCallback;


    private ScenarioRecognitionUtil mScenarioRecognitionUtil;
    /**
     * Wall-clock time in milliseconds of the latest unlock request, taken from
     * updateKeyguardWallpaperStateAnim or showWallpaperUnlockAnim.
     */
    private volatile long mCallUnlockAnimTime;
    /**
     * Last stored all-use-effect value. dispatchWallpaperChange compares the fresh value against
     * it to tell whether listeners must hear onAllUseEffectStatusChanged.
     */
    private boolean mIsAllUseEffect;
    /**
     * Latest signature comparison. checkIsSameImage reads the old value before overwriting it, and
     * asks for a redraw only when the pair has just become equal.
     */
    private boolean mIsImageWpSameBySignUpdate;
    /**
     * Home animation rate from settings, refreshed by mAnimRateObserver. isEleganceAnim also
     * counts -1 as elegant.
     */
    private int mAnimationRate;
    private AnimRateCallback mAnimRateCallback;

    /**
     * The last lock-screen video surfaces are kept here, so a listener added later and all
     * listeners after each dispatch receive the current pair.
     */
    private Surface mNormalSurface = null;
    private Surface mAlphaSurface = null;
    /**
     * A copy-on-write list, because setScreenOn iterates it on the main thread while other threads
     * may register. It is emptied on every screen-on, so a registration lasts only until the next
     * screen-on.
     */
    private final List<Consumer<Boolean>> mScreenStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Last swipe ratio from updateKeyguardWallpaperRatio. syncKeyguardWallpaperRatio replays it
     * with zero duration, and resetKeyguardWallpaperRatio sets it back to 0.
     */
    private float mSwipeRatio = 0f;

    /**
     * Callback registered with the service for both screens. Only onWallpaperChanged does work: it
     * posts to the worker, so dispatchWallpaperChange stays off the binder thread and successive
     * changes are handled one at a time in arrival order.
     */
    private final IMiuiWallpaperManagerCallback mIMiuiWallpaperManagerCallback = new IMiuiWallpaperManagerCallback.Stub() {
        @Override
        public void onWallpaperChanged(WallpaperColors colors, String serverType, int which) throws RemoteException {
            WallpaperServiceController.this.mWorkerHandler.post(() -> dispatchWallpaperChange(colors, serverType, which));
        }

        @Override
        public void onDrawFrameEnd() throws RemoteException {
        }

        @Override
        public void onPartColorComputeComplete(Map colorScheme, Map partIsDeep, int which) throws RemoteException {
        }

        @Override
        public void onWallpaperFirstFrameRendered(int which) throws RemoteException {
        }
    };

    /**
     * These observers are built with no handler, so onChange runs on whatever thread delivers the
     * change, not on the worker. The constructor's worker task also calls each one directly once
     * to load the starting value.
     */
    private final ContentObserver mSuperSaveModeContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mIsSuperSaveModeOn = SystemSettingUtils.isSuperSavePowerModeOn();
            // Listeners hear the mode on every onChange, including the first call from the
            // constructor, even when the value did not change.
            onSuperSavePowerModeChange(mIsSuperSaveModeOn);
        }
    };

    private final ContentObserver mAODModeContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mIsAODModeOn = SystemSettingUtils.isAodModeOn();
        }
    };

    private final ContentObserver mSuperWallpaperAODContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mIsSuperWallpaperAODModeOn = SystemSettingUtils.isSuperWallpaperAODModeOn();
        }
    };

    /**
     * The new rate reaches the home side only if setAnimRateCallback has been called. Before that,
     * only the field changes.
     */
    private final ContentObserver mAnimRateObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mAnimationRate = SystemSettingUtils.getAnimationRateValue();
            if (mAnimRateCallback != null) {
                mAnimRateCallback.onHomeAnimRateChange(mAnimationRate);
            }
        }
    };

    /**
     * Runs once, from Holder, on whichever thread first calls getInstance. It does disk work on
     * that thread: for each screen whose type is an image, the bitmap is decoded, cached and
     * signed before the constructor returns. Service and observer registration is posted to the
     * worker instead.
     */
    private WallpaperServiceController() {
        mWorker = new HandlerThread(TAG);
        // The thread must be started before getLooper, because HandlerThread.getLooper returns
        // null for a thread that is not alive.
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
        mContext = MiWallpaperApplication.getInstance();

        mWallpaperManager = mContext.getSystemService(WallpaperManager.class);
        mKeyguardManager = mContext.getSystemService(KeyguardManager.class);

        final PowerManager powerManager = mContext.getSystemService(PowerManager.class);
        // The initial lock and screen flags come from the system here. After that, only calls into
        // this controller change them.
        setKeyguardLocked(mKeyguardManager.isKeyguardLocked());
        setScreenOn(powerManager.isInteractive());

        mScenarioRecognitionUtil = ScenarioRecognitionUtil.getInstance();
        mService = MiuiWallpaperManagerService.getInstance();

        // 判断通过Android V接口获取KeyguardWallpaper, 还是创建KeyguardWallpaperWindow.
        mKeyguardWallpaperWindowManager = SystemBuildUtil.IS_ANDROID_V_AT_LEAST ?
                new MiuiVKeyguardWallpaperWindowController() :
                new MiuiKeyguardWallpaperWindowController(mContext);
        // The types must be read before the preloads below, because isImageDesDesktop and
        // isImageKeyguard test these fields.
        mHomeServerType = mService.getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM);
        mLockServerType = mService.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK);
        if (isImageDesDesktop()) {
            // Passing true fills the cache and the signature. Each signature update also
            // recomputes the same-image flag and the content-type setting, so after both preloads
            // the flag compares two real signatures.
            getMiuiWallpaperBitmap(WallpaperManager.FLAG_SYSTEM, true);
        }
        if (isImageKeyguard()) {
            getMiuiWallpaperBitmap(WallpaperManager.FLAG_LOCK, true);
        }
        // Seeds mIsSameVideoWpFile before any listener asks needShowVideoKeyguardWhenCreate.
        checkIsSameVideoWpFile();

        mIsAllUseEffect = isAllUseEffect();
        mStreamingIsKeyguardLocked = mKeyguardManager.isKeyguardLocked();
        // Only fold devices get a FoldManager. Everywhere else mFoldManager stays null and
        // checkAngelListener returns at once.
        if (SystemSettingUtils.IS_FOLD_DEVICE) {
            mFoldManager = new FoldManager(mContext);
            checkAngelListener();
        }

        // This task runs later on the worker. It registers for change callbacks, publishes the
        // content type, pushes the lock type to the keyguard window, and hooks each setting
        // observer, calling it once to load the current value.
        mWorkerHandler.post(() -> {
            mService.registerWallpaperChangeListener(mIMiuiWallpaperManagerCallback, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, mContext.getPackageName());
            checkMiuiContentType();
            updateKeyguardWallpaper();
            ContentResolver contentResolver = mContext.getContentResolver();
            // The super-save observer is registered only for user 0, and onDestroy unregisters it
            // under the same test. For other users mIsSuperSaveModeOn stays false.
            if (UserHandle.myUserId() == 0) {
                contentResolver.registerContentObserver(Settings.System.getUriFor(SUPER_SAVE_POWER_MODE_ENABLE), false, mSuperSaveModeContentObserver);
                mSuperSaveModeContentObserver.onChange(false);
            }
            contentResolver.registerContentObserver(Settings.Secure.getUriFor("doze_always_on"), false, mAODModeContentObserver);
            mAODModeContentObserver.onChange(false);
            contentResolver.registerContentObserver(Settings.Secure.getUriFor("aod_using_super_wallpaper"), false, mSuperWallpaperAODContentObserver);
            mSuperWallpaperAODContentObserver.onChange(false);
            contentResolver.registerContentObserver(Settings.System.getUriFor("miui_home_animation_rate"), false, mAnimRateObserver);
            mAnimRateObserver.onChange(false);
            // Recomputes the content-type setting each time the user-unlocked broadcast arrives.
            BroadCastReceiverUtils.registerUserUnlockedReceiver(mContext, context -> checkMiuiContentType());
        });
    }

    /**
     * Keeps the fold angle sensor listener registered while either screen uses the "sensor" type,
     * and unregistered otherwise. It returns at once when no FoldManager exists.
     */
    private void checkAngelListener() {
        if (mFoldManager == null) {
            return;
        }
        if (isSensorKeyguard() || isSensorDesktop()) {
            mFoldManager.registerAngelSensorListener();
        } else {
            mFoldManager.unRegisterAngelSensorListener();
        }
    }

    /**
     * Stores the lock type and also writes it to the setting that isLivePickerKeyguard reads back,
     * so a "live_picker" lock is seen through either source.
     */
    private void setLockServerTypeSystem(String serverType) {
        mLockServerType = serverType;
        SystemSettingUtils.setFlagLockWallpaperType(serverType);
    }

    /**
     * A which other than FLAG_LOCK or FLAG_SYSTEM is ignored. Only the lock type is also written
     * to settings.
     */
    public void updateType(int which, String serverType) {
        if (which == WallpaperManager.FLAG_LOCK) {
            setLockServerTypeSystem(serverType);
        } else if (which == WallpaperManager.FLAG_SYSTEM) {
            mHomeServerType = serverType;
        }
    }

    public FoldManager getFoldManager() {
        return mFoldManager;
    }

    public static WallpaperServiceController getInstance() {
        return Holder.INSTANCE;
    }

    public void resetKeyguardWallpaperRatio() {
        LogXKt.i(TAG, "last mSwipeRatio = " + mSwipeRatio + ", reset mSwipeRatio to 0");
        mSwipeRatio = 0;
    }

    /**
     * FLAG_SYSTEM marks only the home screen as live picker, while MI_WALLPAPER_WHICH_ALL marks
     * both. Whenever which carries the FLAG_LOCK bit, the lock effect settings are reset and
     * mIsAllUseEffect is re-read. In every case the same-image and same-video results are
     * recomputed before the keyguard window is updated.
     */
    @Deprecated(since = "Android V")
    public void onLivePickerSetWallpaper(int which) {
        if (WallpaperManager.FLAG_SYSTEM == which) {
            mHomeServerType = "live_picker";
        } else if (MiuiWallpaperManager.MI_WALLPAPER_WHICH_ALL == which) {
            mHomeServerType = "live_picker";
            setLockServerTypeSystem("live_picker");
        }
        if ((WallpaperManager.FLAG_LOCK & which) != 0) {
            clearLockEffectInfo();
            mIsAllUseEffect = EffectUtils.isAllUseEffect();
        }

        checkIsSameImage(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK);
        checkIsSameVideoWpFile();

        mKeyguardWallpaperWindowManager.update();
        TrackDataUtils.getInstance().tripartiteTrackEvent(which);
    }

    /**
     * Maps a screen to its partner on the same display: 1 (FLAG_SYSTEM) and 2 (FLAG_LOCK) map to
     * each other, as do 4 and 8. A combined value such as 3 throws IllegalArgumentException, so
     * callers must pass a single flag.
     */
    public static int getAnotherWhichOnSameDisplay(int which) {
        return switch (which) {
            case WallpaperManager.FLAG_SYSTEM -> WallpaperManager.FLAG_LOCK;
            case WallpaperManager.FLAG_LOCK -> WallpaperManager.FLAG_SYSTEM;
            case 4 -> 8;
            case 8 -> 4;
            default -> throw new IllegalArgumentException("illegal which " + which);
        };
    }

    /**
     * Clears the lock effect type to 0 and turns off matting and doodle text for the lock screen.
     * onLivePickerSetWallpaper calls it so a third-party lock picture does not keep the earlier
     * effect.
     */
    public void clearLockEffectInfo() {
        Log.getFullLogger(mContext).info(TAG, "clearLockEffectInfo: reset which 2 effect NONE");
        SystemSettingUtils.setWallpaperEffectType(WallpaperManager.FLAG_LOCK, 0);
        SystemSettingUtils.setIsSupportWallpaperMatting(WallpaperManager.FLAG_LOCK, false); // reset the isSupportWallpaperMatting if has been set true
        SystemSettingUtils.setDoodleTextEnable(WallpaperManager.FLAG_LOCK, false);
    }

    /**
     * Undoes the registrations made in the constructor, using the same user-0 test for the
     * super-save observer.
     */
    public void onDestroy() {
        mKeyguardWallpaperWindowManager.onDestroy();
        mService.unRegisterWallpaperChangeListener(mIMiuiWallpaperManagerCallback);
        ContentResolver contentResolver = mContext.getContentResolver();
        if (UserHandle.myUserId() == 0) {
            contentResolver.unregisterContentObserver(mSuperSaveModeContentObserver);
        }
        contentResolver.unregisterContentObserver(mAODModeContentObserver);
        contentResolver.unregisterContentObserver(mSuperWallpaperAODContentObserver);
        contentResolver.unregisterContentObserver(mAnimRateObserver);
    }

    /**
     * A non-null listener replaces any earlier one for the same which. Queued actions are then
     * replayed, and every listener, not only the new one, receives the stored video surfaces.
     */
    public void addWallpaperUpdateListener(int which, WallpaperUpdateListener listener) {
        if (listener != null) mListeners.put(which, listener);
        // The explicit iterator lets each replayed entry be removed during the walk. Entries whose
        // which still has no listener stay queued.
        for (Iterator<Map.Entry<Integer, Consumer<WallpaperUpdateListener>>> iterator = mListenersCallback.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Consumer<WallpaperUpdateListener>> next = iterator.next();
            if (mListeners.get(next.getKey()) != null) {
                next.getValue().accept(mListeners.get(next.getKey()));
                iterator.remove();
            }
        }
        for (WallpaperUpdateListener wpListener : mListeners.values()) {
            wpListener.setLockscreenVideoSurface(mNormalSurface, mAlphaSurface);
        }
    }

    /**
     * Removes the entry whose value equals listener. The key does not have to be known, and other
     * screens' listeners stay in place.
     */
    public void removeWallpaperUpdateListener(WallpaperUpdateListener listener) {
        if (listener != null) mListeners.values().remove(listener);
    }

    public boolean isImageKeyguard() {
        return WallpaperTypeUtils.isImageType(mLockServerType);
    }

    public boolean isImageDesDesktop() {
        return WallpaperTypeUtils.isImageType(mHomeServerType);
    }

    /**
     * Returns true at once while EffectUtils.isCanBeSeeStreaming holds. Otherwise both screens
     * must be images with equal signatures, and canBeSameLayerExceptSerialEffect must also accept
     * them.
     */
    public boolean isSameImageWallpaper() {
        if (EffectUtils.isCanBeSeeStreaming()) {
            return true;
        }
        return getIsSameImageContentWallpaper() && canBeSameLayerExceptSerialEffect();
    }

    /**
     * Raw signature result. It ignores effects, blur and the packages that set the images.
     */
    public boolean isSameImageWallpaperButEffect() {
        return mSameImageWpArr.get(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
    }

    public boolean isSameSensorWallpaper() {
        return isSensorDesktop() && isSensorKeyguard() && EffectUtils.isSameEffectAndBlur();
    }

    public boolean isSameVideoWpFile() {
        return mIsSameVideoWpFile;
    }

    /**
     * Combines the stored file result with the service's effect comparison. It does not re-run
     * checkIsSameVideoWpFile.
     */
    public boolean isSameVideoWallpaper() {
        boolean sameEffect = mService.isSameEffect();
        Log.getFullLogger(mContext).info(TAG, "isSameVideoWallpaper = " + mIsSameVideoWpFile + ", sameEffect = " + sameEffect);
        return mIsSameVideoWpFile && sameEffect;
    }

    /**
     * If a listener for FLAG_SYSTEM exists, the action runs at once. Otherwise it is queued, runs
     * when a listener for FLAG_SYSTEM is next added through addWallpaperUpdateListener, then it is
     * dropped. A second call before that replaces the first. The reflective call runs on a new
     * thread, and any failure is only printed.
     */
    public void setDesktopWallpaperShowWhenLocked(boolean show) {
        //兼容处理
        mListenersCallback.put(WallpaperManager.FLAG_SYSTEM, listener -> new Thread(() -> {
            try {
                ReflectUtil.callObjectMethod(
                        ReflectUtil.callStaticObjectMethod(
                                Class.forName("android.view.WindowManagerGlobal"), "getInstance", new Class[0]),
                        "setWallpaperShowWhenLocked",
                        new Class[]{Class.forName("android.view.IWindow"), boolean.class},
                        listener.getIWindow(), show);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start());
        WallpaperUpdateListener desktopListener = mListeners.get(WallpaperManager.FLAG_SYSTEM);
        if (desktopListener != null) {
            mListenersCallback.remove(WallpaperManager.FLAG_SYSTEM).accept(desktopListener);
        }
    }

    public boolean isSensorDesktop() {
        return "sensor".equals(mHomeServerType);
    }

    public boolean isSensorKeyguard() {
        return "sensor".equals(mLockServerType);
    }

    public boolean isSuperWallpaper() {
        return "super_wallpaper".equals(mHomeServerType) && "super_wallpaper".equals(mLockServerType);
    }

    public boolean isMamlDesktop() {
        return "maml".equals(mHomeServerType);
    }

    public boolean isMamlKeyguard() {
        return "maml".equals(mLockServerType);
    }

    public boolean isGalleryWallpaper() {
        return mService.isCarouselGalleryWallpaper(WallpaperManager.FLAG_SYSTEM) && mService.isCarouselGalleryWallpaper(WallpaperManager.FLAG_LOCK);
    }

    public boolean isLivePickerDesktop() {
        return "live_picker".equals(mHomeServerType);
    }

    /**
     * 锁屏类型或锁屏标记类型为 live_picker
     */
    public boolean isLivePickerKeyguard() {
        return "live_picker".equals(mLockServerType) || "live_picker".equals(SystemSettingUtils.getFlagLockWallpaperType());
    }

    /**
     * Needs the keyguard locked and, when AOD uses the super wallpaper, the screen on. Beyond
     * that, any one of these suffices: the images differ and the lock is not live picker;
     * streaming is not visible and the layers cannot merge; or the lock image came from a package
     * isMiuiApp rejects. Example: locked, same image, mergeable, set by an accepted package, AOD
     * off gives false.
     */
    public boolean needShowImageKeyguardWhenCreate() {
        final boolean isSameImgWp = mSameImageWpArr.get(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        Log.getFullLogger(mContext).info(TAG, "needShowImageKeyguardWhenCreate, mIsKeyguardLocked = " + mIsKeyguardLocked
                + ", isSameImgWp = " + isSameImgWp + ", mIsAODModeOn = " + mIsAODModeOn + ", mIsSuperWallpaperAODModeOn = " + mIsSuperWallpaperAODModeOn
                + ", isLivePickerKeyguard=" + isLivePickerKeyguard() + ", isScreenOn = " + mIsScreenOn + " ,isChangedImageByMiui " + isChangedImageByMiui(WallpaperManager.FLAG_LOCK));
        return isKeyguardLocked() && ((!isSameImgWp && !isLivePickerKeyguard()) ||
                (!EffectUtils.isCanBeSeeStreaming() && !canBeSameLayerExceptSerialEffect()) || !isChangedImageByMiui(WallpaperManager.FLAG_LOCK))
                && (!isAodUsingSuperWallpaper() || isScreenOn());
    }

    /**
     * When both screens play the same video file, the lock needs its own wallpaper only if the
     * effects differ. A live-picker lock or AOD using the super wallpaper rules it out in every
     * case.
     */
    public boolean needShowVideoKeyguardWhenCreate() {
        Log.getFullLogger(mContext).info(TAG, "needShowVideoKeyguardWhenCreate, "
                + "mIsKeyguardLocked = " + mIsKeyguardLocked
                + ", mIsSameVideoWallpaper = " + mIsSameVideoWpFile
                + ", isLivePickerKeyguard = " + isLivePickerKeyguard()
                + ", sameEffect = " + mService.isSameEffect());
        return isKeyguardLocked()
                && (mIsSameVideoWpFile ? !mService.isSameEffect() && !isLivePickerKeyguard() : !isLivePickerKeyguard())
                && !isAodUsingSuperWallpaper();
    }

    /**
     * The lock needs its own sensor wallpaper unless both screens are sensor type with the same
     * effect and blur, the lock is live picker, or AOD uses the super wallpaper.
     */
    public boolean needShowSensorKeyguardWhenCreate() {
        return isKeyguardLocked() && !isSameSensorWallpaper() && !isLivePickerKeyguard() && !isAodUsingSuperWallpaper();
    }

    /**
     * When IS_ANDROID_V_AT_LEAST holds, the alpha update is skipped only if the layers can merge
     * and the lock image came from a package accepted by isMiuiApp. On earlier platforms the merge
     * check alone decides.
     */
    public boolean needImageKeyguardUpdateAlpha() {
        return SystemBuildUtil.IS_ANDROID_V_AT_LEAST ? !(canBeSameLayerExceptSerialEffect() && isChangedImageByMiui(WallpaperManager.FLAG_LOCK)) : !canBeSameLayerExceptSerialEffect();
    }

    /**
     * Example: which FLAG_SYSTEM whose effect id maps to type 10 gives true, unless both screens
     * play the same video with the same effect.
     */
    public boolean needRemoveHomeWallpaperVideoDepthEffect(int which) {
        return WallpaperManager.FLAG_SYSTEM == which && getEffectType(WallpaperManager.FLAG_SYSTEM) == 10
                && !isSameVideoWallpaper();
    }


    /**
     * 壁纸是否由 MIUI 应用修改
     */
    public boolean isChangedImageByMiui(int which) {
        // Reads the package recorded as the last one to change which, and accepts it only if
        // PackageUtils.isMiuiApp does.
        String pkg = SystemSettingUtils.getWallpaperChangePackage(which);
        return PackageUtils.isMiuiApp(pkg);
    }

    /**
     * Needs a device that is not low end and no fullscreen AOD. With linkage AOD on, the effect
     * type of which must also be neither 0 nor 2. For example, linkage AOD with type 2 gives
     * false, and with type 5 gives true.
     */
    public boolean shouldDoBlackoutAnim(int which) {
        return !SystemSettingUtils.isLowEndDevice() && (!SystemSettingUtils.isLinkAgeAOD() || (SystemSettingUtils.isLinkAgeAOD() && !isNoneOrDepth(SystemSettingUtils.getWallpaperEffectType(which))))
                && !FullscreenAodUtil.isFullscreenAodOn();
    }

    public boolean shouldDoGlassAnim() {
        return SystemSettingUtils.isDeviceSupportGlassAnim();
    }

    public boolean isKeyguardLocked() {
        return mIsKeyguardLocked;
    }

    /**
     * Only the flag and a log line change here. Listeners learn of the new state through the show
     * and hide fan-out methods.
     */
    public void setKeyguardLocked(boolean isKeyguardLocked) {
        mIsKeyguardLocked = isKeyguardLocked;
        Log.getFullLogger(mContext).info(TAG, "setKeyguardLocked = " + isKeyguardLocked);
    }

    public boolean isScreenOn() {
        return mIsScreenOn;
    }

    /**
     * Listeners are told only when at least one is registered and the value really changes, and
     * the call is posted to the main thread. A screen-on also posts a clear of the list after that
     * notification is posted, so each registration lasts one screen-on.
     */
    public void setScreenOn(boolean isScreenOn) {
        if (!mScreenStatusListeners.isEmpty() && mIsScreenOn != isScreenOn) {
            this.mIsScreenOn = isScreenOn;
            ThreadUtils.postOnMainThread(() -> {
                for (Consumer<Boolean> listener : mScreenStatusListeners) {
                    listener.accept(isScreenOn);
                }
            });
        } else {
            this.mIsScreenOn = isScreenOn;
        }
        if (isScreenOn) {
            ThreadUtils.postOnMainThread(mScreenStatusListeners::clear);
        }
        Log.getFullLogger(mContext).info(TAG, "setScreenOn = " + this.mIsScreenOn);
    }

    /**
     * Duplicate registrations are ignored, so a listener is called at most once per change.
     */
    public void registerScreenStatusListener(Consumer<Boolean> listener) {
        if (!mScreenStatusListeners.contains(listener)) {
            mScreenStatusListeners.add(listener);
        }
    }

    public void unregisterScreenStatusListener(Consumer<Boolean> listener) {
        mScreenStatusListeners.remove(listener);
    }

    /**
     * Calls the stored callback at most once. If the call throws, the error is logged and the
     * field is not cleared, so a later call tries again.
     */
    public void onRemoteAnimationFinished() {
        try {
            if (mRemoteAnimationFinishedCallback != null) {
                mRemoteAnimationFinishedCallback.onAnimationFinished();
                setRemoteAnimationFinishedCallback(null);
                Log.getFullLogger(mContext).info(TAG, "onRemoteAnimationFinished: success");
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "onRemoteAnimationFinished failed" + e);
        }
    }

    private void setRemoteAnimationFinishedCallback(IRemoteAnimationFinishedCallback callback) {
        mRemoteAnimationFinishedCallback = callback;
    }

    public void setAnimRateCallback(AnimRateCallback callback) {
        this.mAnimRateCallback = callback;
    }

    /**
     * Compares against the fast-rate constant from SystemSettingUtils. isEleganceAnim also counts
     * -1, so a rate of -1 is elegant but never fast.
     */
    public boolean isFastAnim() {
        return mAnimationRate == SystemSettingUtils.HOME_ANIM_RATE_FAST;
    }

    public boolean isEleganceAnim() {
        return mAnimationRate == SystemSettingUtils.HOME_ANIM_RATE_ELEGANT || mAnimationRate == -1;
    }

    public int homeAnimRateValue() {
        return mAnimationRate;
    }

    /**
     * Reloads from disk when nothing is cached, the cached bitmap was recycled, or a force reload
     * was requested. The force flag is cleared only after that reload.
     */
    public Bitmap getDesktopBitmap() {
        Bitmap bitmap = ImageWpCacheManager.getInstance().obtain(WallpaperManager.FLAG_SYSTEM, false);
        if (bitmap == null || mDesktopNeedUpdateCache || bitmap.isRecycled()) {
            LogXKt.i(TAG, "getDesktopBitmap: update cache and sign, " + bitmap);
            bitmap = getMiuiWallpaperBitmap(WallpaperManager.FLAG_SYSTEM, true);
            mDesktopNeedUpdateCache = false;
        }
        return bitmap;
    }

    public Bitmap getKeyguardBitmap() {
        Bitmap bitmap = ImageWpCacheManager.getInstance().obtain(WallpaperManager.FLAG_LOCK, false);
        if (bitmap == null || mKeyguardNeedUpdateCache || bitmap.isRecycled()) {
            LogXKt.i(TAG, "getKeyguardBitmap: update cache and sign, " + bitmap);
            bitmap = getMiuiWallpaperBitmap(WallpaperManager.FLAG_LOCK, true);
            mKeyguardNeedUpdateCache = false;
        }
        return bitmap;
    }

    /**
     * Pushes the cached lock type, not a fresh service value, to the keyguard window controller.
     */
    private void updateKeyguardWallpaper() {
        Log.getFullLogger(mContext).info(TAG, "getKeyguardWallpaperType = " + mLockServerType);
        mKeyguardWallpaperWindowManager.updateWallpaperType(mLockServerType);
    }

    /**
     * Reads the wallpaper straight through getWpBitmapWithDefault with no path and no reusable
     * bitmap. It leaves the cache, the signatures and the dark map untouched.
     */
    public Bitmap getMiuiWallpaperBitmap(int which) {
        return getWpBitmapWithDefault(which, null, null);
    }

    public Bitmap getMiuiWallpaperBitmap(int which, boolean updateBitmapAndSign) {
        return getMiuiWallpaperBitmap(which, updateBitmapAndSign, null);
    }

    /**
     * 拿壁纸的Bitmap，磁盘IO操作，统一走缓存
     */
    public synchronized Bitmap getMiuiWallpaperBitmap(int which, boolean updateBitmapAndSign, String wpPath) {
        // The bitmap cached for which is handed down so the decoder may reuse it. The decode runs
        // under sGlobalBitMapLock while this method also holds the controller's monitor, which
        // serializes it with updateImgWpCache.
        Bitmap bitmap = ImageWpCacheManager.getInstance().obtain(which);
        final Bitmap wpBitmap;
        synchronized (sGlobalBitMapLock) {
            wpBitmap = getWpBitmapWithDefault(which, wpPath, bitmap);
        }
        BitmapUtils.checkColorSpace(wpBitmap, TAG);

        LogXKt.i(TAG, "getMiuiWallpaperBitmap: " + which + ", preview=" + wpBitmap + ", update=" + updateBitmapAndSign + ", dark=" + getWallpaperIsDark(which) + ", path=" + wpPath);

        // With update set and a decoded bitmap, updateImgWpCache stores it and refreshes the
        // signature. reduce then receives the new bitmap if it replaced the cache entry, and
        // otherwise the bitmap that was cached before.
        boolean replace = false;
        if (updateBitmapAndSign && wpBitmap != null) {
            replace = updateImgWpCache(which, wpBitmap);
        }
        ImageWpCacheManager.getInstance().reduce(which, replace ? wpBitmap : bitmap);
        return wpBitmap;
    }

    /**
     * A null bitmap returns false and changes nothing. The cache is replaced only when the bitmap
     * is a different object from the cached one, but the dark flag and signature are refreshed in
     * every other case.
     */
    public synchronized boolean updateImgWpCache(int which, Bitmap bitmap) {
        if (bitmap == null) return false;
        BitmapUtils.checkColorSpace(bitmap, TAG);

        boolean replace = false;
        if (ImageWpCacheManager.getInstance().obtain(which) != bitmap) {
            ImageWpCacheManager.getInstance().update(which, bitmap);
            replace = true;
        }
        mWallpaperColorIsDarkMap.put(which, getWallpaperIsDark(which));
        // updateImageWpSign recomputes the same-image flag and the content-type setting, so this
        // call can notify listeners and hide the keyguard wallpaper.
        updateImageWpSign(ImageUtils.getBitmapToSign(bitmap), which);
        return replace;
    }

    /**
     * A which that has never passed through updateImgWpCache reads as not dark.
     */
    public boolean getIsDarkWallpaperColor(int which) {
        Boolean aBoolean = mWallpaperColorIsDarkMap.get(which);
        return aBoolean != null ? aBoolean : false;
    }

    /**
     * Dark means the colours lack HINT_SUPPORTS_DARK_TEXT and the service also reports dark
     * support. For example, hints of 0 with dark support give true, and any hints including the
     * dark-text bit give false. Missing colours give false.
     */
    private Boolean getWallpaperIsDark(int which) {
        WallpaperColors miuiWallpaperColors = mService.getMiuiWallpaperColors(which);
        if (null == miuiWallpaperColors) return false;
        boolean wallpaperIsDarkColor = ((miuiWallpaperColors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != WallpaperColors.HINT_SUPPORTS_DARK_TEXT)
                && mService.getMiuiWallpaperSupportDark(which);
        return wallpaperIsDarkColor;
    }

    /**
     * These fan-out methods call every listener on the calling thread. Callers such as
     * updateKeyguardWallpaperStateAnim post them to the main handler first, while checkIsSameImage
     * calls hideKeyguardWallpaper on its own thread.
     */
    public void showKeyguardWallpaper() {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.showKeyguardWallpaper();
        }
    }

    public void hideKeyguardWallpaper() {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.hideKeyguardWallpaper();
        }
    }

    public void onScreenTurningOn() {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.onScreenTurningOn();
        }
    }

    public void onScreenTurningOff() {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.onScreenTurningOff();
        }
    }

    public void showDesktopWallpaperUnlockAnim() {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.showWallpaperUnlockAnim();
        }
    }

    /**
     * Used by updateKeyguardWallpaperRatio, which posts it to the main thread and first stores the
     * ratio for later replay.
     */
    public void updateWallpaperRatio(float ratio, long duration) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.updateWallpaperRatio(ratio, duration);
        }
    }

    public void hideKeyguardWallpaper(boolean blackout, int animMode) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.hideKeyguardWallpaper(blackout, animMode);
        }
    }

    public void showKeyguardWallpaper(boolean blackout, int animMode) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.showKeyguardWallpaper(blackout, animMode);
        }
    }

    public int getEffectId(int which) {
        return mService.getEffectId(which);
    }

    /**
     * The effect id from the service is converted to a type, which getAnimatorProgramByEffectId
     * and the keyguard checks use.
     */
    public int getEffectType(int which) {
        return EffectUtils.getEffectTypeByEffectId(getEffectId(which));
    }

    public int getShaderId(int which) {
        return mService.getShaderId(which);
    }

    public String getMiuiWallpaperType(int which) {
        return mService.getMiuiWallpaperType(which);
    }

    /**
     * The type comes from getTypeOrDefault, so a screen with no stored type still yields a path.
     * The boolean argument picks the thumbnail image instead of the video itself.
     */
    public String getVideoPath(int which, boolean isThumbnail) {
        String wallpaperType = mService.getTypeOrDefault(which);
        return mService.getMiuiWallpaperPath(wallpaperType, which, false, isThumbnail);
    }

    /**
     * Uses the stored sensor file for which when it exists on disk. Otherwise it falls back to the
     * preset default sensor video path.
     */
    public String getSensorPath(int which) {
        String fixedMiuiWallpaperPath = MiuiWallpaperPathUtils.getSensorWallpaperPath(which, false);
        if (new File(fixedMiuiWallpaperPath).exists()) return fixedMiuiWallpaperPath;
        fixedMiuiWallpaperPath = PresetVideoUtils.getDefaultSensorVideoPath();
        Log.getFullLogger(mContext).info(TAG, "getSensorPath path = " + fixedMiuiWallpaperPath);
        return fixedMiuiWallpaperPath;
    }

    /**
     * Runs on the worker for each change from the service. It records the message, updates the
     * types, refreshes the image or clears its signature, recomputes video sameness, fold sensor
     * and keyguard type, then notifies listeners. The steps run in order because each later check
     * reads the types and signatures set earlier.
     */
    private void dispatchWallpaperChange(WallpaperColors colors, String serverType, int which) {
        String msg = " dispatchWallpaperChange: " + "type = " + serverType + ", which = " + which;
        recordMsg(msg);
        Log.getFullLogger(mContext).info(TAG, msg);
        // 需在更新类型之前比较旧的桌面类型
        checkIsNeedUpdateGalleryUpdateTime(serverType, which);
        updateType(which, serverType);

        // For an image type the bitmap is decoded again only when the signature is empty, for
        // example after an earlier non-image change cleared it. An image replaced by another image
        // therefore keeps its old signature here.
        if (WallpaperTypeUtils.isImageType(serverType)) {
            if (getSignature(which).isSignatureEmpty()) {
                Log.getFullLogger(mContext).info(TAG, "dispatchWallpaperChange: getMiuiWallpaperBitmap: " + which + ", update cache and sign");
                getMiuiWallpaperBitmap(which, true);
            }
        } else {
            // A non-image side cannot match, so its signature is emptied and the pair flag for
            // which and its partner, FLAG_SYSTEM | FLAG_LOCK, is set to false without running
            // checkIsSameImage.
            clearBitmapSign(which);
            final int another = getAnotherWhichOnSameDisplay(which);
            mSameImageWpArr.put(which | another, false);
            mIsImageWpSameBySignUpdate = false;
        }

        // Runs for every change, because a change on either side can make the two video files stop
        // or start matching.
        checkIsSameVideoWpFile();

        if (SystemSettingUtils.IS_FOLD_DEVICE) {
            checkAngelListener();
        }
        // Only a lock change pushes its own type and the gallery info to the keyguard window. A
        // home change re-pushes the cached lock type only while the window is not connected.
        if (which == WallpaperManager.FLAG_LOCK) {
            mKeyguardWallpaperWindowManager.updateWallpaperType(serverType);
            KeyguardWallpaperUtils.updateCurrentWallpaperInfo(mContext, mService.getGalleryJson(WallpaperManager.FLAG_LOCK));
        } else if (which == WallpaperManager.FLAG_SYSTEM) {
            mHomeServerType = serverType;
            if (!mKeyguardWallpaperWindowManager.isConnected()) {
                mKeyguardWallpaperWindowManager.updateWallpaperType(mLockServerType);
            }
        }

        // When all screens now use effects, scroll-with-screen is on, and the change did not come
        // from the theme package, scrolling is turned off.
        boolean newIsAllUseEffectValue = isAllUseEffect();
        if (newIsAllUseEffectValue && SystemSettingUtils.isScrollWithScreen() && !ThemeWallpaperHelper.getThemePackageName().equals(SystemSettingUtils.getWallpaperChangePackage(which))) {
            SystemSettingUtils.setScrollWithScreen(0);
        }

        checkMiuiContentType();

        // mIsAllUseEffect is updated only inside the first branch below, so effectChanged compares
        // against the last value stored there, at construction, or by onLivePickerSetWallpaper.
        boolean effectChanged = newIsAllUseEffectValue != mIsAllUseEffect;
        Log.d(TAG, "dispatchWallpaperChange " + effectChanged + " mIsAllUseEffect: " + mIsAllUseEffect + " EffectUtils.isAllUseEffect(): " + newIsAllUseEffectValue + " size: " + mListeners.size());
        // On high-end phones where isAndroidVAtLeast holds, an effect status change sends
        // onAllUseEffectStatusChanged instead of onWallpaperUpdate. Otherwise only universal types
        // and a lock "maml" get onWallpaperUpdate.
        if (effectChanged && SystemSettingUtils.isHighEndDevice() && !Build.IS_TABLET && SystemBuildUtil.isAndroidVAtLeast()) {
            mIsAllUseEffect = newIsAllUseEffectValue;
            for (WallpaperUpdateListener listener : mListeners.values()) {
                listener.onAllUseEffectStatusChanged(serverType, which);
            }
            if (!mListeners.isEmpty() || "super_wallpaper".equals(serverType)) {
                mIsAllUseEffect = newIsAllUseEffectValue;
            }
        } else if (WallpaperTypeUtils.isUniversalWallpaperEnable(serverType) || checkIsSpecial(which, serverType)) {
            for (WallpaperUpdateListener listener : mListeners.values()) {
                listener.onWallpaperUpdate(serverType, which);
            }
        }

        // Listeners receive the stored video surfaces again after every change, so a listener that
        // was rebuilt by the update still gets them.
        for (WallpaperUpdateListener wpListener : mListeners.values()) {
            wpListener.setLockscreenVideoSurface(mNormalSurface, mAlphaSurface);
        }
    }

    /**
     * Listeners are called on the current thread; nothing is posted here.
     */
    public void dispatchWallpaperRedraw() {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.onRedraw();
        }
    }

    /**
     * 锁屏的 maml 壁纸也需要通知 onWallpaperUpdate
     */
    private boolean checkIsSpecial(int which, String serverType) {
        return which == WallpaperManager.FLAG_LOCK && "maml".equals(serverType);
    }

    /**
     * An empty signature makes the next image dispatch for which decode and sign the bitmap again.
     */
    public void clearBitmapSign(int which) {
        getSignature(which).update(null);
    }

    /**
     * Fires only when the home screen switches from another type to "gallery" and the first value
     * of getLockWpState is false. It then stores the current time as the helper's last request
     * time.
     */
    private void checkIsNeedUpdateGalleryUpdateTime(String serverType, int which) {
        if (!"gallery".equals(mHomeServerType) && "gallery".equals(serverType) && which == WallpaperManager.FLAG_SYSTEM && !WallpaperAuthorityUtil.getLockWpState(mContext).first) {
            Log.getFullLogger(mContext).info(TAG, "checkIsNeedUpdateGalleryUpdateTime, need update last request time");
            KeyguardWallpaperHelper.getInstance().updateLastRequestTime(System.currentTimeMillis());
        }
    }

    /**
     * Adding message 21 makes the size 21, so poll removes the oldest and twenty remain. The check
     * runs after each add, so the queue never holds more than twenty for long.
     */
    private void recordMsg(String msg) {
        queue.add(format.format(new Date()) + msg);
        if (queue.size() > 20) queue.poll();
    }

    /**
     * Called with FLAG_SYSTEM and FLAG_LOCK, so the key is 3. It saves the old flag and old
     * signature result, compares signatures only when both sides are images, publishes the result,
     * and may then hide the keyguard wallpaper.
     */
    private void checkIsSameImage(int which, int another) {
        int i = which | another;
        final boolean last = mSameImageWpArr.get(i);

        mLastSameImageWpArr.put(i, last);

        final boolean originSignResult = mIsImageWpSameBySignUpdate;

        boolean curIsImage = WallpaperTypeUtils.isImageType(getServerType(which));
        boolean nextIsImage = WallpaperTypeUtils.isImageType(getServerType(another));

        boolean result = false;
        // Two images with equal sample signatures count as the same. Any non-image side gives
        // false without comparing.
        if (curIsImage && nextIsImage) {
            result = getSignature(which).equals(getSignature(another));
        }
        mSameImageWpArr.put(i, result);
        mIsImageWpSameBySignUpdate = result;

        LogXKt.i(TAG, "update is same image wallpaper = " + result + ", last = " + last);
        // Listeners hear the new and previous values on every call, including when nothing
        // changed.
        notifySameImageWallpaperChanged(result, last);

        // When the screens can share one image, the effects match, and the lock was set by a
        // package accepted by isMiuiApp, the separate keyguard wallpaper is hidden. Listeners
        // redraw only if the signature result was false before this call.
        if (isSameImageWallpaper() && isWallpaperEffectSame() && isChangedImageByMiui(WallpaperManager.FLAG_LOCK)) {
            hideKeyguardWallpaper();
            if (!originSignResult) {
                for (WallpaperUpdateListener listener : mListeners.values()) {
                    listener.redrawImageWallpaper(true);
                }
            }
        }
    }

    /**
     * When the pair has become the same image, a cache clear is scheduled on the worker after 3000
     * ms. A second match within that window removes the pending clear and restarts the delay, so
     * only one clear runs.
     */
    private void notifySameImageWallpaperChanged(boolean current, boolean last) {
        if (current && isSameImageWallpaper() && isChangedImageByMiui(WallpaperManager.FLAG_LOCK)) {
            if (mClearLockCacheRunnable != null)
                mWorkerHandler.removeCallbacks(mClearLockCacheRunnable);
            mWorkerHandler.postDelayed(getClearLockCacheRunnable(), 3000);
        }
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.onSameImageWallpaperUpdate(current, last);
        }
    }

    /**
     * @return 2层视频类型的一致性判断
     */
    public boolean checkIsSameVideoWpFile() {
        // Both screens must be "video" type, which is read fresh from the service rather than from
        // the cached fields. Equal files then also need equal thumbnail signatures, so two
        // different paths with matching content still differ unless FileUtils.isSameFile accepts
        // them.
        if ("video".equals(mService.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK)) && "video".equals(mService.getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM))) {
            boolean isSameVideoWpFile = FileUtils.isSameFile(getVideoPath(WallpaperManager.FLAG_LOCK, false), getVideoPath(WallpaperManager.FLAG_SYSTEM, false));
            if (isSameVideoWpFile) {
                isSameVideoWpFile = checkKeyFrameSame();
                Log.getFullLogger(mContext).info(TAG, "checkIsSameVideoWpFile: checkKeyFrameSame " + isSameVideoWpFile);
            }
            mIsSameVideoWpFile = isSameVideoWpFile;
            Log.getFullLogger(mContext).info(TAG, "checkIsSameVideoWpFile: update is same video wallpaper " + mIsSameVideoWpFile);
        } else {
            Log.getFullLogger(mContext).info(TAG, "checkIsSameVideoWpFile: type != TYPE_VIDEO, return false");
            mIsSameVideoWpFile = false;
        }
        return mIsSameVideoWpFile;
    }

    /**
     * Tripartite wins over everything: any live wallpaper on home, or on lock when
     * IS_ANDROID_V_AT_LEAST holds, or a super, maml or live-picker type. Otherwise "same" needs
     * one of the special case, the merge check or the doodle case, and anything else is
     * "different".
     */
    private void checkMiuiContentType() {
        // 2: 非 MIUI 内容, 0: 可同层, 1: 不可同层
        int value = mWallpaperManager.getWallpaperInfo() != null || isSuperWallpaper() || isMamlDesktop() || isMamlKeyguard() || isLivePickerDesktop() || isLivePickerKeyguard()
                || (SystemBuildUtil.IS_ANDROID_V_AT_LEAST && mWallpaperManager.getWallpaperInfo(WallpaperManager.FLAG_LOCK) != null) ?
                SystemSettingUtils.MIUI_WALLPAPER_CONTENT_TYPE_TRIPARTITE : (skipAnimationForSpecialCase() || canBeSameLayerExceptSerialEffect() || isDoodleTemplateAsSame(isImageDesDesktop(), isImageKeyguard())) ?
                SystemSettingUtils.MIUI_WALLPAPER_CONTENT_TYPE_SAME : SystemSettingUtils.MIUI_WALLPAPER_CONTENT_TYPE_DIFFERENT;
        SystemSettingUtils.setMiuiSameWallpaperValue(value);
    }

    /**
     * All three cases need the two screens to hold the same image first. Then any one of these
     * suffices: lock type 2 with desktop type 0, a carousel lock with desktop type 0, or a
     * carousel desktop with lock type 0.
     */
    private boolean skipAnimationForSpecialCase() {
        int desktopType = EffectUtils.getEffectTypeByEffectId(mService.getEffectId(WallpaperManager.FLAG_SYSTEM));
        int lockScreenType = EffectUtils.getEffectTypeByEffectId(mService.getEffectId(WallpaperManager.FLAG_LOCK));
        final Pair<Boolean, Boolean> galleryCarouselStatus = getGalleryCarouselStatus();
        return getIsSameImageContentWallpaper()
                && ((lockScreenType == 2 && desktopType == 0)
                || (galleryCarouselStatus.first && desktopType == 0)
                || (galleryCarouselStatus.second && lockScreenType == 0));
    }

    //桌面和锁屏均为 AOD 描绘模板设置的图片壁纸，且特效一致
    private boolean isDoodleTemplateAsSame(boolean isSameImageWpDesktop, boolean isSameImageWpKeyguard) {
        // Both arguments come from the image-type checks in checkMiuiContentType. With the
        // doodle-follow-all setting on, both data records must exist and name the same fixed
        // package string as pending package. Their effect ids must be equal, or be 20000 on lock
        // and 0 on desktop.
        boolean doodleTemplateAsSame;
        if (isSameImageWpDesktop && isSameImageWpKeyguard) {
            //检测是否打开了描绘跟随全局
            if (!SystemSettingUtils.isDoodleAndFollowAll(mContext)) {
                return false;
            }

            MiuiWallpaperData desktopMiuiWallpaperData = mService.getMiuiWallpaperData(WallpaperManager.FLAG_SYSTEM);
            MiuiWallpaperData keyguardMiuiWallpaperData = mService.getMiuiWallpaperData(WallpaperManager.FLAG_LOCK);
            if (desktopMiuiWallpaperData != null && keyguardMiuiWallpaperData != null) {
                if ("com.miui.aod".equals(desktopMiuiWallpaperData.getPendingPackage())
                        && "com.miui.aod".equals(keyguardMiuiWallpaperData.getPendingPackage())
                        && (((20000 == keyguardMiuiWallpaperData.getEffectId() && desktopMiuiWallpaperData.getEffectId() == 0) || keyguardMiuiWallpaperData.getEffectId() == desktopMiuiWallpaperData.getEffectId()))) {
                    doodleTemplateAsSame = true;
                } else {
                    doodleTemplateAsSame = false;
                }
            } else {
                doodleTemplateAsSame = false;
            }
        } else {
            doodleTemplateAsSame = false;
        }
        return doodleTemplateAsSame;
    }

    /**
     * @return 同层、相同图片的壁纸类型
     */
    public boolean getIsSameImageContentWallpaper() {
        // The raw flag counts only while both cached types are still images, so a stale flag from
        // before a type change is ignored.
        if (!isImageKeyguard() || !isImageDesDesktop()) {
            return false;
        }
        return mSameImageWpArr.get(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
    }

    /**
     * @return 无特效情况下的壁纸是否一致
     */
    public boolean isSameWallpaperExceptEffect() {
        // The checks short-circuit in this order. checkIsSameVideoWpFile runs only when the images
        // differ, and it decodes two thumbnails and rewrites mIsSameVideoWpFile each time it runs.
        return getIsSameImageContentWallpaper() ||
                checkIsSameVideoWpFile() ||
                isSameSensorWallpaper() ||
                isSameLinkageVideoWallpaper() ||
                isSameSuperWp();
    }

    /**
     * @return 去除特效后的壁纸是否可以同一层
     */
    public boolean canBeSameLayerExceptSerialEffect() {
        MiuiWallpaperData desktopMiuiWallpaperData = mService.getMiuiWallpaperData(WallpaperManager.FLAG_SYSTEM);
        MiuiWallpaperData keyguardMiuiWallpaperData = mService.getMiuiWallpaperData(WallpaperManager.FLAG_LOCK);
        // When a keyguard is present, a data record whose pending package isMiuiApp rejects blocks
        // merging. With no keyguard the package test is skipped.
        if (!noKeyguard() &&
                ((desktopMiuiWallpaperData != null && !PackageUtils.isMiuiApp(desktopMiuiWallpaperData.getPendingPackage()))
                        || (keyguardMiuiWallpaperData != null && !PackageUtils.isMiuiApp(keyguardMiuiWallpaperData.getPendingPackage())))) {
            return false;
        }

        final Pair<Boolean, Boolean> galleryCarouselStatus = getGalleryCarouselStatus();
        final boolean lockIsGalleryCarousel = galleryCarouselStatus.first;
        final boolean desktopIsGalleryCarousel = galleryCarouselStatus.second;

        // Both sides carousel means mergeable without further checks. Exactly one side carousel
        // means never mergeable; neither side carousel falls through to the content and effect
        // checks.
        if (lockIsGalleryCarousel && desktopIsGalleryCarousel) {
            return true;
        }

        if (!lockIsGalleryCarousel && !desktopIsGalleryCarousel) {
            boolean result = isSameWallpaperExceptEffect();
            return result && checkEffectValue(MiuiWallpaperManagerService.getInstance());
        }
        return false;
    }

    /**
     * Static, so it takes the service as an argument. Lock effect type 2 always blocks merging;
     * any other type needs the same effect and the same blur state on both screens.
     */
    private static boolean checkEffectValue(MiuiWallpaperManagerService instance) {
        int lockEffectType = EffectUtils.getEffectTypeByEffectId(instance.getEffectId(WallpaperManager.FLAG_LOCK));
        if (2 == lockEffectType) {
            return false;
        }
        return instance.isSameEffect() && instance.isSameBlurState();
    }

    /**
     * Scale animation needs an image desktop. It is ruled out when both screens are "gallery" or
     * when the lock is "maml".
     */
    public boolean canDoScaleAnimType() {
        if ("gallery".equals(mHomeServerType)
                && "gallery".equals(mLockServerType)) {
            return false;
        }

        if ("maml".equals(mLockServerType)) {
            return false;
        }
        return isImageDesDesktop();
    }

    /**
     * Only the type strings are compared; the files behind them are not checked.
     */
    private boolean isSameLinkageVideoWallpaper() {
        return "linkage_video".equals(getServerType(WallpaperManager.FLAG_SYSTEM)) && "linkage_video".equals(getServerType(WallpaperManager.FLAG_LOCK));
    }

    private boolean isSameSuperWp() {
        return "super_wallpaper".equals(getServerType(WallpaperManager.FLAG_SYSTEM)) && "super_wallpaper".equals(getServerType(WallpaperManager.FLAG_LOCK));
    }

    /**
     * Both thumbnails are decoded at a 112 x 112 sample size and signed, then recycled at once;
     * only the signatures are kept. A missing thumbnail yields a null bitmap, which is passed to
     * update as it is.
     */
    private boolean checkKeyFrameSame() {
        String desktopVideoPath = getVideoPath(WallpaperManager.FLAG_SYSTEM, true);
        String keyguardVideoPath = getVideoPath(WallpaperManager.FLAG_LOCK, true);
        Bitmap desktopThumbnail = ImageUtils.decodeSampledBitmapFromPath(desktopVideoPath, 112, 112);
        if (mDesktopVideoThumbnailSign == null) {
            mDesktopVideoThumbnailSign = new BitmapSampleSignature();
        }
        mDesktopVideoThumbnailSign.update(desktopThumbnail);
        if (desktopThumbnail != null) desktopThumbnail.recycle();

        Bitmap keyguardThumbnail = ImageUtils.decodeSampledBitmapFromPath(keyguardVideoPath, 112, 112);
        if (mKeyguardVideoThumbnailSign == null) {
            mKeyguardVideoThumbnailSign = new BitmapSampleSignature();
        }
        mKeyguardVideoThumbnailSign.update(keyguardThumbnail);
        if (keyguardThumbnail != null) keyguardThumbnail.recycle();

        return mKeyguardVideoThumbnailSign.equals(mDesktopVideoThumbnailSign);
    }

    /**
     * Any which other than FLAG_LOCK or FLAG_SYSTEM is ignored. Every accepted update then
     * recomputes the pair flag and the content-type setting, so a caller never has to call them
     * afterwards.
     */
    private void updateImageWpSign(Bitmap wpBitmap, int which) {
        if ((which != WallpaperManager.FLAG_LOCK) && (which != WallpaperManager.FLAG_SYSTEM)) {
            return;
        }

        BitmapSampleSignature signature = getSignature(which);
        final String oldSign = signature.toString();
        signature.update(wpBitmap, which);
        Log.getFullLogger(mContext).info(TAG, "updateImageWpSign: " + which + ", " + oldSign + " -> " + signature);

        checkIsSameImage(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK);

        checkMiuiContentType();
    }

    /**
     * Called from the observer thread, so listeners run on that thread rather than the main
     * thread.
     */
    private void onSuperSavePowerModeChange(boolean isSuperSaveMode) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.onSuperSaveBatteryModeChange(isSuperSaveMode);
        }
    }

    /**
     * Returns null for any which other than FLAG_SYSTEM or FLAG_LOCK.
     */
    public String getServerType(int which) {
        if (WallpaperManager.FLAG_SYSTEM == which) {
            return getHomeServerType();
        } else if (WallpaperManager.FLAG_LOCK == which) {
            return getLockServerType();
        }
        return null;
    }

    public String getHomeServerType() {
        return mHomeServerType;
    }

    public String getLockServerType() {
        return mLockServerType;
    }

    public boolean isSuperSaveModeOn() {
        return mIsSuperSaveModeOn;
    }

    public boolean ismIsAODModeOn() {
        return mIsAODModeOn;
    }

    /**
     * True only when AOD is on and it also uses the super wallpaper. Both flags come from the
     * secure-setting observers.
     */
    public boolean isAodUsingSuperWallpaper() {
        return mIsAODModeOn && mIsSuperWallpaperAODModeOn;
    }

    public boolean isDarkModeDimmingWallpaper() {
        return mService.isDarkModeDimmingWallpaper();
    }

    public boolean isDarkModeOn() {
        return mService.isDarkModeOn();
    }

    public boolean isWideColorGamutModeOn() {
        return mService.isWideColorGamutModeOn();
    }

    /**
     * A mask is needed only in dark mode, and only when the type is not "dark" and dimming is
     * enabled. Example: dark mode on, type "image", dimming on gives true.
     */
    public boolean isWallpaperNeedMask(int which) {
        if (!isDarkModeOn()) {
            return false;
        }

        return !TextUtils.equals("dark", getMiuiWallpaperType(which)) &&
                isDarkModeDimmingWallpaper();
    }

    public boolean isWallpaperEffectSame() {
        return EffectUtils.isSameEffect();
    }

    public static boolean isAllUseEffect() {
        return EffectUtils.isAllUseEffect();
    }

    public static boolean isSameEffectNotBlurState() {
        return EffectUtils.isSameEffectNotBlurState();
    }

    public boolean isEnableBlurWithGlass(int which) {
        return mService.isEnableBlur(which);
    }

    public int getOriginBitmapWidth(int which) {
        return mService.getOriginBitmapWidth(which);
    }

    public int getOriginBitmapHeight(int which) {
        return mService.getOriginBitmapHeight(which);
    }

    /**
     * Prints the recent dispatch messages from oldest to newest, then the cache, signature,
     * same-image and dark-colour state. fd and args are not read.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        for (String item : queue) {
            pw.println(item);
        }

        pw.println("desktop cache bitmap = " + ImageWpCacheManager.getInstance().obtain(WallpaperManager.FLAG_SYSTEM, false));
        pw.println("keyguard cache bitmap = " + ImageWpCacheManager.getInstance().obtain(WallpaperManager.FLAG_LOCK, false));
        pw.println("desktop sign = " + getSignature(WallpaperManager.FLAG_SYSTEM));
        pw.println("keyguard sign = " + getSignature(WallpaperManager.FLAG_LOCK));
        pw.println("is same image wallpaper = " + mSameImageWpArr.get(WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM));
        pw.println("desktop cache size = " + ImageWpCacheManager.getInstance().getSize(WallpaperManager.FLAG_SYSTEM));
        pw.println("keyguard cache size = " + ImageWpCacheManager.getInstance().getSize(WallpaperManager.FLAG_LOCK));
        pw.println("bitmap color = " + mWallpaperColorIsDarkMap);

    }

    public boolean getLoop(int which) {
        return mService.getLoop(which);
    }


    /**
     * Any one condition skips the animation: a non-elegant rate, a type that cannot scale, no
     * keyguard, or the raw same-image flag.
     */
    public boolean noNeedDesktopWallpaperScaleAnim() {
        return !isEleganceAnim() || !canDoScaleAnimType() || noKeyguard() || (mSameImageWpArr.get(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK));
    }

    /**
     * Where isAndroidVAtLeast holds, the flag from setKeyguardConnect decides. On earlier
     * platforms the window controller's connection state decides.
     */
    public boolean noKeyguard() {
        if (SystemBuildUtil.isAndroidVAtLeast()) {
            return !mIsKeyguardConnected;
        } else {
            return !mKeyguardWallpaperWindowManager.isConnected();
        }
    }

    /**
     * @param isKeyguardConnected 锁屏壁纸是否已连接
     */
    public void setKeyguardConnect(boolean isKeyguardConnected) {
        // Only the flag and a log line change here. The next noKeyguard call sees the new value.
        mIsKeyguardConnected = isKeyguardConnected;
        Log.getFullLogger(mContext).info(TAG, "setKeyguardConnect = " + mIsKeyguardConnected);
    }

    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    /**
     * For system ui
     */
    public void bindSystemUIProxy(IMiuiKeyguardWallpaperCallback keyguardSystemUIProxy) throws RemoteException {
        Log.getFullLogger(mContext).info(TAG, "bindSystemUIProxy: callback = " + keyguardSystemUIProxy);
        // Hands the proxy to KeyguardWallpaperHelper; this controller keeps no reference to it.
        KeyguardWallpaperHelper.getInstance().setSystemUIProxy(keyguardSystemUIProxy);
    }

    /**
     * For system ui
     */
    public void showWallpaperScreenOnAnim(boolean on) throws RemoteException {
        // The screen flag changes at once on the calling thread, and listeners are told later on
        // the main thread. The wallpaper update is then scheduled on the worker by
        // updateMiWallpaper.
        Log.getFullLogger(mContext).info(TAG, "showWallpaperScreenOnAnim: on = " + on);

        setScreenOn(on);
        if (FullscreenAodUtil.CAN_FULLSCREEN_AOD) {
            // Fullscreen AOD device status is set to 0 when on and 2 when off.
            FullscreenAodUtil.getInstance().setDeviceStatus(on ? 0 : 2);
        }

        mMainHandler.post(() -> {
            if (on) {
                mScenarioRecognitionUtil.setScreenOnTime();
                onScreenTurningOn();
            } else {
                // On screen-off, a local broadcast with this action is sent before listeners hear
                // onScreenTurningOff. With fullscreen AOD available, the lock state is then set.
                Intent intent = new Intent();
                intent.setAction("event_started_going_to_sleep");
                MiWallpaperApplication.getInstance().sendBroadcast(intent);
                onScreenTurningOff();

                if (FullscreenAodUtil.CAN_FULLSCREEN_AOD) {
                    FullscreenAodUtil.getInstance().setLockState(true);
                }
            }
        });
        updateMiWallpaper(on);
    }

    private void notifyFSAODAnimStart() {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.notifyFSAODAnimStart();
        }
    }

    @Deprecated
    public void updateKeyguardWallpaperState(boolean show) throws RemoteException {
        // Sets both lock flags at once, posts show or hide to the main thread, and on hide posts
        // the helper's unlock work to the worker.
        Log.getFullLogger(mContext).info(TAG, "updateKeyguardWallpaperState: show = " + show);
        setKeyguardLocked(show);
        setStreamingIsKeyguardLocked(show);
        mMainHandler.post(() -> {
            if (show) showKeyguardWallpaper();
            else hideKeyguardWallpaper();
        });
        if (!show) {
            mWorkerHandler.post(() -> KeyguardWallpaperHelper.getInstance().onUserUnLock());
        }
    }

    /**
     * For systemui
     */
    public void updateKeyguardWallpaperStateAnim(boolean show, boolean blackout, int fsAodHiddenReason, boolean isVertical, IRemoteAnimationFinishedCallback cb) throws RemoteException {
        // On a vertical call, the lock surface may be hidden first, before the lock flag changes.
        // The flags are then set and the animation is posted to the main thread. On unlock, helper
        // and tracking work go to the worker, and in one case the calling thread waits briefly at
        // the end.
        mScenarioRecognitionUtil.setUnlockNotificationTime();
        if (isVertical) {
            tryHideKeyguardSurface(show, blackout);
        }
        setKeyguardLocked(show);

        mCallUnlockAnimTime = System.currentTimeMillis();
        final boolean isFullScreenAodStatusUnlock;
        // An unlock also marks the screen on, which notifies and clears the screen-status
        // listeners.
        if (!show) { // 解锁，设置屏幕状态亮屏
            setScreenOn(true);
        }
        // This is read before the fullscreen AOD device status is reset to 0 below, so it reflects
        // the state at the moment of the call.
        if (FullscreenAodUtil.isFullscreenAodOn() && FullscreenAodUtil.getInstance().isDeviceAod()) {
            isFullScreenAodStatusUnlock = true;
        } else {
            isFullScreenAodStatusUnlock = false;
        }

        if (FullscreenAodUtil.CAN_FULLSCREEN_AOD) {
            if (!show) {
                FullscreenAodUtil.getInstance().setDeviceStatus(0);
                FullscreenAodUtil.getInstance().setLockState(false);
            }
        }
        Log.getFullLogger(mContext).info(TAG,
                "updateKeyguardWallpaperStateAnim: show=" + show + " anim=" + blackout + " mode=" + fsAodHiddenReason + " block=" + isVertical + " isFullScreenAodStatusUnlock: " + isFullScreenAodStatusUnlock + " cb="
                        + cb);
        // The callback is kept only for an unlock. A show call or a null cb leaves any earlier
        // stored callback in place.
        if (!show && cb != null) {
            setRemoteAnimationFinishedCallback(cb); // 只在锁屏离场时需要回调
        }
        mMainHandler.post(() -> {
            // An unlock with blackout raises the main thread's priority for 350 ms while the
            // animation starts.
            if (!show && blackout) ThreadUtils.improvePriorityTemporary(ThreadUtils.getMainHandler(), 350L);

            if (EffectUtils.isCanBeSeeStreaming() && !FullscreenAodUtil.getInstance().isLocked()) {
                notifyFSAODAnimStart();
            }

            // An unlock from fullscreen AOD always uses mode 5; otherwise fsAodHiddenReason is
            // passed through unchanged.
            if (show) showKeyguardWallpaper(blackout, fsAodHiddenReason);
            else hideKeyguardWallpaper(blackout, isFullScreenAodStatusUnlock ? 5 : fsAodHiddenReason);

            setStreamingIsKeyguardLocked(show);
        });
        if (!show) {
            mWorkerHandler.post(() -> {
                KeyguardWallpaperHelper.getInstance().onUserUnLock();
                TrackDataUtils.getInstance().dailyTrack();
            });
        }
        // Only an unlock with reason 4, streaming visible and a vertical call makes the calling
        // thread wait on latch 0 before it returns.
        if (!show && fsAodHiddenReason == 4 && EffectUtils.isCanBeSeeStreaming() && isVertical) {
            ThreadUtils.getOrCreateLatch(0); // sync delay 20ms;
            ThreadUtils.waitCountDown(20L, 0);
        }
    }

    /**
     * Acts only on unlock without blackout when the layers cannot merge. It asks the listener
     * stored under key 2, the value of FLAG_LOCK, to hide its surface.
     */
    private void tryHideKeyguardSurface(boolean show, boolean blackout) {
        if (!show && !canBeSameLayerExceptSerialEffect() && !blackout) {
            WallpaperUpdateListener wallpaperUpdateListener = mListeners.get(2);
            if (wallpaperUpdateListener != null) {
                wallpaperUpdateListener.tryHideKeyguardSurface();
            }
        }
    }

    public boolean supportDark(int which) {
        return mService.getMiuiWallpaperSupportDark(which);
    }

    /**
     * The ratio is stored before posting, so a later syncKeyguardWallpaperRatio replays the latest
     * value even if this post has not run yet.
     */
    public void updateKeyguardWallpaperRatio(float ratio, long duration) throws RemoteException {
        LogXKt.i(TAG, "updateKeyguardWallpaperRatio: ratio = " + ratio + ", duration = " + duration);
        mSwipeRatio = ratio;
        mMainHandler.post(() -> updateWallpaperRatio(ratio, duration));
    }

    /**
     * Replays the stored ratio with zero duration, so the ratio jumps straight to that value.
     */
    public void syncKeyguardWallpaperRatio() {
        try {
            updateKeyguardWallpaperRatio(mSwipeRatio, 0);
        } catch (RemoteException err) {
            Log.w(TAG, "resetKeyguardWallpaperRatio: err, " + err.getMessage());
        }
    }

    public long getCallUnlockAnimTime() {
        return mCallUnlockAnimTime;
    }

    @Deprecated
    public void showWallpaperUnlockAnim() throws RemoteException {
        // Clears both lock flags at once. On the main thread, a desktop live wallpaper only hides
        // the keyguard wallpaper; otherwise the desktop unlock animation runs.
        Log.getFullLogger(mContext).info(TAG, "showWallpaperUnlockAnim");
        mCallUnlockAnimTime = System.currentTimeMillis();
        setKeyguardLocked(false);
        setStreamingIsKeyguardLocked(false);
        mMainHandler.post(() -> {
            // 存在动态壁纸时隐藏锁屏壁纸
            if (mWallpaperManager.getWallpaperInfo() != null) {
                Log.getFullLogger(mContext).info(TAG, "DesktopWallpaperInfo not null, hideKeyguardWallpaper");
                hideKeyguardWallpaper();
            } else {
                Log.getFullLogger(mContext).info(TAG, "DesktopWallpaperInfo is null, showWallpaperUnlockAnim");
                showDesktopWallpaperUnlockAnim();
            }
        });
        mWorkerHandler.post(() -> KeyguardWallpaperHelper.getInstance().onUserUnLock());
    }

    /**
     * By operator precedence this is (image lock and same image) or no keyguard.
     */
    public boolean needDesktopDoRevealAnim() {
        return isImageKeyguard() && isSameImageWallpaper() ||
                noKeyguard();
    }

    /**
     * Value saved by the latest checkIsSameImage, before it wrote the new result.
     */
    public boolean getLastSameImageWallpaper() {
        return mLastSameImageWpArr.get(WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
    }

    public void notifyEffectChanged(int which, int effectId, int effectType) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.changeWallpaperEffect(which, effectId, effectType);
        }
    }

    public void changeEffectToPreview(int effectId, int effectType, int which, boolean isGlass, ParcelFileDescriptor fd) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.changeWallpaperEffectToPreview(effectId, effectType, which, isGlass, fd);
        }
    }

    /**
     * Chooses a shader program from effectType and, inside some types, from shaderId. Any type not
     * listed, and any unknown shaderId in types 3, 7 and 9, falls back to the plain
     * AnimImageGLProgram. bitmap must not be null for type 5, because its width and height size
     * the alpha map; last is used only by the type 9, shader 1 program.
     */
    public AnimatorProgram getAnimatorProgramByEffectId(int which, int effectType, int shaderId, Context context, Bitmap bitmap, Bitmap last) {
        AnimatorProgram animatorProgram;
        switch (effectType) {
            case 1:
                MoruGlassAnimGLProgram glassAnimGLProgram = new MoruGlassAnimGLProgram(context);
                glassAnimGLProgram.mGlassId = shaderId;
                animatorProgram = new MoruGlassAnimatorProgram(glassAnimGLProgram);
                break;
            case 3:
                // Shader 0 passes the original bitmap size and a flag that is true only when
                // pictorial change is closed and which is "gallery" type.
                if (shaderId == 0) {
                    animatorProgram =
                            new BlurGlassAnimatorProgram(new BlurGlassAnimGLProgram(context, getOriginBitmapWidth(which), getOriginBitmapHeight(which), KeyguardWallpaperUtils.isKeyguardPictorialChangeClose() && "gallery".equals(getMiuiWallpaperType(which))));
                } else {
                    animatorProgram = new AnimatorProgram(new AnimImageGLProgram(context));
                }
                break;
            case 5:
                GradualDepthBlurShaderProgram depthBlurProgram = new GradualDepthBlurShaderProgram(context);
                depthBlurProgram.mGlassId = shaderId;
                // The alpha map is read from the depth-blur path for which at the bitmap's size. A
                // missing or short file gives null, which falls back to the plain program.
                Bitmap alphaBitmap = getInstance().getAlphaDepth(MiuiWallpaperPathUtils.getDepthBlurWallpaperPath(which, true), bitmap.getWidth(), bitmap.getHeight());
                if (alphaBitmap != null) {
                    // 垂落渐变
                    depthBlurProgram.setAssistTexture(alphaBitmap);
                    animatorProgram = new GradualDepthBlurShaderAnimatorProgram(depthBlurProgram);
                } else {
                    animatorProgram = new AnimatorProgram(new AnimImageGLProgram(context));
                }
                break;
            case 6:
                GeometryAnimGLProgram geometryAnimGLProgram = new GeometryAnimGLProgram(context);
                animatorProgram = new GeometryAnimatorProgram(geometryAnimGLProgram);
                break;
            case 7:
                // Shader 0 builds the wave program and shader 1 the ripple program; the ripple's
                // mGlassId is fixed at 1 to match.
                if (shaderId == 0) {
                    animatorProgram = new WaveAnimatorProgram(new WaveAnimGLProgram(context));
                } else if (shaderId == 1) {
                    RippleAnimGLProgram rippleAnimGLProgram = new RippleAnimGLProgram(context);
                    rippleAnimGLProgram.mGlassId = 1;
                    animatorProgram = new RippleAnimatorProgram(rippleAnimGLProgram);
                } else {
                    animatorProgram = new AnimatorProgram(new AnimImageGLProgram(context));
                }
                break;
            case 8:
                animatorProgram = new RainAnimatorProgram(new RainAnimGLProgram(context));
                break;
            case 9:
                // Shader ids 0, 1 and 2 select the three gradient programs, and the 3D ones get
                // mGlassId equal to their shader id.
                if (shaderId == 0) {
                    Gradient2DAnimGLProgram program = new Gradient2DAnimGLProgram(context);
                    animatorProgram = new Gradient2DAnimatorProgram(program);
                } else if (shaderId == 1) {
                    Gradient3DAnimGLProgram program = new Gradient3DAnimGLProgram(context);
                    program.mGlassId = 1;
                    animatorProgram = new Gradient3DAnimatorProgram(program, bitmap, last);
                } else if (shaderId == 2) {
                    Gradient3D2AnimGLProgram program = new Gradient3D2AnimGLProgram(context);
                    program.mGlassId = 2;
                    animatorProgram = new Gradient3D2AnimatorProgram(program);
                } else {
                    animatorProgram = new AnimatorProgram(new AnimImageGLProgram(context));
                }
                break;
            default:
                animatorProgram = new AnimatorProgram(new AnimImageGLProgram(context));
                break;
        }

        return animatorProgram;
    }

    /**
     * ALPHA_8 uses one byte per pixel, so the file must hold at least width * height bytes. For
     * example, 1080 x 2400 needs 2,592,000 bytes. On any error, this method returns null.
     */
    public Bitmap getAlphaDepth(String path, int width, int height) {
        // The bitmap is created before the file is read. copyPixelsFromBuffer throws when the file
        // holds fewer bytes than the bitmap needs, and the catch turns that, like a missing file,
        // into null. The read loop stops once the buffer is full, because read then returns 0.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        try (FileInputStream in = new FileInputStream(new File(path))) {
            FileChannel fc = in.getChannel();
            ByteBuffer byteBuffer = ByteBuffer.allocate((int) fc.size());
            while (fc.read(byteBuffer) > 0) ;
            byte[] byteArray = byteBuffer.array();
            ByteBuffer allocate = ByteBuffer.wrap(byteArray);
            bitmap.copyPixelsFromBuffer(allocate);
        } catch (Exception e) {
            android.util.Log.d(TAG, "getAlphaDepth error: " + e);
            return null;
        }
        return bitmap;
    }

    /**
     * Returns the surface of the first listener whose pair reports the same which, or null when
     * none matches. Map order decides which listener is asked first.
     */
    public SurfaceControl getSurfaceControl(int which) {
        Pair<Integer, SurfaceControl> surfaceControl;
        for (WallpaperUpdateListener listener : mListeners.values()) {
            surfaceControl = listener.getSurfaceControl();
            if (which == surfaceControl.first) {
                return surfaceControl.second;
            }
        }
        return null;
    }

    /**
     * Works like getSurfaceControl, but reads each listener's BBQ surface pair.
     */
    public SurfaceControl getBbqSurfaceControl(int which) {
        Pair<Integer, SurfaceControl> bbqSurfaceControl;
        for (WallpaperUpdateListener listener : mListeners.values()) {
            bbqSurfaceControl = listener.getBbqSurfaceControl();
            if (which == bbqSurfaceControl.first) {
                return bbqSurfaceControl.second;
            }
        }
        return null;
    }

    public boolean isWallpaperWideColor(int which) {
        return mService.isWallpaperWideColor(which);
    }

    public void setDesktopForceReload(boolean isForceUpdate) {
        mDesktopNeedUpdateCache = isForceUpdate;
    }

    public void setKeyguardForceReload(boolean isForceUpdate) {
        mKeyguardNeedUpdateCache = isForceUpdate;
    }

    /**
     * On international builds the helper update, or the theme auto-change when it is enabled, runs
     * on both screen-on and screen-off. Screen-off under linkage AOD with the OS check is delayed
     * by 200 ms for lock type 2 and 300 ms otherwise. On other builds only screen-off posts the
     * helper update, without delay.
     */
    private void updateMiWallpaper(boolean isScreenOn) {
        Runnable runnable = () -> KeyguardWallpaperHelper.getInstance().updateWallpaper(mContext, isScreenOn ? "screenOn" : "screenOff");

        if (miuix.os.Build.IS_INTERNATIONAL_BUILD) {
            if (WallpaperAuthorityUtil.isThemeAutoChangeWallpaperOpened(WallpaperAuthorityUtil.getWallpaperAuthority(mContext))) {
                runnable = () -> ThemeWallpaperHelper.updateAutoChangeWallpaper(mContext, isScreenOn);
            }

            if (!isScreenOn && SystemSettingUtils.isLinkAgeAOD() && SystemBuildUtil.isMiui15OrOS()) {
                long delay = SystemSettingUtils.getWallpaperEffectType(WallpaperManager.FLAG_LOCK) == 2 ? 200L : 300L;
                mWorkerHandler.postDelayed(runnable, delay);
            } else {
                mWorkerHandler.post(runnable);
            }
        } else if (!isScreenOn) {
            mWorkerHandler.post(runnable);
        }
    }

    /**
     * Creates an empty signature the first time which is seen, so callers never get null.
     */
    private BitmapSampleSignature getSignature(int which) {
        if (!mBitmapSignatures.contains(which)) {
            mBitmapSignatures.put(which, new BitmapSampleSignature());
        }
        return mBitmapSignatures.get(which);
    }

    /**
     * The lock listener is asked first and the home listener second; null is returned when neither
     * exists.
     */
    public List<Bitmap> getVideoDepthScreenshot() {
        WallpaperUpdateListener wallpaperUpdateListener = mListeners.get(WallpaperManager.FLAG_LOCK);
        if (null != wallpaperUpdateListener) {
            return wallpaperUpdateListener.getVideoDepthScreenshot();
        }
        wallpaperUpdateListener = mListeners.get(WallpaperManager.FLAG_SYSTEM);
        if (null != wallpaperUpdateListener) {
            return wallpaperUpdateListener.getVideoDepthScreenshot();
        }
        return null;
    }

    /**
     * The pair is stored even when no listener exists yet, so addWallpaperUpdateListener can
     * deliver it later. Every current listener then receives it.
     */
    public void setLockscreenVideoSurface(Surface normalSurface, Surface alphaSurface) {
        Log.i("VideoDepth", "WallpaperServiceController##setLockscreenVideoSurface, normalSurface = " + normalSurface + ", alphaSurface = " + alphaSurface + ", size = " + mListeners.size());

        if (mNormalSurface != normalSurface || mAlphaSurface != alphaSurface) {
            this.mNormalSurface = normalSurface;
            this.mAlphaSurface = alphaSurface;
        }

        for (WallpaperUpdateListener wpListener : mListeners.values()) {
            Log.i("VideoDepth", "WallpaperServiceController##setLockscreenVideoSurface, normalSurface = " + normalSurface + ", alphaSurface = " + alphaSurface + ", listener = " + wpListener);
            wpListener.setLockscreenVideoSurface(mNormalSurface, mAlphaSurface);
        }
    }

    public void setLockscreenVideoSurfaceVisible(boolean visible) {
    }

    public void controlVideoDepth(int which) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.controlVideoDepth(which);
        }
    }

    /**
     * Forwards to the service; no local state changes.
     */
    public void onWallpaperFirstFrameRendered(int which) {
        mService.onWallpaperFirstFrameRendered(which);
    }

    /**
     * The frame index is delivered to every listener on the main thread.
     */
    public void updateVideoWallpaperFrame(int frame) throws RemoteException {
        Log.getFullLogger(mContext).info(TAG, "updateVideoWallpaperFrame: frameIndex = " + frame);
        mMainHandler.post(() -> {
            for (WallpaperUpdateListener listener : mListeners.values()) {
                listener.updateVideoWallpaperFrame(frame);
            }
        });
    }

    /**
     * @return whether the fixed size was applied to the holder
     */
    public boolean setFixedSize(SurfaceHolder holder, int desiredWidth, int desiredHeight) {
        // Where IS_ANDROID_V_AT_LEAST holds on fold devices, the holder is left untouched and
        // false is returned, so the caller keeps its own surface size.
        if (SystemBuildUtil.IS_ANDROID_V_AT_LEAST && SystemSettingUtils.IS_FOLD_DEVICE) {
            return false;
        }
        holder.setFixedSize(desiredWidth, desiredHeight);
        return true;
    }

    /**
     * 获取壁纸Bitmap，优先使用提供的路径获取，如果提供的路径为空则使用默认方法获取。
     * 在读取文件后，如果返回的Bitmap为空，则尝试获取当前系统默认的壁纸作为兜底数据。
     *
     * @param which          内部定义：锁屏or桌面
     * @param path           壁纸路径
     * @param toBeReuseBitmap 可复用的Bitmap
     * @return 壁纸的Bitmap
     */
    private Bitmap getWpBitmapWithDefault(int which, String path, Bitmap toBeReuseBitmap) {
        //使用壁纸路径获取，若无路径则使用WallpaperServie方法获取
        ParcelFileDescriptor fd = TextUtils.isEmpty(path) ? mService.getMiuiWallpaperPreview(which) : MiuiWallpaperPathUtils.getParcelFileDescriptorFromPath(path);
        //参数检测
        if (fd == null) {
            // With no descriptor, this returns the system drawable's bitmap without reporting an
            // error. After a successful open, the descriptor is closed below whether or not
            // decoding worked.
            return getDrawable();
        }
        //执行读取操作
        final long begin = System.currentTimeMillis();
        Bitmap wpBitmap = MiuiWallpaperFileUtils.readFromFile(fd, toBeReuseBitmap);
        final long end = System.currentTimeMillis();
        MiSightUtils.getInstance().reportDecodeFileDuration(end - begin);

        //读取结果检测
        if (wpBitmap == null) {
            // A failed decode falls back to the system drawable and reports an error event with
            // which and path. The result can still be null when the system has no drawable.
            LogXKt.w(TAG, "getWpBitmapWithDefault: Unexpected situation, " + which + " | " + path + ", bmp: " + toBeReuseBitmap);
            wpBitmap = getDrawable();
            MiSightUtils.getInstance().reportWpBitmapErrorEvent(which, path);
        }

        //关流
        FileUtils.closeStream(fd);
        return wpBitmap;
    }

    private Bitmap getDrawable() {
        // The cast assumes WallpaperManager returns a BitmapDrawable. A null drawable gives a null
        // bitmap.
        BitmapDrawable drawable = (BitmapDrawable) mWallpaperManager.getDrawable();
        return drawable != null ? drawable.getBitmap() : null;
    }

    public boolean isSameBlurState() {
        return EffectUtils.isSameBlurState();
    }

    public void changeScrollWithScreen(boolean isScrollWithScreen) {
        for (WallpaperUpdateListener listener : mListeners.values()) {
            listener.changeScrollWithScreen(isScrollWithScreen);
        }
    }

    private void setStreamingIsKeyguardLocked(boolean isKeyguardLocked) {
        // Logs under the same text as setKeyguardLocked, so the two flags look alike in the log.
        mStreamingIsKeyguardLocked = isKeyguardLocked;
        Log.getFullLogger(mContext).info(TAG, "setKeyguardLocked = " + isKeyguardLocked);
    }

    public boolean isStreamingIsKeyguardLocked() {
        return mStreamingIsKeyguardLocked;
    }

    private boolean isCanBeSameWallpaperContent() {
        if (noKeyguard()) {
            if (EffectUtils.isCanBeSeeStreaming()) {
                return isSameImageWallpaperButEffect();
            }
            return true;
        }
        return false;
    }

    /**
     * @return enable effect
     */
    public boolean couldSetEffectToDesktop() {
        // Version code 2 needs the home, theme and editor effect switches all on, on a non-pad
        // device. Version code 3 and above needs an image home type other than "gallery", also on
        // a non-pad device. Any other code gives false.
        int osMiuiVersionCode = SystemUtil.getOsMiuiVersionCode();
        if (osMiuiVersionCode == 2) {
            boolean homeEffectSwitchStatus = PackageUtils.getMiuiHomeEffectSwitchStatus(mContext);
            boolean themeManagerEffectSwitchStatus = PackageUtils.getThemeManagerEffectSwitchStatus(mContext);
            boolean systemUIEditorEffectSwitchStatus = PackageUtils.getSystemUIEditorEffectSwitchStatus(mContext);

            return homeEffectSwitchStatus && themeManagerEffectSwitchStatus && systemUIEditorEffectSwitchStatus && !SystemSettingUtils.IS_PAD_DEVICE;
        } else if (osMiuiVersionCode >= 3) {
            //gallery精选图不需要特效
            return WallpaperTypeUtils.isImageType(getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM)) && !SystemSettingUtils.IS_PAD_DEVICE && !"gallery".equals(getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM));
        }
        return false;
    }

    /**
     * Clears the lock entry in the image cache when it runs. It is posted by
     * notifySameImageWallpaperChanged once the two screens share one image.
     */
    private Runnable getClearLockCacheRunnable() {
        if (mClearLockCacheRunnable == null)
            mClearLockCacheRunnable = () -> {
                LogXKt.i(TAG, "clear bitmap cache: " + WallpaperManager.FLAG_LOCK);
                ImageWpCacheManager.getInstance().recycle(WallpaperManager.FLAG_LOCK, 0);
            };
        return mClearLockCacheRunnable;
    }

    /**
     * @param which FLAG_SYSTEM or FLAG_LOCK
     * @return 所有关键帧标记为 1 时支持回放
     */
    public boolean isSupportPlayback(int which) {
        return mService.getAllKeyFrame(which) == 1;
    }

    /**
     * @return first 锁屏 second 桌面
     */
    private Pair<Boolean, Boolean> getGalleryCarouselStatus() {
        // The carousel flags are read from the service only when at least one screen is "gallery"
        // type; otherwise both stay false.
        boolean lockIsGalleryCarousel = false;
        boolean desktopIsGalleryCarousel = false;
        if ("gallery".equals(getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM)) || "gallery".equals(getMiuiWallpaperType(WallpaperManager.FLAG_LOCK))) {
            lockIsGalleryCarousel = mService.isCarouselGalleryWallpaper(WallpaperManager.FLAG_LOCK);
            desktopIsGalleryCarousel = mService.isCarouselGalleryWallpaper(WallpaperManager.FLAG_SYSTEM);
        }
        return new Pair<>(lockIsGalleryCarousel, desktopIsGalleryCarousel);
    }

    /**
     * shouldDoBlackoutAnim uses this to exclude effect types 0 and 2 under linkage AOD.
     */
    public boolean isNoneOrDepth(int serialEffectType) {
        return serialEffectType == 0 || serialEffectType == 2;
    }

    /**
     * The holder idiom builds INSTANCE on the first getInstance call, and class initialization
     * makes that build happen once even if several threads call at the same time.
     */
    private static class Holder {
        private static final WallpaperServiceController INSTANCE = new WallpaperServiceController();
    }
}
