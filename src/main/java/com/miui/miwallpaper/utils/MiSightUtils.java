/*
 * Lazily created singleton that sends MiEvent reports for wallpaper faults: set-stream, decode and
 * render phases above 2 s; a keyguard wallpaper still active while home and lock share one
 * wallpaper; a surface whose animation progress is above zero 5 s after registration while the
 * keyguard is unlocked; and a null wallpaper bitmap. Render timing comes from three setters and is
 * evaluated later on a private HandlerThread. The delayed animation check runs on that same
 * thread. Two hidden SurfaceControl methods are looked up once by reflection in the constructor.
 * If that lookup fails, the animation check reports nothing.
 */
package com.miui.miwallpaper.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceControl;

import com.miui.misight.mievent.MiEvent;
import com.miui.misight.mievent.MiSight;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;

import java.lang.reflect.Method;

public class MiSightUtils {

    /**
     * Per-instance tag built from the runtime class name; it also names the handler thread.
     */
    private final String TAG = "MiuiWallpaper-" + this.getClass().getSimpleName();

    private static volatile MiSightUtils sInstance = null;

    /**
     * Background looper for the render-duration report and the delayed animation check, which
     * keeps reflection and event sending off the caller's thread.
     */
    private final Handler mMiSightHandler;

    /**
     * Set by the three setters and summed only when the task posted by
     * reportDrawFrameDurationIfNeed runs.
     */
    private long mPreRenderDuration;

    private long mRequestRenderDuration;

    private long mPostRenderDuration;

    private Method mIsWallPaperAnimEnable;

    private Method mGetWallpaperAnimProcess;

    private static final long CHECK_WALLPAPER_ANIM_PROCESS_DELAY = 5 * 1000;

    /**
     * Surface most recently registered by checkWallpaperAnimProcess with checkValid true; read
     * later on the handler thread.
     */
    private SurfaceControl mSurfaceControl;

    /**
     * Latest reflected progress; -1 means it could not be read or the animation is disabled.
     */
    private float mWallpaperAnimProcess;

    /**
     * String form of the checked surface, captured for the event payload.
     */
    private String mSurfaceType;

    private static final long MAX_DRAWFRAME_TIMEOUT_HTRESHOLD = 2 * 1000;

    private static final long MAX_SETSTREAM_TIMEOUT_THRESHOLD = 2 * 1000;

    private static final long MAX_DECODE_TIMEOUT_HTRESHOLD = 2 * 1000;

    private static final int MISIGHT_WALLPAPER_TIMEOUT = 923060001;

    private static final String TIMEOUT_OF_SETSTREAM = "SetStream Timeout";

    private static final String TIMEOUT_OF_DECODE = "Decode Timeout";

    private static final String TIMEOUT_OF_RENDER = "Render Timeout";

    private static final int MISIGHT_WALLPAPER_LOCK_WINDOW_EXCEPTION = 923060002;

    private static final int MISIGHT_WALLPAPER_LAYER_EXCEPTION = 923060003;

    private static final int MISIGHT_WALLPAPER_FILE_NULL_EXCEPTION = 923060004;

    /**
     * The handler thread starts before the reflection lookup, so the handler exists even if lookup
     * throws. Either Method field may then stay null, and getWallpaperAnimProcess checks both.
     */
    private MiSightUtils() {
        HandlerThread sightHandlerThread = new HandlerThread(TAG);
        sightHandlerThread.start();
        mMiSightHandler = new Handler(sightHandlerThread.getLooper());
        // Hidden SurfaceControl methods, looked up by reflection
        try {
            mIsWallPaperAnimEnable = SurfaceControl.class.getDeclaredMethod("isWallPaperAnimEnable");
            mGetWallpaperAnimProcess = SurfaceControl.class.getDeclaredMethod("getWallpaperAnimProcess");
            mIsWallPaperAnimEnable.setAccessible(true);
            mGetWallpaperAnimProcess.setAccessible(true);
        } catch (Exception e) {
            LogXKt.w(TAG, "fail to getDeclaredMethod in MiSightUtils!" + e);
        }
    }

    /**
     * Double-checked locking on the volatile field constructs one instance; the first call also
     * starts the handler thread.
     */
    public static MiSightUtils getInstance() {
        if (sInstance == null) {
            synchronized (MiSightUtils.class) {
                if (sInstance == null) {
                    sInstance = new MiSightUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * Shared sink for the three timeout kinds: the type goes under "Event" and the Bundle's
     * toString under "TimeoutInfo".
     */
    private void reportWpTimeoutEvent(String type, Bundle bundle) {
        MiEvent event = new MiEvent(MISIGHT_WALLPAPER_TIMEOUT);
        event.addStr("Event", type);
        event.addStr("TimeoutInfo", bundle.toString());
        MiSight.sendEvent(event);
    }

    public void reportSetStreamEventIfNeed(String wallpaperPath, int multiWhich, String type, String pendingPkg, long setStreamDuration) {
        // The comparison is strictly greater than 2000, so a duration of exactly 2000 is not
        // reported.
        if (setStreamDuration > MAX_SETSTREAM_TIMEOUT_THRESHOLD) {
            LogXKt.w(TAG, "the set stream time of setting wallpaper exceded 2s!");
            Bundle timeoutBundle = new Bundle();
            timeoutBundle.putString("wallpaperPath", wallpaperPath);
            timeoutBundle.putInt("multiWhich", multiWhich);
            timeoutBundle.putString("type", type);
            timeoutBundle.putString("pendingPkg", pendingPkg);
            timeoutBundle.putLong("duration", setStreamDuration);
            reportWpTimeoutEvent(TIMEOUT_OF_SETSTREAM, timeoutBundle);
        }
    }

    public void reportDecodeFileDuration(long duration) {
        if (duration > MAX_DECODE_TIMEOUT_HTRESHOLD) {
            LogXKt.w(TAG, "the decoding time of the image wallpaper exceded 2s，duration:" + duration);
            Bundle timeoutBundle = new Bundle();
            timeoutBundle.putLong("duration", duration);
            reportWpTimeoutEvent(TIMEOUT_OF_DECODE, timeoutBundle);
        }
    }

    public void setPreRenderDuration(long duration) {
        mPreRenderDuration = duration;
    }

    public void setRequestRenderDuration(long duration) {
        mRequestRenderDuration = duration;
    }

    public void setPostRenderDuration(long duration) {
        mPostRenderDuration = duration;
    }

    /**
     * Posts the check rather than running inline, so it sums whatever the setters hold when the
     * task runs. For example, 500 + 1200 + 400 = 2100 exceeds 2000 and reports all three parts
     * plus the total. The fields are not cleared afterwards.
     */
    public void reportDrawFrameDurationIfNeed() {
        mMiSightHandler.post(() -> {
            long totalDuration = this.mPreRenderDuration + this.mRequestRenderDuration + this.mPostRenderDuration;
            if (totalDuration > MAX_DRAWFRAME_TIMEOUT_HTRESHOLD) {
                LogXKt.w(TAG, "the rendering time of the image wallpaper exceded 2s，preRender:" + this.mPreRenderDuration
                        + ", requestRender:" + this.mRequestRenderDuration + ", postRender:" + this.mPostRenderDuration);
                Bundle timeoutBundle = new Bundle();
                timeoutBundle.putLong("preRenderDur", mPreRenderDuration);
                timeoutBundle.putLong("requestRender", mRequestRenderDuration);
                timeoutBundle.putLong("postRender", mPostRenderDuration);
                timeoutBundle.putLong("total", totalDuration);
                reportWpTimeoutEvent(TIMEOUT_OF_RENDER, timeoutBundle);
            }
        });
    }

    /**
     * Reports only when home and lock share an image or video wallpaper, the device is not a flip
     * device, and noKeyguard() is false; both flags travel with the event.
     */
    public void checkNoKeyguardState() {
        WallpaperServiceController controller = WallpaperServiceController.getInstance();
        boolean isSameWallpaper = controller.isSameImageWallpaper() || controller.isSameVideoWallpaper();
        boolean isNoKeyguard = controller.noKeyguard();
        if (!MiuiWallpaperManager.IS_FLIP_DEVICE && isSameWallpaper && !isNoKeyguard) {
            LogXKt.e(TAG, "keyguard wallpaper service has not been removed under same wallpaper condition");
            MiEvent event = new MiEvent(MISIGHT_WALLPAPER_LOCK_WINDOW_EXCEPTION);
            event.addBool("isSameWallpaper", isSameWallpaper);
            event.addBool("isNoKeyguard", isNoKeyguard);
            MiSight.sendEvent(event);
        }
    }

    private boolean isKeyguardLock() {
        WallpaperServiceController keyguardServiceController = WallpaperServiceController.getInstance();
        return keyguardServiceController.isKeyguardLocked();
    }

    /**
     * Returns -1 when either lookup failed, no valid surface is registered, isWallPaperAnimEnable
     * returns false, or a reflective call throws. Otherwise it returns the reflected progress
     * value.
     */
    private float getWallpaperAnimProcess() {
        float processValue = -1;
        try {
            if (mIsWallPaperAnimEnable == null || mGetWallpaperAnimProcess == null) {
                return processValue;
            }
            if (mSurfaceControl == null || !mSurfaceControl.isValid()) {
                return processValue;
            }
            // Recorded before the enable check so any later report names the surface that was
            // inspected.
            mSurfaceType = mSurfaceControl.toString();
            if ((boolean) mIsWallPaperAnimEnable.invoke(mSurfaceControl)) {
                processValue = (float) mGetWallpaperAnimProcess.invoke(mSurfaceControl);
            }
        } catch (Exception e) {
            LogXKt.e(TAG, "fail to reflect in getWallpaperAnimProcess!" + e);
        }
        return processValue;
    }

    private void reportWallpaperAnimProcessEvent() {
        MiEvent event = new MiEvent(MISIGHT_WALLPAPER_LAYER_EXCEPTION);
        event.addStr("surface", mSurfaceType);
        event.addFloat("wallpaperAnimProcess", mWallpaperAnimProcess);
        MiSight.sendEvent(event);
    }

    /**
     * Acts only while the keyguard is unlocked. Progress above 0 is reported, while 0 or the -1
     * sentinel is not.
     */
    private void checkWallpaperAnimProcessInternal() {
        if (!isKeyguardLock()) {
            mWallpaperAnimProcess = getWallpaperAnimProcess();
            if (mWallpaperAnimProcess > 0) {
                LogXKt.w(TAG, "wallpaper is in yahei state, processValue=" + mWallpaperAnimProcess + ", surface=" + mSurfaceType);
                reportWallpaperAnimProcessEvent();
            }
        }
    }

    /**
     * A single Runnable instance lets removeCallbacks match and cancel the posted task; a fresh
     * lambda per call would not match.
     */
    private final Runnable mWallpaperAnimProcessTask = this::checkWallpaperAnimProcessInternal;

    /**
     * Ignores null surfaces and keyguard engine services. With checkValid true it stores the
     * surface and schedules a check 5 s later; repeated calls queue further runs without
     * cancelling earlier ones. With checkValid false it removes every pending run.
     */
    public void checkWallpaperAnimProcess(EngineService engineService, SurfaceControl surfaceControl, boolean checkValid) {
        if (surfaceControl == null || mMiSightHandler == null) {
            return;
        }
        if (!(engineService instanceof KeyguardEngineService)) {
            if (checkValid) {
                this.mSurfaceControl = surfaceControl;
                mMiSightHandler.postDelayed(mWallpaperAnimProcessTask, CHECK_WALLPAPER_ANIM_PROCESS_DELAY);
            } else {
                mMiSightHandler.removeCallbacks(mWallpaperAnimProcessTask);
            }
        }
    }

    /**
     * Sent unconditionally, with a fixed reason string identifying a null bitmap read from file.
     */
    public void reportWpBitmapErrorEvent(int which, String wallpaperPath) {
        MiEvent event = new MiEvent(MISIGHT_WALLPAPER_FILE_NULL_EXCEPTION);
        event.addInt("which", which);
        event.addStr("wallpaperPath", wallpaperPath);
        event.addStr("reason", "readFromFile: wallpaper bitmap is null");
        MiSight.sendEvent(event);
    }
}
