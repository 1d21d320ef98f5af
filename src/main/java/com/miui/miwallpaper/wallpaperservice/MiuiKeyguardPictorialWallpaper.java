/*
 * Runs the lock-screen wallpaper, choosing a KeyguardEngineService from the MIUI type registered
 * under FLAG_LOCK. The engine shows or hides its window by writing the alpha of the framework
 * layout params, read by reflection, and then calling the framework updateSurface method by
 * reflection. Keyguard services drive that alpha through an AlphaCallback, which is attached to
 * each new service before a switch. Update filtering and forced switching follow the home engine
 * but use lock flags and the lock effect type. The service marks the keyguard as connected in
 * WallpaperServiceController on create and clears it on destroy.
 */
package com.miui.miwallpaper.wallpaperservice;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.IBinder;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.server.MiuiWallpaperData;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.EffectUtils;
import com.miui.miwallpaper.utils.PackageUtils;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardVideoDepthEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardVideoEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.AlphaCallback;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;

import java.lang.reflect.Method;

import miuix.util.Log;

public class MiuiKeyguardPictorialWallpaper extends UniversalWallpaper {

    private WallpaperServiceController mWallpaperServiceController;
    /**
     * Held on the service, so every engine it creates shares it; getEngineService and the switch
     * paths assign it, and the alpha logic reads it.
     */
    private KeyguardEngineService mKeyguardEngineService;

    @Override
    public void onCreate() {
        super.onCreate();
        mWallpaperServiceController = WallpaperServiceController.getInstance();
        mWallpaperServiceController.setKeyguardConnect(true);
    }

    @Override
    protected UniversalEngine getUniversalEngine() {
        return new KeyguardEngine();
    }

    public class KeyguardEngine extends UniversalEngine {

        private Method updateSurface;
        private WindowManager.LayoutParams mLayoutParams;

        public KeyguardEngine() {
            try {
                // If either reflective lookup fails, the error is logged and the field stays null;
                // getAlpha and updateAlpha rely on both being set.
                mLayoutParams = (WindowManager.LayoutParams) ReflectUtil.getObjectField(this, Engine.class, "mLayout");
                updateSurface = Engine.class.getDeclaredMethod("updateSurface", new Class[]{boolean.class, boolean.class, boolean.class});
                updateSurface.setAccessible(true);
                Log.getFullLogger(mContext).info(TAG, "in constructor reflect finish, no err");
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "fail to reflect in KeyguardEngine constructor", e);
            }
        }

        /**
         * Bridges service requests to the window: the window-param route redraws through
         * updateSurface, and the SurfaceControl route also applies alpha to the surface control.
         */
        private final AlphaCallback mAlphaCallback = new AlphaCallback() {
            @Override
            public float getAlpha() {
                return mLayoutParams.alpha;
            }

            @Override
            public void updateAlphaByWindowParam(float alpha) {
                KeyguardEngine.this.updateAlpha(alpha);
            }

            @Override
            public void updateAlphaBySC(float alpha) {
                KeyguardEngine.this.updateAlpha(true, alpha);
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mKeyguardEngineService.setAlphaCallback(mAlphaCallback);
            // The starting alpha is 1 or 0 depending on whether the service wants the keyguard
            // shown when created.
            updateAlpha(mKeyguardEngineService.needShowKeyguardWhenCreate() ? 1.0f : 0.0f);
            mWallpaperServiceController.syncKeyguardWallpaperRatio();
            try {
                ReflectUtil.setObjectField(this, Engine.class, "mWallpaperDimAmount", 0.0f);
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "reflect set mWallpaperDimAmount fail", e);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Detaches the callback so the service stops calling into this engine.
            mKeyguardEngineService.setAlphaCallback(null);
        }

        @Override
        protected EngineService getEngineService() {
            String wallpaperType = mWallpaperServiceController.getMiuiWallpaperType(WallpaperManager.FLAG_LOCK);
            EngineService engineService = WallpaperTypeUtils.getEngineService(mContext, wallpaperType, true, which());
            // The cast assumes the lock lookup returns a KeyguardEngineService; any other type
            // throws ClassCastException.
            mKeyguardEngineService = (KeyguardEngineService) engineService;
            return engineService;
        }

        @Override
        protected int which() {
            return WallpaperManager.FLAG_LOCK;
        }

        @Override
        protected void handlerWallpaperUpdate(String serverWallpaperType, int which) {
            boolean needForceSwitchEngine = needForceSwitchEngine(serverWallpaperType, which);
            // Goes on only for FLAG_LOCK, bit 8 or a forced switch; e.g. which = FLAG_SYSTEM (1)
            // alone only logs and returns.
            if (!((which & WallpaperManager.FLAG_LOCK) != 0 || ( which & 8) != 0 || needForceSwitchEngine)) {
                Log.getFullLogger(mContext).debug(TAG, "handlerWallpaperUpdate, " + which + ", " + serverWallpaperType);
                return;
            }
            if (mEngineService == null) {
                return;
            }
            if (isSwitchingEngine) {
                Log.getFullLogger(mContext).info(TAG, "handlerWallpaperUpdate::but in switch engine");
                return;
            }
            Log.getFullLogger(mContext).info(TAG, "handlerWallpaperUpdate, serverWallpaperType = " + serverWallpaperType + ", engineService = " + mEngineService);
            if (mEngineService.enableShow(serverWallpaperType) && !needForceSwitchEngine) {
                mEngineService.onWallpaperUpdate(serverWallpaperType, which);
                // Non-image services get their alpha reset after the update; the image service is
                // left to manage its own.
                if (!(mEngineService instanceof KeyguardImageEngineImpl)) {
                    updateAlpha(mKeyguardEngineService.needShowKeyguardWhenCreate() ? 1.0f : 0.0f);
                }
            } else {
                EngineService engineService = WallpaperTypeUtils.getEngineService(mContext, serverWallpaperType, true, which);
                if (WallpaperTypeUtils.isImageType(serverWallpaperType)) {
                    mWallpaperServiceController.setKeyguardForceReload(true);
                }
                // The new service is stored and given the callback before switching, so alpha
                // changes made during the switch reach this window.
                mKeyguardEngineService = (KeyguardEngineService) engineService;
                mKeyguardEngineService.setAlphaCallback(mAlphaCallback);
                switchEngineService(serverWallpaperType, which, engineService);
            }
        }

        @Override
        protected void changeToNewEngineService(String serverWallpaperType, int which, EngineService newService) {
            // Alpha is worked out from mKeyguardEngineService, which the switch paths here point
            // at the incoming service before switching.
            updateAlpha(mKeyguardEngineService.needShowKeyguardWhenCreate() ? 1.0f : 0.0f);
            super.changeToNewEngineService(serverWallpaperType, which, newService);
        }

        // 支持surfaceControl更新透明度
        private void updateAlpha(boolean useSurfaceControl, float curAlpha) {
            // Showing is skipped while streaming can be seen; a request to hide (0) still goes
            // through.
            if (curAlpha == 1.0f && EffectUtils.isCanBeSeeStreaming()) return;
            // The rest runs on the main thread, so the caller returns before the alpha is applied.
            ThreadUtils.runOnMainThread(() -> {
                float alpha = curAlpha;
                if (alpha == 1.0f && !WallpaperTypeUtils.needShowKeyguardWindow(mWallpaperServiceController.getLockServerType(), mContext)) {
                    Log.getFullLogger(mContext).info(TAG, "updateAlpha：no needShowLockWallpaper, change alpha 0");
                    alpha = 0.0f; // 不需要显示锁屏窗口时，alpha强制置0
                }
                // A request equal to the current alpha, e.g. 1 while already 1, does nothing,
                // including no visibility call.
                if (mLayoutParams.alpha == alpha) {
                    Log.getFullLogger(mContext).info(TAG, "updateAlpha: return, is same to " + alpha);
                    return;
                }
                final float realAlpha = alpha;
                mLayoutParams.alpha = realAlpha;
                if (useSurfaceControl) {
                    updateAlphaBySC(realAlpha, mSurfaceControl);
                }
                // Tests the requested curAlpha, not realAlpha: a SurfaceControl fade value such as
                // 0.5 skips the redraw, while 0 or 1 always redraws; a request of 1 forced to 0
                // still redraws.
                if (!useSurfaceControl || curAlpha == 1.0f || curAlpha == 0.0f) {
                    try {
                        updateSurface.invoke(this, true, false, true);
                        Log.getFullLogger(mContext).info(TAG, "updateAlpha：update keyguard alpha = " + realAlpha);
                    } catch (Exception e) {
                        Log.getFullLogger(mContext).error(TAG, "updateAlpha: fail, " + realAlpha, e);
                    }
                }
                // Window visibility changes only at the end values; intermediate alphas leave it
                // as it is.
                if (realAlpha == 0f) {
                    updateVisible(false);
                } else if (realAlpha == 1f) {
                    updateVisible(true);
                }
            });
        }

        private void updateAlpha(float alpha) {
            updateAlpha(false, alpha);
        }

        private void updateVisible(boolean visible) {
            try {
                // Calls WallpaperManager.updateWallpaperWindows by reflection with this engine's
                // window binder; any failure is logged and ignored.
                ReflectUtil.callObjectMethod2((WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE), "updateWallpaperWindows", new Class[]{IBinder.class, boolean.class}, mIWindow, visible);
                Log.getFullLogger(mContext).info(TAG, "updateVisible keyguard visible = " + visible);
            } catch (Exception ignore) {
                Log.getFullLogger(mContext).info(TAG, "updateVisible keyguard failed, visible = " + visible + ignore);
            }
        }

        @Override
        public boolean shouldZoomOutWallpaper() {
            return mEngineService.supportsZoomOutWallpaper();
        }

        private boolean needForceSwitchEngine(String serverWallpaperType, int which) {
            // homeEffectType is only logged; the decision uses lockEffectType, e.g. the depth
            // engine stays only for the same video with lock effect type 10.
            int lockEffectType = SystemSettingUtils.getWallpaperEffectType(WallpaperManager.FLAG_LOCK);
            int homeEffectType = SystemSettingUtils.getWallpaperEffectType(WallpaperManager.FLAG_SYSTEM);
            boolean isSameVideo = mWallpaperServiceController.isSameVideoWallpaper();
            Log.d("VideoDepth", "MiuiKeyguardPictorialWallpaper##needForceSwitchEngine, serverWallpaperType = " + serverWallpaperType + ", engineService = " + mEngineService
                    + ", which = " + which + ", lockEffectType = " + lockEffectType + ", homeEffectType = " + homeEffectType + ", isSameVideo = " + isSameVideo);
            if ("video".equals(serverWallpaperType)) {
                if (mEngineService instanceof KeyguardVideoDepthEngineImpl) {
                    return !(isSameVideo && lockEffectType == 10);
                } else if (mEngineService instanceof KeyguardVideoEngineImpl) {
                    return lockEffectType == 10;
                }
            }
            return false;
        }

        @Override
        protected void handleAllUseEffectStatusChanged(int which, String type) {
            Log.getFullLogger(mContext).info(TAG, "handleAllUseEffectStatusChanged: " + which + " type: " + type);
            MiuiWallpaperData data = MiuiWallpaperManagerService.getInstance().getMiuiWallpaperData(which);
            // The pending package of the wallpaper data is used when present; otherwise
            // "com.miui.miwallpaper" is checked.
            String pkg = (data != null && !TextUtils.isEmpty(data.getPendingPackage())) ? data.getPendingPackage() : "com.miui.miwallpaper";

            // Returns without switching when the type is not "live_picker" and isMiuiApp accepts
            // the package.
            if (!("live_picker".equals(type)) && PackageUtils.isMiuiApp(pkg)) {
                return;
            }

            // The given type is replaced by the current lock server type.
            type = mWallpaperServiceController.getLockServerType();
            WallpaperServiceController.getInstance().setKeyguardForceReload(true);
            EngineService engineService = WallpaperTypeUtils.getEngineService(mContext, type, true, WallpaperManager.FLAG_LOCK);
            // Unlike the other paths, this one checks the type: a non-keyguard service is still
            // switched to, but mKeyguardEngineService and its callback stay on the previous
            // service.
            if (engineService instanceof KeyguardEngineService) {
                KeyguardEngineService keyguardEngineService = (KeyguardEngineService) engineService;
                keyguardEngineService.setAlphaCallback(mAlphaCallback);
                mKeyguardEngineService = keyguardEngineService;
            }
            switchEngineService(type, which, engineService);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the connected flag set in onCreate, after the framework teardown.
        mWallpaperServiceController.setKeyguardConnect(false);
    }
}
