/*
 * The wallpaper type decides whether the window is shown. createAndAdd only binds the service.
 * When the connection arrives, attach adds the window token and calls the service's attach. The
 * service then calls attachEngine, and from that point isConnected is true. hide undoes these
 * steps in reverse and resets the state, so a later createAndAdd starts over. mBound and mService
 * are guarded by the object's lock, while mEngine is volatile.
 */
package com.miui.miwallpaper.keyguard;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.miui.miwallpaper.maml.preview.MiWallpaperConnection;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;
import com.miui.miwallpaper.wallpaperservice.MiuiKeyguardPictorialWallpaper;

import java.lang.reflect.Method;
import java.util.Arrays;

import miuix.util.Log;

/**
 * Before Android V the system shows no lock-screen live wallpaper, so the lock wallpaper service
 * (MiuiKeyguardPictorialWallpaper) runs in a wallpaper window of its own: this binds the service,
 * adds a wallpaper window token and attaches an engine for the lock which, the way the system
 * attaches the home wallpaper. The window is there while the lock type needs it.
 */
public class MiuiKeyguardWallpaperWindowController extends MiWallpaperConnection
        implements KeyguardWallpaperWindowController {

    private static final String TAG = "MiuiWallpaper-KeyguardWallpaperWindow";

    private final Context mContext;
    /**
     * The same token is added on attach and named again by detach and removeWindowToken, so it
     * stays fixed for the object's life.
     */
    private final IBinder mWindowToken = new Binder();
    private String mWallpaperType;
    private boolean mBound;
    private IWallpaperService mService;
    /**
     * attachEngine writes this without the lock and isConnected reads it without the lock, hence
     * volatile.
     */
    private volatile IWallpaperEngine mEngine;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            attach(IWallpaperService.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The lock is taken on the outer object so this clearing cannot interleave with hide
            // or attach.
            synchronized (MiuiKeyguardWallpaperWindowController.this) {
                mService = null;
                mEngine = null;
            }
        }
    };

    public MiuiKeyguardWallpaperWindowController(Context context) {
        mContext = context;
    }

    @Override
    public boolean isConnected() {
        return mEngine != null;
    }

    @Override
    public void updateWallpaperType(String wallpaperType) {
        mWallpaperType = wallpaperType;
        if (WallpaperTypeUtils.needShowKeyguardWindow(wallpaperType, mContext)) {
            createAndAdd();
        } else {
            hide();
        }
    }

    @Override
    public void update() {
        // Reapplies the last type given. Before any updateWallpaperType call, null is passed on.
        updateWallpaperType(mWallpaperType);
    }

    @Override
    public synchronized void createAndAdd() {
        // mBound is true only after bindService succeeded, so repeated calls bind once and a
        // failed bind is tried again on the next call.
        if (mBound) {
            return;
        }
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(mContext, MiuiKeyguardPictorialWallpaper.class));
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Log.getFullLogger(mContext).info(TAG, "createAndAdd: bind = " + mBound);
    }

    @Override
    public synchronized void hide() {
        if (!mBound) {
            return;
        }
        // The engine is destroyed before the token is detached. If destroy throws, detach is
        // skipped, but the window token removal below still runs in its own try.
        try {
            if (mEngine != null) {
                mEngine.destroy();
            }
            if (mService != null) {
                mService.detach(mWindowToken);
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "hide: detach fail", e);
        }
        try {
            WindowManagerGlobal.getWindowManagerService().removeWindowToken(mWindowToken, Display.DEFAULT_DISPLAY);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "hide: remove window token fail", e);
        }
        // Clearing mEngine makes isConnected false. Clearing mBound lets the next createAndAdd
        // bind again.
        mContext.unbindService(mConnection);
        mBound = false;
        mService = null;
        mEngine = null;
        Log.getFullLogger(mContext).info(TAG, "hide: keyguard wallpaper window removed");
    }

    @Override
    public void onDestroy() {
        hide();
    }

    /**
     * attach takes (connection, token, window type, preview, width, height, padding, display, which)
     * and, from Android V, the wallpaper info.
     */
    private synchronized void attach(IWallpaperService service) {
        // A connection that arrives after hide has cleared mBound is ignored, so no token is added
        // for an unbound service.
        if (!mBound || service == null) {
            return;
        }
        mService = service;
        try {
            WindowManagerGlobal.getWindowManagerService().addWindowToken(mWindowToken,
                    WindowManager.LayoutParams.TYPE_WALLPAPER, Display.DEFAULT_DISPLAY, null);
            Rect bounds = mContext.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
            // The ten values follow the parameter order above. The trailing null is the wallpaper
            // info.
            Object[] args = {this, mWindowToken, WindowManager.LayoutParams.TYPE_WALLPAPER, false,
                    bounds.width(), bounds.height(), new Rect(), Display.DEFAULT_DISPLAY,
                    WallpaperManager.FLAG_LOCK, null};
            // Each attach overload gets args trimmed to its own parameter count. For example, a
            // 9-parameter attach gets everything except the info, and a 10-parameter one gets all
            // ten.
            for (Method method : IWallpaperService.class.getMethods()) {
                if ("attach".equals(method.getName())) {
                    method.invoke(service, Arrays.copyOf(args, method.getParameterCount()));
                }
            }
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "attach keyguard wallpaper fail", e);
        }
    }

    @Override
    public void attachEngine(IWallpaperEngine engine) {
        // The service hands the engine back through the connection passed as the first attach
        // argument.
        mEngine = engine;
        Log.getFullLogger(mContext).info(TAG, "attachEngine: keyguard wallpaper connected");
    }
}
