/*
 * Runs a live wallpaper that draws a zipped maml scene on the wallpaper surface. Each engine picks
 * a scene file (a runtime file, a built-in file, or a path named by a preview broadcast), builds a
 * ScreenContext and ScreenElementRoot from it, and drives drawing from a RenderThread that calls
 * back into doRender. Host scroll offsets are written into three named scene variables, and touch
 * events are posted to the root. Update broadcasts, a language change seen on becoming visible,
 * and preview requests all rebuild the scene through initEngine, which first stops and joins any
 * running render thread.
 */
package com.miui.miwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.miui.miwallpaper.permission.Manifest;

import java.io.File;

import miui.maml.MamlConfigSettings;
import miui.maml.RenderThread;
import miui.maml.RendererController;
import miui.maml.ScreenContext;
import miui.maml.ScreenElementRoot;
import miui.maml.SingleRootListener;
import miui.maml.util.IndexedNumberVariable;
import miui.maml.util.ZipResourceLoader;

public class MiWallpaper extends WallpaperService{
    private static final String LOG_TAG = "MiWallpaper";

    public static final String ACTION_UPDATE_DESKTOP_MIWALLPAPER = "android.intent.action.UPDATE_DESKTOP_MIWALLPAPER";
    public static final String ACTION_UPDATE_PREVIEW_MIWALLPAPER = "android.intent.action.UPDATE_PREVIEW_MIWALLPAPER";
    public static final String PREVIEW_MIWALLPAPER_PATH = "preview_miwallpaper_path";
    public static final String PREVIEW_MIWALLPAPER_SIDE = "preview_miwallpaper_side";

    private String mLanguge;
    private String mMamlConfigPath;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so onVisibilityChanged can compare it with the current locale language and rebuild
        // the scene when they differ.
        mLanguge = getResources().getConfiguration().locale.getLanguage();
        // Shared by all engines: cleanUp deletes this file whenever it tears down a render thread,
        // and initEngine hands it to the root only when the scene file contains config.
        mMamlConfigPath = getFilesDir() + "/config.xml";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine implements RendererController.IRenderable {
	    /**
	     * Desktop scene source, chosen over the built-in file whenever it exists.
	     */
	    private static final String RUNTIME_MIWALLPAPER_PATH = "/data/system/theme/miwallpaper";
	    private static final String BUILTIN_MIWALLPAPER_PATH = "/system/media/theme/.data/content/miwallpaper/miwallpaper.mrc";

        private ScreenContext mContext = null;
        public ScreenElementRoot mRoot = null;
        private RenderThread mThread = null;
        private IndexedNumberVariable mWallpaperOffsetX = null;
        private IndexedNumberVariable mWallpaperOffsetPixelX = null;
        private IndexedNumberVariable mWallpaperOffsetStep = null;
        /**
         * Set at the start of each initEngine so that the first doRender after a rebuild draws
         * even while the engine is not visible.
         */
        private boolean mIniting;

        private static final String WALLPAPER_OFFSET_X_NAME = "wallpaper_offset_x";
        private static final String WALLPAPER_OFFSET_PIXEL_X_NAME = "wallpaper_offset_pixel_x";
        private static final String WALLPAPER_OFFSET_STEP_NAME = "wallpaper_offset_step";

        /**
         * Acts as an unset marker: while it equals Double.MIN_VALUE the host's real offsets are
         * used, and a preview broadcast replaces it with 0 for the left side or 1 for the right
         * side.
         */
        private double mPreviewOffset = Double.MIN_VALUE;
        private int mScreenWidth;
        private String mWallpaperPath;

        public WallpaperEngine() {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Width in pixels, used to turn the fixed preview offset into a pixel offset.
            mScreenWidth = display.getWidth();
        }
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_UPDATE_DESKTOP_MIWALLPAPER);
            filter.addAction(ACTION_UPDATE_PREVIEW_MIWALLPAPER);
            // Only senders holding the Manifest.BROADCAST permission reach mReceiver; a preview
            // engine loads nothing until a broadcast names its file.
            registerReceiver(mReceiver, filter, Manifest.BROADCAST, null);
            if(!isPreview()) {
                initDesktopEngine();
            }
        }

        @Override
        public void onDestroy() {
            // Passes false, so the thread is told to stop but not joined and teardown does not
            // wait for it.
            cleanUp(false);
            unregisterReceiver(mReceiver);
            super.onDestroy();
        }

        /**
         * With sync true the caller blocks on join until the render thread ends, which initEngine
         * needs before it builds a new root; an interrupted join is only logged and cleanup goes
         * on. Does nothing when no thread exists, so a second call is harmless.
         */
        private void cleanUp(boolean sync) {
            if (mThread != null) {
                mThread.setStop();
                if (sync) {
                    try {
                        mThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // remove maml config when destroying the thread
                File configFile = new File(mMamlConfigPath);
                if (configFile.exists()) {
                    configFile.delete();
                }
                // Clearing the field lets initEngine build a fresh thread and makes doRender and
                // tick stop drawing.
                mThread = null;
                Log.d(LOG_TAG, "cleanUp");
            }
        }
        
        private void initDesktopEngine() {
	        File runtimeMiWallpaperFile = new File(RUNTIME_MIWALLPAPER_PATH);
	        if (runtimeMiWallpaperFile.exists()) {
		        mWallpaperPath = RUNTIME_MIWALLPAPER_PATH;
	        } else {
		        mWallpaperPath = BUILTIN_MIWALLPAPER_PATH;
	        }
            initEngine();
        }

        private void initPreviewEngine(String filePath) {
            mWallpaperPath = filePath;
            initEngine();
        }

	    /**
	     * Rebuilds the scene from mWallpaperPath. It returns early with mThread left null when the
	     * path is null, the file is missing, or the root fails to load, so doRender then draws
	     * nothing.
	     */
	    public void initEngine() {
		    mIniting = true;
		    if (mThread != null) {
			    cleanUp(true);
		    }
		    Log.d(LOG_TAG, "initEngine: " + mWallpaperPath);
		    if (mThread == null){
			    if (mWallpaperPath == null || !(new File(mWallpaperPath)).exists()) {
				    return;
			    }
			    mContext = new ScreenContext(MiWallpaper.this, new ZipResourceLoader(mWallpaperPath, ""));
			    mRoot = new ScreenElementRoot(mContext);
			    // The config path is attached only when the scene file declares config settings.
			    if (MamlConfigSettings.containsConfig(mWallpaperPath)) {
				    mRoot.setConfig(mMamlConfigPath);
			    }
			    if (!mRoot.load()) {
				    Log.e(LOG_TAG, "initEngine: fail to load root");
				    // Releases the failed context's resources; no thread is created, so nothing
				    // renders.
				    mContext.mResourceManager.finish(false);
				    return;
			    }
			    mWallpaperOffsetX = new IndexedNumberVariable(WALLPAPER_OFFSET_X_NAME, mContext.mVariables);
			    mWallpaperOffsetPixelX = new IndexedNumberVariable(WALLPAPER_OFFSET_PIXEL_X_NAME, mContext.mVariables);
			    mWallpaperOffsetStep = new IndexedNumberVariable(WALLPAPER_OFFSET_STEP_NAME, mContext.mVariables);
			    // Example: a right-side preview sets mPreviewOffset to 1, so on a 1080-pixel-wide
			    // screen the offset variable becomes 1 and the pixel offset becomes -1080.
			    if (mPreviewOffset == Double.MIN_VALUE) {
				    mWallpaperOffsetX.set(0);
				    mWallpaperOffsetPixelX.set(0);
			    } else {
				    mWallpaperOffsetX.set(mPreviewOffset);
				    mWallpaperOffsetPixelX.set(-mPreviewOffset * mScreenWidth);
			    }
			    mRoot.setRenderControllerListener(new SingleRootListener(mRoot, this) {
				    @Override
				    public void tick(long currentTime) {
					    // Skips frame ticks once the thread has stopped or the wallpaper is
					    // hidden, so the scene does not advance off screen.
					    if (mThread != null && !mThread.isInterrupted() && isVisible()) super.tick(currentTime);
				    }
			    });
			    mThread = new RenderThread();
			    // The root is attached, initialised and resumed before the thread starts, so the
			    // first tick meets a ready scene.
			    mRoot.attachToRenderThread(mThread);
			    mRoot.selfInit();
			    mRoot.selfResume();
			    mThread.start();
		    }
		    setTouchEventsEnabled(true);
		    setOffsetNotificationsEnabled(true);
	    }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible){
                // check language change
                String language = getResources().getConfiguration().locale.getLanguage();
                // A null stored language also forces a rebuild.
                if (mLanguge == null || !language.equals(mLanguge)) {
                    mLanguge = language;
                    initEngine();
                }
                if (mRoot != null) {
                    Log.d(LOG_TAG, "onVisibilityChanged: resume");
                    mRoot.selfResume();
                    mRoot.doneRender();
                }
            }else{
                if (mRoot != null) {
                    Log.d(LOG_TAG, "onVisibilityChanged: pause");
                    mRoot.selfPause();                    
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset) {
            if (mWallpaperOffsetX != null) {
                // In preview the fixed offset wins over what the host reports, so the preview
                // keeps showing the chosen side while scrolling.
                mWallpaperOffsetX.set(mPreviewOffset == Double.MIN_VALUE ? xOffset : mPreviewOffset);
            }
            if (mWallpaperOffsetPixelX != null) {
                mWallpaperOffsetPixelX.set(mPreviewOffset == Double.MIN_VALUE ? xPixelOffset : -mPreviewOffset * mScreenWidth);
            }
            if (mWallpaperOffsetStep != null) {
                mWallpaperOffsetStep.set(xOffsetStep);
            }
            if (mRoot != null) {
                // Asks the root to redraw with the new variable values.
                mRoot.requestUpdate();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Multi-pointer gestures are turned into a cancel before they reach the scene, so the
            // scene only acts on single-pointer input.
            if (event.getPointerCount() > 1) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            if (mRoot != null) {
                // A copy is posted so that the scene holds its own event, apart from the one the
                // framework owns after this call.
                mRoot.postMessage(MotionEvent.obtain(event));
            }
            super.onTouchEvent(event);
        }

        private BroadcastReceiver mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each engine acts only on the action that matches its own mode, so desktop
                // broadcasts leave previews alone and preview broadcasts leave the desktop alone.
                boolean isPreview = isPreview();
                String action = intent.getAction();
                if (!isPreview && ACTION_UPDATE_DESKTOP_MIWALLPAPER.equals(action)){
                    initDesktopEngine();
                }else if(isPreview && ACTION_UPDATE_PREVIEW_MIWALLPAPER.equals(action)){
                    String filePath = intent.getStringExtra(PREVIEW_MIWALLPAPER_PATH);
                    // When the side extra is missing it defaults to the left side, which gives an
                    // offset of 0.
                    boolean isLeftSide = intent.getBooleanExtra(PREVIEW_MIWALLPAPER_SIDE, true);
                    if(isLeftSide){
                        mPreviewOffset = 0;
                    }else{
                        mPreviewOffset = 1;
                    }
                    initPreviewEngine(filePath);
                }
            }
        };

        /**
         * Called back as the scene renders. It returns without drawing when no thread exists or
         * the thread is interrupted, and it skips hidden frames except the first one after each
         * init.
         */
        public void doRender() {
            if (mThread == null || mThread.isInterrupted()) {
                return;
            }
            if (mIniting) {
                mIniting = false;
            } else if (!isVisible()) {
                return;
            }
            if (mRoot != null) {
                try {
                    SurfaceHolder holder = getSurfaceHolder();
                    if (holder == null) {
                        return;
                    }
                    Canvas canvas = holder.lockCanvas();
                    if (canvas == null) {
                        Log.d(LOG_TAG, ":( fail to lock canvas.");
                        return;
                    }
                    try {
                        // Clears the canvas to transparent before each frame so nothing from
                        // earlier frames shows through.
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        mRoot.render(canvas);
                    } finally {
                        // Placed in finally so the canvas is unlocked and posted even when render
                        // throws.
                        holder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "render exception.");
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    Log.e(LOG_TAG, "render oom error.");
                    e.printStackTrace();
                }
                // Reached after a drawn frame or a caught error, but not after the early returns
                // for a missing holder or canvas.
                mRoot.doneRender();
            }
        }
    }
}
