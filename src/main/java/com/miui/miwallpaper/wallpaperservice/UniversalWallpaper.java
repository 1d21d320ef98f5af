/*
 * Base wallpaper service in which each engine is a thin shell that hands all rendering to a
 * swappable EngineService chosen by the subclass. Framework callbacks and controller events
 * arriving through WallpaperUpdateListener go to the current EngineService, and most of them first
 * pass an isSwitchingEngine and null check so nothing reaches a service in the middle of a swap.
 * Many listener events are posted to the main handler rather than run on the caller's thread. The
 * engine reads the framework's SurfaceControls and window object by reflection, keeps
 * mSurfaceControl under mLock and signals a condition for the window, so other threads can fetch
 * them. switchEngineService tears down the old service and waits for it to finish before it builds
 * and attaches the new one.
 */
package com.miui.miwallpaper.wallpaperservice;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.WallpaperService;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.concurrent.WallpaperCompletion;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.server.MiuiWallpaperManagerService;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.MiSightUtils;
import com.miui.miwallpaper.utils.ReflectUtil;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemBuildUtil;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.ThreadUtils;
import com.miui.miwallpaper.utils.WallpaperUtils;
import com.miui.miwallpaper.wallpaperservice.impl.ImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.VideoDepthEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.desktop.DesktopImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.impl.keyguard.KeyguardImageEngineImpl;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;
import com.miui.miwallpaper.wallpaperservice.service.KeyguardEngineService;
import com.miui.miwallpaper.wallpaperservice.service.UpdateAnimationCallback;
import com.miui.miwallpaper.wallpaperservice.service.WallpaperUpdateListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import miuix.util.Log;

/**
 * Subclasses supply the concrete engine through getUniversalEngine; the service keeps a reference
 * to the most recently created engine so it can forward configuration changes to it.
 */
public abstract class UniversalWallpaper extends WallpaperService {
    protected Context mContext;
    /**
     * Built from the runtime subclass name, so each concrete service logs under its own tag.
     */
    protected final String TAG = "MiuiWallpaper-" + getClass().getSimpleName();
    /**
     * Used by the engines to move listener callbacks, which may arrive on other threads, onto the
     * main thread before they touch the EngineService.
     */
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last visibility an engine passed to its EngineService; the screen-status listener reads it
     * to decide whether to re-send a visible notification once the screen turns on.
     */
    protected boolean mEngineVisible;
    private UniversalEngine mUniversalEngine;
    /**
     * Screen size captured in onCreate; onConfigurationChanged compares new sizes against it to
     * detect a real resolution change when wallpaper rotation is off.
     */
    private Rect mCurrentScreenRect;
    /**
     * Wide-colour-gamut state captured in onCreate; an engine asks for a redraw when the current
     * configuration reports a different value.
     */
    private boolean mIsScreenWideColorGamut;
    /**
     * Shader source with uniforms uTexture, uReveal, uDarken, uDarkMode and uDarkenType. main
     * samples the texture and passes it through transform, which either draws black over the image
     * with alpha uReveal (uDarkenType 1) or scales brightness by 1 - uReveal weighted by
     * luminance. It then applies the HSV darken step, the dark-mode colour-burn step or both,
     * depending on the two flags. In this class it is only handed to SurfaceRuntimeShader in
     * onCreate.
     */
    public String shaderString = """
            // precision mediump float;
            
            // The actual wallpaper texture.
            uniform shader uTexture;
            
            // Reveal is the animation value that goes from 1 (the image is hidden) to 0 (the image is visible).
            uniform float uReveal;
            
            // Darken is the flag whether wallpaper need to darken (1 is true).
            uniform int uDarken;
            
            // DarkMode is the flag whether DarkMode wallpaper enable (1 is true).
            uniform int uDarkMode;
            // 0：normal screen on/off anim； 1：src_over.
            uniform int uDarkenType;
            
            // WallpaperAlpha is the wallpaper color alpha
            //uniform float uWallpaperAlpha;
            
            // WindowAlpha is the wallpaper window alpha (1 is show)
            //uniform float uWindowAlpha;
            
            // varying vec2 vTextureCoordinates;
            
            const vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);
            const vec3 AvgLumin  = vec3(0.5, 0.5, 0.5);
            
            const vec4 K0 = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
            const vec4 K1 = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);
            float luminosity(vec3 color) {
                float lum = 0.2126 * color.r + 0.7152 * color.g + 0.0722 * color.b;
                return lum;
            }
            
            vec3 ContrastSaturationBrightness(vec3 color, float brt, float sat, float con){
                vec3 brtColor  = color * brt;
                vec3 intensity = vec3(dot(brtColor, LumCoeff));
                vec3 satColor  = mix(intensity, brtColor, sat);
                vec3 conColor  = mix(AvgLumin, satColor, con);
            
                return conColor;
            }
            
            vec4 blendSrcOver(vec4 src, vec4 dst) {
                if (src.a == 0.0) {
                    return dst;
                }
            
                float srcAlpha = src.a;
                float dstAlpha = dst.a * (1.0 - srcAlpha);
                float outAlpha = srcAlpha + dstAlpha;
            
                if (outAlpha == 0.0) {
                    return vec4(0, 0, 0, 0);
                }
            
                vec4 outColor = (src * srcAlpha + dst * dstAlpha) / outAlpha;
                return vec4(outColor.rgb, outAlpha);
            }
            vec4 transform(vec4 ori) {
                if (uDarkenType == 1) {
                    return blendSrcOver(vec4(0.,0.,0.,uReveal), ori);
                } else {
                    vec3 diffuse = ori.rgb;
                    float lum = luminosity(diffuse);
                    float per = 1. - uReveal;
                    per = per * smoothstep(0., uReveal, lum);
                    diffuse = ContrastSaturationBrightness(diffuse, per, 1., 1.);
                    diffuse = mix(vec3(0.), diffuse, 1.);
            
                    return vec4(diffuse, 1.);
                };
            }
            
            vec3 rgb2hsv(vec3 rgb) {
                vec4 p = rgb.g < rgb.b ? vec4(rgb.b, rgb.g, K0.w, K0.z) : vec4(rgb.g, rgb.b, K0.x, K0.y);
                vec4 q = rgb.r < p.x ? vec4(p.x, p.y, p.w, rgb.r) : vec4(rgb.r, p.y, p.z, p.x);
            
                float d = q.x - min(q.w, q.y);
                float e = 1.0e-10;
                return vec3(abs((q.z + (q.w - q.y) / (6.0 * d + e))), d / (q.x + e), q.x);
            }
            
            vec3 hsv2rgb(vec3 hsv) {
                vec3 p = abs(fract(hsv.xxx + K1.xyz) * 6.0 - K1.www);
                return hsv.z * mix(K1.xxx, clamp(p - K1.xxx, 0.0, 1.0), hsv.y);
            }
            
            vec3 transformColor(vec3 oColor) {
                vec3 color = rgb2hsv(oColor);
            
                float z = color.z;// 记录原始明度
                color.z = mix(color.z, color.z * 0.9 + 0.1, z);// 根据明度不同程度的调节明度
                color.y = color.y * 0.98;// 调节饱和度
            
                color = hsv2rgb(color);
                color = mix(color, vec3(0.), .1 * z);// 根据明度不同程度的压黑
            
                return color;
            }
            
            float blendColorBurn(float base, float blend) {
                return (blend==0.0)?blend:max((1.0-((1.0-base)/blend)), 0.0);
            }
            
            vec3 blendColorBurn(vec3 base, vec3 blend) {
                return vec3(blendColorBurn(base.r, blend.r), blendColorBurn(base.g, blend.g), blendColorBurn(base.b, blend.b));
            }
            
            vec3 blendColorBurn(vec3 base, vec3 blend, float opacity) {
                return (blendColorBurn(base, blend) * opacity + base * (1.0 - opacity));
            }
            // darkMode_per : darkMode=1. lightMode=0.  (0～1可实现动画过渡)
            vec3 darkModeTransformColor(vec3 color, float darkMode_per){
            
                float darkPer = darkMode_per * 0.15;
                color = blendColorBurn(color, vec3(0.5), darkPer);
            
                color = rgb2hsv(color);
                color.y *= (1. - darkMode_per*0.05);
                color.z *= (1.-darkPer*1.7);
                color = hsv2rgb(color);
            
                return color;
            }
            
            vec4 main(vec2 coord) {
                vec4 fragColor = uTexture.eval(coord);//texture2D(uTexture, vTextureCoordinates);
                vec4 rgba = transform(fragColor);
                vec3 darkenColor = transformColor(rgba.rgb);
            
                vec4 color;
                if (uDarkMode == 1) {
                    if (uDarken == 1) {
                        color = vec4(darkModeTransformColor(darkenColor, 1.), rgba.a);//待实现动画过度，这里先写死
                    } else {
                        color = vec4(darkModeTransformColor(rgba.rgb, 1.), rgba.a);
                    }
                } else {
                    if (uDarken == 1) {
                        color = vec4(darkenColor, rgba.a);
                    } else {
                        color = rgba;
                    }
                }
                return color;
            }""";
    
    /**
     * Re-notifies visibility once the screen turns on while the engine is visible.
     */
    private Consumer<Boolean> mScreenStatusListener = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.getFullLogger(mContext).info(TAG, "onCreate");
        mContext = this;
        
        // Read once here; the value is not refreshed later in this class, so every later
        // comparison is against the state at service creation.
        mIsScreenWideColorGamut = getApplication().getResources().getConfiguration().isScreenWideColorGamut();
        mCurrentScreenRect = ScreenUtils.getScreenRect(mContext);

        // SurfaceRuntimeShader is looked up by name and driven by reflection, so on platforms
        // without the class the lookup throws and the catch only logs, leaving the service running
        // without the shader.
        try {
            Class<?> clazz = Class.forName("android.view.SurfaceRuntimeShader");
            // The constructor takes the shader source and a second string argument; the same
            // second string is passed again as the first argument of setUniformInt.
            Object shader = clazz.getConstructor(String.class, String.class).newInstance(shaderString, "yahei");
            Method m = clazz.getMethod("setUniformInt", String.class, String.class, int.class);
            // Sets uDarkMode to 0, so the shader's dark-mode branch is off for this instance.
            m.invoke(shader, "yahei", "uDarkMode", 0);
        } catch (Throwable t) {
            Log.getFullLogger(mContext).error("LST", "not support this operation" + t);
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Output order is controller state first, then the framework's own service dump, then the
        // manager service.
        WallpaperServiceController.getInstance().dump(fd, writer, args);
        super.dump(fd, writer, args);
        MiuiWallpaperManagerService.getInstance().dump(fd, writer, args);
    }
    
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged");

        // Engines are created lazily, so a configuration change that arrives before onCreateEngine
        // has nothing to forward to.
        if (mUniversalEngine == null) return;
        mUniversalEngine.onConfigurationChanged(configuration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.getFullLogger(mContext).info(TAG, "onDestroy");
    }

    @Override
    public Engine onCreateEngine() {
        // Each call replaces the stored engine, so only the newest engine receives service-level
        // configuration changes.
        mUniversalEngine = getUniversalEngine();
        return mUniversalEngine;
    }

    protected abstract UniversalEngine getUniversalEngine();
    
    /**
     * Engine shell that owns the surface-related state and forwards lifecycle events to
     * mEngineService. It registers mWallpaperUpdateListener for which() in onCreate and removes it
     * in onDestroy, and gives mUpdateAnimationCallback to every EngineService it attaches.
     */
    public abstract class UniversalEngine extends Engine {
        /**
         * Set for the whole of switchEngineService and changeToNewEngineService; volatile because
         * listener methods that run on other threads read it to drop events during a swap.
         */
        protected volatile boolean isSwitchingEngine;

        protected EngineService mEngineService;
        /**
         * Per-engine screen size used only in rotate mode by onScreenOrientationChanged; on a
         * folding device in small-screen mode it may hold the size swapped to portrait.
         */
        private final Rect mScreenRect = new Rect();
        /**
         * Guards mSurfaceControl, which is written on the engine's surface callbacks and read from
         * listener calls made on other threads.
         */
        private final Object mLock = new Object();
        /**
         * Single row of {mode, colour} handed to WallpaperUtils.setMiBlendModes; onUpdateBlendAnim
         * rewrites both entries in place, so the same array object is passed on every update.
         */
        private int[][] mBlendMode = new int[][]{{-1, 0x4D000000}};
        protected SurfaceControl mSurfaceControl;
        protected SurfaceControl mBbqSurfaceControl;
        /**
         * Together with the condition below, lets getIWindow block until onSurfaceCreated has read
         * the framework window object.
         */
        protected ReentrantLock mWindowAddedLock;
        protected Condition mWindowAddedLockCondition;
        /**
         * Framework window object read by reflection in onSurfaceCreated; stays null until the
         * first surface is created, and getIWindow waits on that.
         */
        protected volatile Object mIWindow;
        protected final WallpaperServiceController mWallpaperServiceController = WallpaperServiceController.getInstance();
        /**
         * Last surfaces passed to setLockscreenVideoSurface, kept so they can be handed again to a
         * VideoDepthEngineImpl attached later by changeToNewEngineService.
         */
        private Surface mNormalSurface = null;
        private Surface mAlphaSurface = null;

        /**
         * Called once in onCreate to pick the service the engine starts with; later services
         * arrive through switchEngineService or changeToNewEngineService.
         */
        protected abstract EngineService getEngineService();

        /**
         * Wallpaper target this engine serves; used as the key when registering the update
         * listener and to decide in tryHideKeyguardSurface whether this is a lock-screen engine.
         */
        protected abstract int which();

        /**
         * Runs on the main thread from onUpdateWallpaper and onWallpaperUpdate, and only when no
         * swap is in progress and a service is attached.
         */
        protected abstract void handlerWallpaperUpdate(String filePath, int areaType);

        /**
         * Empty by default; subclasses override it to react to the global theme mark. It is
         * reached only from the main-thread post in onAllUseEffectStatusChanged.
         */
        protected void handleAllUseEffectStatusChanged(int visible, String globalThemeMarkPath) {
        }

        public UniversalEngine() {
            super();
            mWindowAddedLock = new ReentrantLock();
            mWindowAddedLockCondition = mWindowAddedLock.newCondition();
            // mContext is set in the service's onCreate; the framework creates engines only after
            // that, so the context is available here.
            mScreenRect.set(ScreenUtils.getScreenRect(mContext));
            // On newer systems offset notifications are turned off, so onOffsetsChanged is not
            // expected to be delivered there.
            if (SystemBuildUtil.isOs3AtLeast()) {
                setOffsetNotificationsEnabled(false);
            }
        }

        /**
         * Builds a one-off transaction, applies the alpha and closes it. An invalid or null
         * control is only logged, and any exception from the transaction is caught, so callers
         * never see a failure.
         */
        protected void updateAlphaBySC(float alpha, SurfaceControl sc) {
            try {
                if (sc != null && sc.isValid()) {
                    SurfaceControl.Transaction t = new SurfaceControl.Transaction();
                    t.setAlpha(sc, alpha).apply();
                    t.close();
                    Log.getFullLogger(mContext).info(TAG, "updateAlphaBySC: SurfaceControl apply end alpha=" + alpha);
                } else {
                    Log.getFullLogger(mContext).error(TAG, "inValid updateAlphaBySC sc=" + sc);
                }
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "reflect updateAlphaBySC fail", e);
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.getFullLogger(mContext).info(TAG, "Engine onCreate");
            try {
                // setFixedSizeAllowed is reached by reflection; if the lookup fails, the error is
                // logged and the engine carries on without it.
                Method setFixedSizeAllowedMethod = Engine.class.getMethod("setFixedSizeAllowed", boolean.class);
                setFixedSizeAllowedMethod.invoke(this, true);
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "reflect setFixedSizeAllowed fail", e);
            }

            // The listener is registered before the EngineService exists; its handlers check
            // mEngineService for null, so events that arrive in this window are dropped.
            mWallpaperServiceController.addWallpaperUpdateListener(which(), mWallpaperUpdateListener);
            mEngineService = getEngineService();
            // The callback and engine are attached before onEngineCreate so the service can use
            // them while it sets itself up.
            mEngineService.setAnimationCallback(mUpdateAnimationCallback);
            mEngineService.setEngine(this);
            mEngineService.onEngineCreate(surfaceHolder);
        }

        /**
         * Callbacks the EngineService uses to drive surface effects that only the engine can
         * reach: blur, blend and alpha on the framework surfaces, plus wallpaper updates.
         */
        protected UpdateAnimationCallback mUpdateAnimationCallback = new UpdateAnimationCallback() {
            @Override
            public void onUpdateBlurAnim(float condition) {
                Log.getFullLogger(mContext).info(TAG, "onUpdateBlurAnim" + condition);
                // Maps the animation value to an integer blur radius, for example 0.5 becomes 50
                // and 1.0 becomes 100.
                WallpaperUtils.setSelfBlurRadius(mContext, mBbqSurfaceControl, (int) (condition * 100));
            }

            @Override
            public void onUpdateAlphaAnim(float condition) {
                if (mEngineService != null) {
                    mEngineService.updateAlphaBySC(condition);
                }
            }

            @Override
            public void onUpdateBlendAnim(float condition) {
                // Scales 77 by the animation value and makes it a hex alpha byte. For condition
                // 1.0 the result is 77 = 0x4d, giving "4d000000", which parses to 0x4D000000, the
                // same colour the array starts with.
                final String alpha = Integer.toHexString(Integer.valueOf((int) (77 * condition)));
                // A one-digit alpha still gives the right colour: condition 0.05 gives (int) 3.85
                // = 3, so "3000000" parses to 0x03000000.
                final String color = alpha + "000000";
                // Parsed as a long because values from 0x80000000 up do not fit a signed int; the
                // cast back keeps the same 32 bits.
                int colori = (int) Long.parseLong(color, 16);
                mBlendMode[0][1] = colori;
                mBlendMode[0][0] = 3;
                Log.getFullLogger(mContext).info(TAG, "onUpdateBlendAnim" + condition);
                WallpaperUtils.setMiBlendModes(mContext, mBbqSurfaceControl, mBlendMode);
                // At condition 0 the colour becomes 0, and an empty blend list is then sent so no
                // blend mode stays attached to the surface.
                if (condition == 0) {
                    WallpaperUtils.setMiBlendModes(mContext, mBbqSurfaceControl, new int[0][]);
                }
            }
            
            @Override
            public void onUpdateWallpaper(String filePath, int updateType) {
                // Posted so the update runs on the main thread; the switch and null checks are
                // made when the post runs, not when the call arrives.
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    handlerWallpaperUpdate(filePath, updateType);
                });
            }
        };

        /**
         * Controller-facing entry points. Each one drops the event while a swap is in progress or
         * no service is attached; some run inline on the caller's thread and others are posted to
         * the main handler.
         */
        private final WallpaperUpdateListener mWallpaperUpdateListener = new WallpaperUpdateListener() {
            
            @Override
            public void updateVideoWallpaperFrame(int step) {
                if (!isSwitchingEngine && mEngineService != null) {
                    mEngineService.updateVideoWallpaperFrame(step);
                }
            }

            @Override
            public void onWallpaperUpdate(String filePath, final int updateType) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    handlerWallpaperUpdate(filePath, updateType);
                    // After the update the service is told to re-check visibility, which the
                    // animation-callback version of this update does not do.
                    mEngineService.onVisibilityChanged();
                });

            }

            @Override
            public void showKeyguardWallpaper() {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                mEngineService.showKeyguardWallpaper();
            }

            @Override
            public void hideKeyguardWallpaper() {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                mEngineService.hideKeyguardWallpaper();
            }

            @Override
            public void onScreenTurningOn() {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                mEngineService.onScreenTurningOn();
            }

            @Override
            public void onScreenTurningOff() {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                mEngineService.onScreenTurningOff();
            }

            @Override
            public void showWallpaperUnlockAnim() {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                mEngineService.showWallpaperUnlockAnim();
            }

            @Override
            public void updateWallpaperRatio(float ratio, long duration) {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                mEngineService.updateKeyguardWallpaperRatio(ratio, duration);
            }

            @Override
            public void hideKeyguardWallpaper(boolean animation, int duration) {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                // Priority is raised before the hide starts so the worker thread is already
                // boosted when the animation begins.
                updateWorkerThreadPriority();
                mEngineService.hideKeyguardWallpaper(animation, duration);
            }

            // Raises the worker thread's priority for a limited time through ThreadUtils, but only
            // when the service has a worker handler and its wallpaper flag equals 1.
            private void updateWorkerThreadPriority() {
                Handler mWorkerHandler = mEngineService.getWorkerHandler();
                if (mWorkerHandler != null) {
                    if (mEngineService.getWallpaperFlag() == 1) {
                        ThreadUtils.improvePriorityTemporary(mWorkerHandler, 430L);
                    }
                }
            }


            @Override
            public void showKeyguardWallpaper(boolean animation, int duration) {
                if (isSwitchingEngine || mEngineService == null) {
                    return;
                }
                mEngineService.showKeyguardWallpaper(animation, duration);
            }

            @Override
            public void changeWallpaperEffectToPreview(int type, int lockType, int homeType,
                                                       boolean needCache, ParcelFileDescriptor fd) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    mEngineService.changeEffectToPreview(type, lockType, homeType, needCache, fd);
                });
            }

            @Override
            public void changeWallpaperEffect(int type, int effectLockType, int effectHomeType) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    mEngineService.changeWallpaperEffect(type, effectLockType, effectHomeType);
                });
            }

            @Override
            public void changeScrollWithScreen(boolean scrollWithScreen) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    mEngineService.changeScrollWithScreen(scrollWithScreen);
                });
            }

            @Override
            public void onSuperSaveBatteryModeChange(boolean enable) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    mEngineService.onSuperSaveBatteryModeChange(enable);
                });
            }

            @Override
            public void onSameImageWallpaperUpdate(boolean isSameHome, boolean isSameLock) {
                mMainHandler.post(() -> {
                    // Besides the usual checks, the call is ignored unless the current service is
                    // an ImageEngineImpl.
                    if (isSwitchingEngine || mEngineService == null || (!(mEngineService instanceof ImageEngineImpl))) {
                        return;
                    }
                    mEngineService.onSameImageWallpaperUpdate(isSameHome, isSameLock);
                });
            }

            @Override
            public void onRedraw() {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    mEngineService.onWallpaperRedraw();
                });
            }

            @Override
            public void redrawImageWallpaper(boolean lockScreen) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    // Redraws only when the request matches this engine's kind: a lock-screen
                    // request needs a KeyguardImageEngineImpl, a desktop request a
                    // DesktopImageEngineImpl.
                    if ((lockScreen && mEngineService instanceof KeyguardImageEngineImpl) || (!lockScreen && mEngineService instanceof DesktopImageEngineImpl)) {
                        mEngineService.onWallpaperRedraw();
                    }
                });
            }

            @Override
            public Pair<Integer, SurfaceControl> getSurfaceControl() {
                // Read under mLock because onSurfaceCreated, onSurfaceDestroyed and
                // changeToNewEngineService write this field from the engine's own thread.
                synchronized (mLock) {
                    if (mEngineService instanceof KeyguardEngineService) {
                        // The flag tells the caller which wallpaper the control belongs to: lock
                        // for a KeyguardEngineService, system for any other service.
                        return new Pair<>(WallpaperManager.FLAG_LOCK, mSurfaceControl);
                    } else {
                        return new Pair<>(WallpaperManager.FLAG_SYSTEM, mSurfaceControl);

                    }
                }
            }

            @Override
            public Pair<Integer, SurfaceControl> getBbqSurfaceControl() {
                // Same flag rule as getSurfaceControl, but mBbqSurfaceControl is read without
                // taking mLock.
                if (mEngineService instanceof KeyguardEngineService) {
                    return new Pair<>(WallpaperManager.FLAG_LOCK, mBbqSurfaceControl);
                } else {
                    return new Pair<>(WallpaperManager.FLAG_SYSTEM, mBbqSurfaceControl);
                }
            }

            @Override
            public Object getIWindow() {
                // Blocks the calling thread until onSurfaceCreated has stored mIWindow and
                // signalled; if the window is already set, it returns at once. An interrupt while
                // waiting is rethrown as a RuntimeException.
                mWindowAddedLock.lock();
                while (mIWindow == null) {
                    try {
                        mWindowAddedLockCondition.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                mWindowAddedLock.unlock();
                return mIWindow;
            }

            @Override
            public void tryHideKeyguardSurface() {
                // Only a lock-screen engine makes its surface fully transparent; for other targets
                // the call does nothing.
                if (MiuiWallpaperManager.isLockWhich(which())) {
                    synchronized (mLock) {
                        if (mSurfaceControl != null) {
                            updateAlphaBySC(0, mSurfaceControl);
                        }
                    }
                }
            }

            @Override
            public List<Bitmap> getVideoDepthScreenshot() {
                // Returns null instead of a list while swapping or when no service is attached.
                if (isSwitchingEngine || mEngineService == null) {
                    return null;
                }
                return mEngineService.getVideoDepthScreenshot();
            }

            @Override
            public void setLockscreenVideoSurface(Surface normalSurf, Surface alphaSurf) {
                mMainHandler.post(() -> {
                    // The surfaces are cached even when the service is missing or a swap is
                    // running, so changeToNewEngineService can pass them to a VideoDepthEngineImpl
                    // attached later.
                    if (mNormalSurface != normalSurf || mAlphaSurface != alphaSurf) {
                        mNormalSurface = normalSurf;
                        mAlphaSurface = alphaSurf;
                    }
                    Log.e("VideoDepth", "UniversalWallpaper setLockscreenVideoSurface normalSurface = " + normalSurf + ", isSwitchingEngine = " + isSwitchingEngine + ", mEngineService" + mEngineService);
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    mEngineService.setLockscreenVideoSurface(normalSurf, alphaSurf);
                });
            }

            @Override
            public void controlVideoDepth(int movement) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    mEngineService.controlVideoDepth(movement);
                });

            }

            @Override
            public void onAllUseEffectStatusChanged(String globalThemeMarkPath,
                                                    int globalThemeVisible) {
                mMainHandler.post(() -> {
                    if (isSwitchingEngine || mEngineService == null) {
                        return;
                    }
                    handleAllUseEffectStatusChanged(globalThemeVisible, globalThemeMarkPath);
                });
            }


            @Override
            public void notifyFSAODAnimStart() {
                mMainHandler.post(() -> {
                    // Unlike the other handlers, this one does not check isSwitchingEngine, only
                    // whether a service is attached.
                    if (mEngineService == null) {
                        return;
                    }
                    mEngineService.notifyFSAODAnimStart();
                });

            }
        };

        /**
         * Runs the swap on the calling thread and blocks it: the old service releases its surface,
         * then the thread waits until the old service's onEngineDestroyed callback completes
         * before changeToNewEngineService attaches the new one. isSwitchingEngine makes the engine
         * callbacks and listener handlers skip the service during this whole period.
         */
        protected void switchEngineService(String filePath, final int wallpaperType,
                                           EngineService newEngineService) {
            isSwitchingEngine = true;
            Log.getFullLogger(mContext).info(TAG, "switchEngineService: target = " + newEngineService);
            WallpaperCompletion completion = new WallpaperCompletion("switchEngineService");
            mEngineService.onSurfaceDestroyed(getSurfaceHolder());
            mEngineService.onEngineDestroyed(obj -> completion.complete());
            // If the old service never calls the completion, this wait decides how long the swap
            // is held up.
            completion.waitForCompletion();
            changeToNewEngineService(filePath, wallpaperType, newEngineService);

        }

        /**
         * Attaches a new service and replays the surface lifecycle it missed: create, surface
         * created, a forced redraw and the current visibility. It does this before publishing the
         * service in mEngineService, then refreshes the framework surface controls and clears the
         * switch flag. It can also be called directly without switchEngineService, in which case
         * the old service only gets onDestroy.
         */
        protected void changeToNewEngineService(String filePath, final int wallpaperType,
                                                EngineService newEngineService) {
            if (mEngineService != null) {
                mEngineService.onDestroy();
            }
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            newEngineService.setAnimationCallback(mUpdateAnimationCallback);
            newEngineService.onEngineCreate(surfaceHolder);
            newEngineService.setEngine(this);
            newEngineService.onSurfaceCreated(surfaceHolder);
            // Marks a redraw as required so the onSurfaceRedrawNeeded call below draws the new
            // service's content even though the framework did not ask for it.
            newEngineService.setNeedRedraw(true);
            newEngineService.onSurfaceRedrawNeeded(surfaceHolder);
            newEngineService.onVisibilityChanged(isVisible());
            // Published only after setup, so readers that skip the switching check still see
            // either the old service or a fully prepared new one.
            mEngineService = newEngineService;
            try {
                // Re-read because the framework may have replaced its surface controls while the
                // old service was being torn down; a failure is logged and the old references
                // remain.
                mBbqSurfaceControl = (SurfaceControl) ReflectUtil.getObjectField(this, WallpaperService.Engine.class, "mBbqSurfaceControl");
                synchronized (mLock) {
                    mSurfaceControl = (SurfaceControl) ReflectUtil.getObjectField(this, WallpaperService.Engine.class, "mSurfaceControl");
                }

            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "get mBbqSurfaceControl1 fail", e);
            }
            Log.getFullLogger(mContext).info(TAG, "changeToNewEngineService: mBbqSurfaceControl1 = " + mBbqSurfaceControl);
            // A video-depth service would otherwise never receive the surfaces supplied before it
            // existed.
            if (mEngineService instanceof VideoDepthEngineImpl) {
                mEngineService.setLockscreenVideoSurface(mNormalSurface, mAlphaSurface);
            }

            // Cleared last, so events keep being dropped until the surface controls and video
            // surfaces are in place.
            isSwitchingEngine = false;
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            // The command is given to the service only when one is attached and no swap is
            // running; the framework result is returned either way.
            if (mEngineService != null && !isSwitchingEngine) {
                mEngineService.onCommand(action);
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        protected void onConfigurationChanged(Configuration configuration) {
            // Any difference from the gamut captured at service creation triggers a redraw through
            // the listener path, which posts it to the main thread.
            if (mIsScreenWideColorGamut != mContext.getResources().getConfiguration().isScreenWideColorGamut()) {
                mWallpaperUpdateListener.onRedraw();
            }
            Rect s = ScreenUtils.getScreenRect(mContext);
            // In rotate mode the orientation handler works out the new surface size and the
            // service always gets the configuration. Otherwise only a change in width or height of
            // the shared screen rect resizes the surface and notifies the service.
            if (SystemSettingUtils.NEED_ROTATE_WALLPAPER) {
                onScreenOrientationChanged(s);
                if (mEngineService != null && !isSwitchingEngine) {
                    mEngineService.onConfigurationChanged(configuration);
                }
            } else {
                // mCurrentScreenRect belongs to the service, so once one engine records the new
                // size, other engines comparing against it see no change.
                if ((mCurrentScreenRect.width() != s.width()) || (mCurrentScreenRect.height() != s.height())) {
                    mCurrentScreenRect.set(s);
                    onSurfaceSizeChange(s.width(), s.height());
                    if (mEngineService != null && !isSwitchingEngine) {
                        mEngineService.onResolutionChanged();
                    }
                }
            }
        }

        /**
         * Reports at most once per engine; mShownReported stays true afterwards. The delayed task
         * calls the framework's reportEngineShown(false) by reflection, and because
         * shouldWaitForEngineShown returns true, the framework waits for this report.
         */
        public void reportEngineShown(long delay) {
            if (!mShownReported) {
                mShownReported = true;
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ReflectUtil.callObjectMethod2(UniversalEngine.this, "reportEngineShown", new Class[]{Boolean.TYPE}, Boolean.valueOf(false));
                        } catch (Exception e) {
                            Log.getFullLogger(mContext).info(TAG, "reportEngineShown failed " + e);
                        }
                    }
                }, delay);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                                     float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // mEngineService is not null-checked here; this relies on a service being attached
            // from onCreate until onDestroy.
            if (isSwitchingEngine) return;
            mEngineService.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            Log.getFullLogger(mContext).info(TAG, "onSurfaceCreated");
            super.onSurfaceCreated(surfaceHolder);

            // During a swap the new service's surface setup is done by changeToNewEngineService,
            // so this callback does nothing.
            if (isSwitchingEngine) return;

            mEngineService.onSurfaceCreated(surfaceHolder);

            try {
                mBbqSurfaceControl = (SurfaceControl) ReflectUtil.getObjectField(this, WallpaperService.Engine.class, "mBbqSurfaceControl");
                synchronized (mLock) {
                    mSurfaceControl = (SurfaceControl) ReflectUtil.getObjectField(this, WallpaperService.Engine.class, "mSurfaceControl");
                }
                // Stores the window under the lock and signals so any thread blocked in getIWindow
                // wakes up and returns it.
                mWindowAddedLock.lock();
                mIWindow = ReflectUtil.getObjectField(this, WallpaperService.Engine.class, "mWindow");
                mWindowAddedLockCondition.signal();
                mWindowAddedLock.unlock();
                // The service gets the same window object; if any reflective read above throws,
                // this step is skipped and only the error is logged.
                mEngineService.setZoomOut(mIWindow);
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "get mBbqSurfaceControl fail", e);
            }
        }

        /**
         * Keeps the surface aspect ratio while matching the new screen height: targetWidth =
         * frameWidth * newHeight / frameHeight. For a 2160x2400 frame and a new height of 3200,
         * the target is 2160 * 3200 / 2400 = 2880 wide. A frame height of 0 falls back to the new
         * screen width.
         */
        private void onSurfaceSizeChange(int newScreenWidth, final int newScreenHeight) {
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            if (surfaceHolder == null) {
                return;
            }
            Rect r = surfaceHolder.getSurfaceFrame();
            final int curFrameWidth = r.width();
            final int curFrameHeight = r.height();
            int targetWidth = 0;
            if (curFrameHeight == 0) {
                targetWidth = newScreenWidth;
            } else {
                targetWidth = curFrameWidth * newScreenHeight / curFrameHeight;
            }
            Log.getFullLogger(mContext).info(TAG, "onSurfaceSizeChange, screenWidth = " + newScreenWidth + ", screenHeight = " + newScreenHeight
                    + ", frameWidth = " + curFrameWidth + ", frameHeight = " + curFrameHeight + ", targetWidth = " + targetWidth);
            mWallpaperServiceController.setFixedSize(surfaceHolder, targetWidth, newScreenHeight);
        }

        private void onScreenOrientationChanged(final Rect s) {//always in wallpaper rotate mode
            if (!s.equals(mScreenRect)) {
                // On a folding device in small-screen mode, a size that is just the stored one
                // with width and height swapped is treated as a rotation of the same screen and
                // ignored. For example, a stored 1080x2400 and a new 2400x1080 change nothing.
                if (SystemSettingUtils.IS_FOLD_DEVICE && !mWallpaperServiceController.getFoldManager().isLargeScreenMode() && (mScreenRect.width() == s.height() && mScreenRect.height() == s.width())) {
                    Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged is fold small screen");
                } else {
                    // In the same mode a landscape size is stored swapped to portrait, so the
                    // small screen is always handled as portrait.
                    if (SystemSettingUtils.IS_FOLD_DEVICE && !mWallpaperServiceController.getFoldManager().isLargeScreenMode() && s.width() > s.height()) {
                        mScreenRect.set(0, 0, s.height(), s.width());
                    } else {
                        mScreenRect.set(s);
                    }
                    if (mEngineService != null) {
                        // The service decides whether it reacts and what surface size it wants for
                        // the new screen rect; without a service the surface is set to the screen
                        // size through the controller.
                        if (mEngineService.needResponseConfigChange()) {
                            Rect rect = mEngineService.getSurfaceSize(mScreenRect);
                            SurfaceHolder surfaceHolder = getSurfaceHolder();
                            surfaceHolder.setFixedSize(rect.width(), rect.height());
                            Log.getFullLogger(mContext).info(TAG, "onConfigurationChanged onSurfaceChanged size, s = " + mScreenRect);
                        }
                    } else {
                        mWallpaperServiceController.setFixedSize(getSurfaceHolder(), mScreenRect.width(), mScreenRect.height());
                        Log.getFullLogger(mContext).error(TAG, "mEngineService is null");
                    }
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.getFullLogger(mContext).info(TAG, "onSurfaceChanged, w = " + width + ", h = " + height);
            // Dropped during a swap because changeToNewEngineService passes the current holder to
            // the new service itself.
            if (isSwitchingEngine) return;
            mEngineService.onSurfaceChanged(surfaceHolder, format, width, height);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
            Log.getFullLogger(mContext).info(TAG, "onSurfaceRedrawNeeded");
            if (isSwitchingEngine) return;
            mEngineService.onSurfaceRedrawNeeded(surfaceHolder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.getFullLogger(mContext).info(TAG, "onSurfaceDestroyed");
            super.onSurfaceDestroyed(surfaceHolder);

            // Cleared before the switching check, so getSurfaceControl and tryHideKeyguardSurface
            // see null from here on, even in the middle of a swap.
            synchronized (mLock) {
                mSurfaceControl = null;
            }
            if (isSwitchingEngine) return;
            if (mEngineService != null)
                mEngineService.onSurfaceDestroyed(surfaceHolder);
        }

        private boolean mShownReported;
        @Override
        public boolean shouldWaitForEngineShown() {
            // Makes the framework wait for the engine to report that it is shown, which
            // reportEngineShown does.
            return true;
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            Log.getFullLogger(mContext).info(TAG, "onAmbientModeChanged inAmbientMode=" + inAmbientMode + (" animationDuration=" + animationDuration));
            if (mEngineService == null) {
                Log.getFullLogger(mContext).error(TAG, "onAmbientModeChanged mEngineService=null");
                return;
            }
            mEngineService.onAmbientModeChanged(inAmbientMode, animationDuration);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.getFullLogger(mContext).info(TAG, "onVisibilityChanged, visible = " + visible);
            // Visibility reaching the engine during a swap is dropped here;
            // changeToNewEngineService sends isVisible() to the new service instead.
            if (isSwitchingEngine || mEngineService == null) return;
            mEngineService.onVisibilityChanged(visible);
            mEngineVisible = visible;
            // If the engine becomes visible while the screen is off, a listener is registered that
            // re-sends the visible notification once the screen turns on.
            checkVisibleStatus(visible);

            synchronized (mLock) {
                // Uses mLock so the surface control passed along is not changed by a surface
                // callback at the same time.
                MiSightUtils.getInstance().checkWallpaperAnimProcess(mEngineService,mSurfaceControl, visible);
            }
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.getFullLogger(mContext).info(TAG, "Engine onDestroy");
            // Teardown order: detach the engine, signal engine destruction with no completion
            // callback, drop the animation callback, then destroy and forget the service so later
            // callbacks see null.
            if (mEngineService != null) {
                mEngineService.setEngine(null);
                mEngineService.onEngineDestroyed(null);
                mEngineService.setAnimationCallback(null);
                mEngineService.onDestroy();
                mEngineService = null;
            }
            mWallpaperServiceController.removeWallpaperUpdateListener(mWallpaperUpdateListener);
            // Unregistered after the service is gone, so a listener event arriving in between hits
            // the null check and is dropped.
            WallpaperUtils.releaseEngineSurfaceControl(mContext,this);
        }

        /**
         * The listener is created once and stored on the service, so every engine reuses it. It
         * calls onVisibilityChanged(true) on the engine that created it, and only when the screen
         * reports on and mEngineVisible is still true at that time.
         */
        private void checkVisibleStatus(boolean visible) {
            if (visible && !mWallpaperServiceController.isScreenOn()) {
                if (mScreenStatusListener == null) {
                    mScreenStatusListener = aBoolean -> {
                        if (Boolean.TRUE.equals(aBoolean) && mEngineVisible) {
                            LogXKt.d(TAG, "checkVisibleStatus onVisibilityChanged ");
                            onVisibilityChanged(true);
                        }
                    };
                }
                // Registered on each visible-while-screen-off event; the controller receives the
                // same listener object each time.
                mWallpaperServiceController.registerScreenStatusListener(mScreenStatusListener);

            }
        }
        
        public SurfaceControl getSurfaceControl() {
            synchronized (mLock) {
                return mSurfaceControl;
            }
        }

        @Override
        protected void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            super.dump(prefix, fd, writer, args);
            writer.print(prefix); writer.print("valid surface=");
                // Prints the surface's validity, or "null" when there is no holder or no surface.
                writer.println(getSurfaceHolder()!=null
                    && getSurfaceHolder().getSurface()!=null?
                        getSurfaceHolder().getSurface().isValid():"null");
            writer.print(prefix); writer.print("surface frame=");
                writer.println(getSurfaceHolder()!=null?getSurfaceHolder().getSurfaceFrame():"null");
            if (mEngineService != null) {
                mEngineService.dump(prefix, fd, writer, args);
            }
        }
    }
}
