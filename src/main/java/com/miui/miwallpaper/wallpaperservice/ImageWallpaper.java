/*
 * Runs the home-screen wallpaper: the engine picks an EngineService for the MIUI wallpaper type
 * registered under FLAG_SYSTEM and keeps it until a wallpaper update or effect change needs a
 * different one. handlerWallpaperUpdate first filters updates by flag bits, then either forwards
 * the update to the current service or builds a new service, corrects the surface size and
 * switches to it. needForceSwitchEngine can force that switch for video wallpapers even when the
 * current service can still show the type. Destroying the service recycles the FLAG_SYSTEM entry
 * in ImageWpCacheManager.
 */
package com.miui.miwallpaper.wallpaperservice;

import android.app.WallpaperManager;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.EffectUtils;
import com.miui.miwallpaper.utils.ImageWpCacheManager;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopVideoDepthEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopVideoEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;

import miuix.util.Log;

public class ImageWallpaper extends UniversalWallpaper {

    @Override
    protected UniversalEngine getUniversalEngine() {
        // Each call creates a new engine bound to this service instance.
        return new DesktopEngine();
    }

    public class DesktopEngine extends UniversalEngine {
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // From Android V on, the framework Engine field mDefaultDimAmount is set to 0 by
            // reflection; a failure is only logged and creation continues.
            if (SystemBuildUtil.isAndroidVAtLeast()) {
                try {
                    ReflectUtil.setObjectField(this, Engine.class, "mDefaultDimAmount", 0f);
                } catch (Exception e) {
                    Log.getFullLogger(mContext).error(TAG, "reflect set mWallpaperDimAmount fail", e);
                }
            }
            mWallpaperServiceController.syncKeyguardWallpaperRatio();
        }

        @Override
        protected EngineService getEngineService() {
            String wallpaperType = mWallpaperServiceController.getMiuiWallpaperType(WallpaperManager.FLAG_SYSTEM);
            // The false argument selects a home service; the lock-screen variant of this lookup
            // passes true.
            EngineService engineService = WallpaperTypeUtils.getEngineService(mContext, wallpaperType, false, which());
            return engineService;
        }

        @Override
        protected int which() {
            return WallpaperManager.FLAG_SYSTEM;
        }

        @Override
        protected void handlerWallpaperUpdate(String serverWallpaperType, int which) {
            boolean needForceSwitchEngine = needForceSwitchEngine(serverWallpaperType, which);
            // Goes on only if streaming is visible, the flags include FLAG_SYSTEM or bit 4, or a
            // switch is forced; e.g. which = FLAG_LOCK (2) alone, with no streaming and no forced
            // switch, returns here.
            if (!(EffectUtils.isCanBeSeeStreaming() || (which & WallpaperManager.FLAG_SYSTEM) != 0 || (which & 4) != 0 || needForceSwitchEngine)) {
                return;
            }
            if (mEngineService == null) {
                return;
            }
            // Updates that arrive while a switch is running are dropped, not queued.
            if (isSwitchingEngine) {
                Log.getFullLogger(mContext).info(TAG, "handlerWallpaperUpdate::but in switch engine");
                return;
            }
            Log.getFullLogger(mContext).info(TAG, "handlerWallpaperUpdate, serverWallpaperType = " + serverWallpaperType + ", engineService = " + mEngineService);
            // The current service is reused only if it can show the new type and no forced switch
            // applies; otherwise it is replaced.
            if (mEngineService.enableShow(serverWallpaperType) && !needForceSwitchEngine) {
                mEngineService.onWallpaperUpdate(serverWallpaperType, which);
            } else {
                EngineService engineService = WallpaperTypeUtils.getEngineService(mContext, serverWallpaperType, false, which);
                // The surface is resized before the switch, so the new service starts on a
                // screen-sized frame.
                updateSurfaceSize();
                switchEngineService(serverWallpaperType, which, engineService);
            }
        }

        // surface尺寸与屏幕不一致时，强制矫正一下
        private void updateSurfaceSize() {
            Rect surFixedSize = getSurfaceHolder().getSurfaceFrame();
            Rect screenRect = ScreenUtils.getScreenRect(mContext);
            // Rect.equals compares all four edges, so a frame of the right size at a different
            // origin also triggers a resize.
            if (!screenRect.equals(surFixedSize)) {
                mWallpaperServiceController.setFixedSize(getSurfaceHolder(), screenRect.width(), screenRect.height());
            }
        }

        @Override
        public boolean shouldZoomOutWallpaper() {
            // Depends on mEngineService having been set before the framework asks.
            return mEngineService.supportsZoomOutWallpaper();
        }

        private boolean needForceSwitchEngine(String serverWallpaperType, int which) {
            // lockEffectType is only logged; the decision uses homeEffectType.
            int lockEffectType = SystemSettingUtils.getWallpaperEffectType(WallpaperManager.FLAG_LOCK);
            int homeEffectType = SystemSettingUtils.getWallpaperEffectType(WallpaperManager.FLAG_SYSTEM);
            boolean isSameVideo = mWallpaperServiceController.isSameVideoWallpaper();
            Log.d("VideoDepth", "ImageWallpaper##needForceSwitchEngine, serverWallpaperType = " + serverWallpaperType + ", engineService = " + mEngineService
                    + ", which = " + which + ", lockEffectType = " + lockEffectType + ", homeEffectType = " + homeEffectType + ", isSameVideo = " + isSameVideo);
            // Example: with the depth engine active, the same video and home effect type 10, no
            // switch is needed; with the plain video engine and effect type 10, a switch is
            // forced.
            if ("video".equals(serverWallpaperType)) {
                if (mEngineService instanceof DesktopVideoDepthEngineImpl) {
                    return !(isSameVideo && homeEffectType == 10);
                } else if (mEngineService instanceof DesktopVideoEngineImpl) {
                    return homeEffectType == 10;
                }
            }
            return false;
        }

        @Override
        protected void handleAllUseEffectStatusChanged(int which, String type) {
            Log.getFullLogger(mContext).info(TAG, "handleAllUseEffectStatusChanged: " + which + " type: " + type);
            // Any value other than FLAG_LOCK also marks the keyguard for reload and replaces the
            // given type with the home server type.
            if (which != WallpaperManager.FLAG_LOCK) {
                WallpaperServiceController.getInstance().setKeyguardForceReload(true);
                type = mWallpaperServiceController.getHomeServerType();
            }
            if (WallpaperTypeUtils.isImageType(type)) {
                WallpaperServiceController.getInstance().setDesktopForceReload(true);
            }
            EngineService engineService = WallpaperTypeUtils.getEngineService(mContext, type, false, WallpaperManager.FLAG_SYSTEM);
            // The original which, not FLAG_SYSTEM, is passed on to the switch.
            switchEngineService(type, which, engineService);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageWpCacheManager.getInstance().recycle(WallpaperManager.FLAG_SYSTEM, 0);
    }
}
